/*
 * Builds a non-cancelable Dialog that shows the given message in the dialog_progress layout, with
 * a transparent window background so only the inflated layout itself is drawn.
 */
package uk.co.lanbetro.core.modules.survey

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import uk.co.lanbetro.core.R

class ProgressDialog {
    companion object {
        fun create(context: Context, message: String): Dialog {
            val dialog = Dialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null)
            val txtProgress = view.findViewById<TextView>(R.id.txtProgress)
            txtProgress.text = message
            dialog.setContentView(view)
            // Back presses and outside touches won't close it, so whoever shows it must dismiss
            // it.
            dialog.setCancelable(false)
            val window = dialog.window!!
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT));
            return dialog
        }
    }
}

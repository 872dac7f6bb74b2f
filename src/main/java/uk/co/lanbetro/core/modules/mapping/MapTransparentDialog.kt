/*
 * Turns a panel that already sits in the layout into a dismissible dialog. The constructor finds
 * the views, themes the button, styles the text when the title font key exists, and hides the
 * panel. show fills in the title, the HTML-derived body and the button label, stores the callback
 * and reveals the panel. The close button only hides the panel, while the main button hides it and
 * then runs the stored callback.
 */
package uk.co.lanbetro.core.modules.mapping

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class MapTransparentDialog(contentView: View) {
    private val theme: Theme

    private val dialogContainer: View
    private val dialogTitle: TextView
    private val dialogBody: TextView
    private val dialogButton: Button
    /**
     * Each call to show replaces this, and because it is public, callers can also swap it
     * directly.
     */
    var buttonAction: (() -> Unit)? = null

    init {
        theme = Theme.getInstance()

        dialogContainer = contentView.findViewById(R.id.lyt_map_dialog)

        dialogButton = contentView.findViewById(R.id.btn_dialog_button)
        dialogButton.setOnClickListener { buttonTapped() }
        theme.themeButton(dialogButton, null)

        val dialogCloseButton: ImageButton = contentView.findViewById(R.id.btn_dialog_close)
        dialogCloseButton.setOnClickListener { close() }

        dialogTitle = contentView.findViewById(R.id.txt_dialog_title)
        dialogBody = contentView.findViewById(R.id.txt_dialog_body)

        // Only the title font key is checked; when it exists, the body is styled as well with its
        // own key.
        if (theme.has("modules.trails.waypoint_dialog_title_font")) {
            theme.applyToTextView(dialogTitle, "modules.trails.waypoint_dialog_title_font", "colors.text")
            theme.applyToTextView(dialogBody, "modules.trails.waypoint_dialog_body_font", "colors.text")
        }

        dialogContainer.visibility = View.GONE
    }

    fun show(title: String, body: String, buttonTitle: String, buttonAction: () -> Unit) {
        // API 24 and above use the flagged overload in legacy mode, and older devices fall back to
        // the deprecated one-argument form.
        val spannedBody = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION") // dealing with deprecation for older SDKs
            Html.fromHtml(body)
        }

        dialogTitle.text = title
        // toString drops the spans, so tags are stripped and formatting such as bold or links is
        // not kept; only the plain text is shown.
        dialogBody.text = spannedBody.toString()
        dialogButton.text = buttonTitle
        this.buttonAction = buttonAction
        dialogContainer.visibility = View.VISIBLE
    }

    private fun close() {
        dialogContainer.visibility = View.GONE
    }

    private fun buttonTapped() {
        val action = buttonAction
        // The panel is hidden before the callback runs, so a callback that calls show again leaves
        // the panel visible.
        close()
        action?.invoke()
    }
}

/*
 * Shows a title-less dialog with a transparent window, holding a grid of buttons, one per entry in
 * COLOURS. It reports the tapped colour to the listener, then dismisses itself. The listener must
 * be set with setColourDialogListener before any button is tapped.
 */
package uk.co.lanbetro.core.activities.postcard;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.GridLayout;
import android.widget.ImageButton;

import uk.co.lanbetro.core.R;

public class ColourPickerDialog extends DialogFragment {

    /**
     * Order matches the grid's child buttons, so child c picks COLOURS[c] and the layout may hold
     * at most these ten buttons.
     */
    public static int COLOURS[] = new int[]{
        0xff7ACF1E, 0xffFFDE00, 0xffFF9B0D, 0xffFE1E1E, 0xff5F25BF, 0xff2E99C1, 0xffEF4896, 0xff8A8A8A,
        Color.BLACK, Color.WHITE
    };

    public interface ColourDialogListener {
        void onColourSelected(DialogFragment dialog, int colour);
    }

    private ColourDialogListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // Transparent window background, so only the inflated grid shows and not the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        GridLayout layout = (GridLayout) inflater.inflate(R.layout.dialog_colour_picker, container, false);

        for (int c = 0; c < layout.getChildCount(); c++) {
            ImageButton imageButton = (ImageButton) layout.getChildAt(c);
            // Copied into a final local because the anonymous listener captures it; the loop
            // variable c could not be captured.
            final int colour = COLOURS[c];
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onColourSelected(ColourPickerDialog.this, colour);
                    ColourPickerDialog.this.dismiss();
                }
            });
        }

        return layout;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        // Requested as soon as the dialog is built, since a window feature must be set before
        // content is added.
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Asks for the soft keyboard to be shown when the dialog window gets focus.
        result.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return result;
    }

    public void setColourDialogListener(ColourDialogListener listener) {
        mListener = listener;
    }

}

/*
 * A dialog preference that lets the user pick one of ten fixed colours. When the dialog view is
 * bound, each button is given a click handler carrying the colour at the same index in COLOURS. A
 * click passes that colour to the change listener. If the listener accepts it, the colour is saved
 * as an int under the preference key in the default shared preferences and the dialog closes.
 * stringResourceForColour maps a stored colour back to a string resource for display.
 */
package uk.co.lanbetro.core.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import uk.co.lanbetro.core.R;

public class ColourPickerPreference extends DialogPreference {

    // TODO: move this to custom property?
    public static int[] COLOURS = new int[]{
            0xFF7ACF1E, 0xFFFFDE00, 0xFFFF9B0D, 0xFFFE1E1E, 0xFF5F25BF,
            0xFF2E99C1, 0xFFEF4896, 0xFF8A8A8A, 0xFF000000, 0xFFFFFFFF
    };

    /**
     * Index-aligned with COLOURS: button i picks COLOURS[i], so the two arrays must stay the same
     * length and order.
     */
    public static int[] BUTTONS = new int[]{
            R.id.colour0, R.id.colour1, R.id.colour2, R.id.colour3, R.id.colour4,
            R.id.colour5, R.id.colour6, R.id.colour7, R.id.colour8, R.id.colour9
    };

    public ColourPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPersistent(true);

        setDialogLayoutResource(R.layout.dialog_colour_picker_minimal);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        for (int i = 0; i < BUTTONS.length; i++) {
            // A final copy per pass, so each anonymous listener keeps its own colour rather than
            // reading the loop index later.
            final int colour = COLOURS[i];
            view.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colourChosen(colour);
                }
            });
        }
    }

    private void colourChosen(int colour) {
        // If the change listener vetoes the colour, nothing is written and the dialog stays open
        // for another choice.
        if (callChangeListener(colour)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putInt(getKey(), colour);
            // commit writes synchronously, so the value is stored before the dialog is dismissed.
            editor.commit();

            Dialog dialog = getDialog();
            dialog.dismiss();
        }
    }

    // TODO: move this to cms somehow.
    public static int stringResourceForColour(int colour) {
        // The cases mirror COLOURS one for one. Any other int, such as a value stored before the
        // palette changed, falls through to colour_default.
        switch (colour) {
            case 0xFF7ACF1E: return R.string.colour_0;
            case 0xFFFFDE00: return R.string.colour_1;
            case 0xFFFF9B0D: return R.string.colour_2;
            case 0xFFFE1E1E: return R.string.colour_3;
            case 0xFF5F25BF: return R.string.colour_4;
            case 0xFF2E99C1: return R.string.colour_5;
            case 0xFFEF4896: return R.string.colour_6;
            case 0xFF8A8A8A: return R.string.colour_7;
            case 0xFF000000: return R.string.colour_8;
            case 0xFFFFFFFF: return R.string.colour_9;

            default: return R.string.colour_default;
        }
    }
}

/*
 * Shows a confirmation alert before a runtime permission request. newInstance packs the message,
 * permission names, request code and refusal text into the fragment's arguments bundle, and
 * onCreateDialog reads them back when it builds the dialog. The OK button asks the host activity
 * for those permissions with the stored request code, while Cancel only shows the refusal text as
 * a short toast. Keeping the values in arguments rather than fields lets them survive the system
 * recreating the fragment.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import uk.co.lanbetro.core.localisation.Localiser;

public class ConfirmationDialogFragment extends DialogFragment {

    /**
     * Keys shared by newInstance and onCreateDialog, so a key must stay identical in both places.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PERMISSIONS = "permissions";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

    /**
     * Use this factory rather than the constructor, since onCreateDialog reads every value from
     * getArguments and would fail on a null bundle.
     */
    public static ConfirmationDialogFragment newInstance(String message, String[] permissions, int requestCode,
        String notGrantedMessage) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Button labels come from the localiser each time the dialog is built, not from the
        // arguments.
        String ok = Localiser.INSTANCE.stringForIdentifier("BaseOK");
        String cancel = Localiser.INSTANCE.stringForIdentifier("BaseCancel");
        return new AlertDialog.Builder(getActivity())
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The array is read at click time; a null array throws instead of sending an
                    // empty request.
                    String[] permissions = args.getStringArray(ARG_PERMISSIONS);
                    if (permissions == null) {
                        throw new IllegalArgumentException();
                    }
                    // The result goes to the activity under the caller's code, for example 2 when
                    // the photo review screen opens this dialog.
                    ActivityCompat.requestPermissions(getActivity(), permissions, args.getInt(ARG_REQUEST_CODE));
                }
            })
            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining never requests the permission; it only shows the refusal text.
                    Toast.makeText(getActivity(), args.getString(ARG_NOT_GRANTED_MESSAGE),
                        Toast.LENGTH_SHORT)
                        .show();
                }
            })
            .create();
    }

}

/*
 * Reviews a captured photo, read from a file path in the arguments, and offers to save, share or
 * retake it. setupContentLayout decodes the file into the preview and wires the three buttons.
 * Saving first checks write-storage permission: if it is granted the photo is saved at once,
 * otherwise it is requested, either through ConfirmationDialogFragment or directly, always with
 * the same request code, and onRequestPermissionsResult then saves or shows a toast. Retaking
 * swaps in a new capture fragment, and sharing sends the file through a system chooser.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;

public class SouvenirReviewPhotoFragment extends BaseFragment {

    /**
     * The caller stores the photo's file path under this key; setupContentLayout, savePhoto and
     * sharePhoto each read it again rather than caching it.
     */
    public static final String ARG_PHOTO_PATH = "PHOTO_PATH";
    /**
     * Both request paths in savePhotoTapped use this code, and onRequestPermissionsResult acts
     * only on results that carry it.
     */
    private static final int REQUEST_EXT_STORAGE_PERMISSION = 2;
    private static final String FRAGMENT_DIALOG = "ext_permission_dialog";

    @Override
    public int getContentLayout() {
        return R.layout.activity_souvenir_review_photo;
    }

    @Override
    public void setupContentLayout(View contentLayout, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) contentLayout.findViewById(R.id.photo);
        // With no path stored, null is passed on and the preview stays empty.
        String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        loadPhoto(photoPath, imageView);
        contentLayout.findViewById(R.id.savePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhotoTapped();
            }
        });
        contentLayout.findViewById(R.id.cancelPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPhoto();
            }
        });
        contentLayout.findViewById(R.id.sharePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });
    }

    private void loadPhoto(String photoPath, ImageView imageView) {
        // If the file can't be decoded, decodeFile returns null and the ImageView is given no
        // bitmap.
        Bitmap photo = BitmapFactory.decodeFile(photoPath);
        imageView.setImageBitmap(photo);
    }

    private void savePhotoTapped() {
        int savePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three outcomes: already granted saves now, a needed explanation shows the confirmation
        // dialog, and otherwise the system prompt appears directly.
        if (savePermission == PackageManager.PERMISSION_GRANTED) {
            savePhoto();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog's OK button repeats the same request with code 2, and its Cancel
                // shows the same not-granted text that onRequestPermissionsResult uses.
                ConfirmationDialogFragment
                        .newInstance(
                                Localiser.INSTANCE.stringForIdentifier("ext_storage_permission_confirmation"),
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                REQUEST_EXT_STORAGE_PERMISSION,
                                Localiser.INSTANCE.stringForIdentifier("ext_storage_permission_not_granted")
                        )
                        .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_EXT_STORAGE_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Results for any other request code are ignored here.
        if (requestCode == REQUEST_EXT_STORAGE_PERMISSION) {
            // Exactly one permission and one result are expected, matching the single-permission
            // arrays sent above; any other shape throws.
            if (permissions.length == 1 && grantResults.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePhoto();
                } else {
                    Toast.makeText(getContext(),
                            Localiser.INSTANCE.stringForIdentifier("ext_storage_permission_not_granted"),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                throw new RuntimeException("Error on requesting write external storage permission");
            }
        }
    }

    private void savePhoto() {
        String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        String saved = null;
        // A missing path skips the insert, leaving saved null so the failure dialog appears.
        if (photoPath != null) {
            try {
                // insertImage copies the file into the shared image store with the localised title
                // as both name and description, and returns the new entry's URI string, or null on
                // failure.
                saved = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), photoPath,
                  Localiser.INSTANCE.stringForIdentifier("souvenir_your_photo"),
                  Localiser.INSTANCE.stringForIdentifier("souvenir_your_photo"));
            } catch (FileNotFoundException e) {
                // A missing file is only logged; saved stays null and the failure dialog is shown.
                e.printStackTrace();
            }
        }
        // The outcome is judged solely by whether insertImage produced a URI string.
        if (saved != null) {
            new AlertDialog.Builder(getContext())
              .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_photo_saved"))
              .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
              .show();
        } else {
            new AlertDialog.Builder(getContext())
              .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_problem_saving_photo"))
              .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
              .show();
        }
    }

    private void cancelPhoto() {
        // Retaking builds a fresh capture fragment instead of popping back, with ARG_NO_HELP
        // always true on this route.
        Fragment fragment = new SouvenirTakePhotoFragment();
        Bundle args = new Bundle();
        args.putBoolean(SouvenirTakePhotoFragment.ARG_NO_HELP, true);
        fragment.setArguments(args);

        // The host must be a BaseActivity, or this cast throws before the instanceof check runs.
        BaseActivity activity = (BaseActivity) getActivity();
        // MainActivity swaps screens through its own showFragment; any other BaseActivity replaces
        // content_frame directly.
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).showFragment(fragment, null, null);
        } else {
            activity.getSupportFragmentManager().beginTransaction()
              .replace(R.id.content_frame, fragment)
              .commit();
        }
    }

    private void sharePhoto() {
        String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        // Without a path there is nothing to attach, so an error dialog replaces the share sheet.
        if (photoPath == null) {
            new AlertDialog.Builder(getContext())
              .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_share_problem"))
              .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
              .show();
        } else {
            // Allow sharing a file:// URI on API 24+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The stream is a plain file URI with a fixed JPEG type, and the chooser lets the user
            // pick the receiving app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoPath)));
            startActivity(Intent.createChooser(shareIntent,
              Localiser.INSTANCE.stringForIdentifier("souvenir_share_title")));
        }
    }
}

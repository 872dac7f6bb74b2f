/*
 * Shows a live camera preview beneath an overlay image whose opacity follows a seek bar. The
 * overlay comes from a file path in the launching intent, or from a bundled example drawable when
 * no path is given. onResume starts the camera only when the CAMERA permission is held; otherwise
 * it shows a rationale dialog or asks the system. onRequestPermissionsResult records a denial, so
 * later resumes stop asking. onPause stops the camera again, and the done handler finishes the
 * activity.
 */
package uk.co.lanbetro.core.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment;
import uk.co.lanbetro.core.theme.Theme;

public class ImageFaderActivity extends AppCompatActivity {

    public static String TAG = "ImageFaderActivity";
    public static String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    private static final String FRAGMENT_DIALOG = "dialog";
    private CameraView mCameraView;
    private ImageView mOverlayImageView;
    /**
     * Set only when the user refuses the permission and never cleared here. It is not saved in the
     * instance state, so a recreated activity asks again.
     */
    private boolean mPermissionDeniedToUseCamera;
    private SeekBar mSeekBar;

    /**
     * Shared by both request paths in onResume and checked in onRequestPermissionsResult to pick
     * out this request's result.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fader);

        bindViews();
        setupViews();
    }

    private void bindViews() {
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mOverlayImageView = (ImageView) findViewById(R.id.overlayImageView);
    }

    private void setupViews() {
        mCameraView = (CameraView) findViewById(R.id.camera);
        // The callback is only attached when the layout supplies a camera view.
        if (mCameraView != null) {
            mCameraView.addCallback(mCallback);
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress onto the 0–255 alpha range, taking progress as 0–100. For example,
                // 50 gives 0.5, then 127.5, truncated to 127.
                float normalizedAlpha = progress / 100f;
                int alpha = (int)(normalizedAlpha * 255);
                mOverlayImageView.setAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        mSeekBar.setProgress(50);
        // Tints only the progress drawable with the theme's primary button colour, using SRC_IN so
        // the drawable's shape keeps its alpha.
        mSeekBar.getProgressDrawable().setColorFilter(Theme.getInstance().getColor("general.ui_button_primary_normal_color"), PorterDuff.Mode.SRC_IN);

        // Matches the alpha that progress 50 maps to, so the overlay starts half visible even if
        // setProgress did not fire the listener.
        mOverlayImageView.setAlpha(127);

        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (imagePath != null) {
            // Decode encoded spaces in the path before loading it.
            imagePath = imagePath.replace("%20", " ");
            SDImageLoader imageLoader = new SDImageLoader();
            try {
                imageLoader.load(imagePath, mOverlayImageView);
            } catch (Exception e) {
                Log.e(TAG, "Could not load overlay image");
            }
        }
        else {
            mOverlayImageView.setImageResource(R.drawable.image_fader_example); // Fall back to the example image
        }

        Button doneButton = (Button) findViewById(R.id.button);
        Theme.getInstance().applyColorsToView("general.ui_button_primary_normal_color", "general.ui_button_primary_highlighted_color", doneButton);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without this guard, every resume after the permission prompt closed would prompt again
        // after a refusal.
        if (!mPermissionDeniedToUseCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mCameraView.start();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // The fragment gets the message text, the permission to request, the shared
                // request code and the text to show if it is refused.
                ConfirmationDialogFragment
                        .newInstance(Localiser.INSTANCE.stringForIdentifier("fader_camera_permission_confirmation"),
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION,
                                Localiser.INSTANCE.stringForIdentifier("fader_camera_permission_not_granted"))
                        .show(getSupportFragmentManager(), FRAGMENT_DIALOG);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }

        }
    }

    @Override
    protected void onPause() {
        // The camera is released before the superclass pause runs.
        mCameraView.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }

        // An interrupted request (e.g. rotation while the prompt shows) arrives empty and is
        // ignored, so the next resume asks again.
        if (grantResults.length == 0) {
            return;
        }
        // Exactly one permission is ever requested, so any other shape of result is treated as an
        // error.
        if (permissions.length != 1 || grantResults.length != 1) {
            throw new RuntimeException("Error on requesting camera permission");
        }
        // A grant needs no action here: the activity resumes when the prompt closes, and onResume
        // then starts the camera.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            mPermissionDeniedToUseCamera = true;
            Toast.makeText(this, Localiser.INSTANCE.stringForIdentifier("fader_camera_permission_not_granted"),
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void doneTapped(View view) {
        finish();
    }


    /**
     * The restart flag belongs to this callback instance. The camera is therefore restarted on the
     * first capture session only, once per activity instance, not once per resume.
     */
    private CameraView.Callback mCallback = new CameraView.Callback() {
        boolean mCameraRestarted;

        @Override
        public void onCameraOpened(CameraView cameraView) {
            super.onCameraOpened(cameraView);
        }

        @Override
        public void onCaptureSessionStarted(CameraView cameraView) {
            super.onCaptureSessionStarted(cameraView);

            if (!mCameraRestarted) {
                mCameraRestarted = true;
                cameraView.start();     // Restart the camera once, on the first capture session
            }
        }
    };

}

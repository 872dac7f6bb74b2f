/*
 * Resolves the page bundle from EXTRA_BUNDLE_ID, turns each image name into a file inside that
 * bundle and loads each one that exists. The seek bar listener then maps progress to the overlay's
 * alpha. doneTapped only finishes the activity.
 */
package uk.co.lanbetro.core.modules.staticimagefader;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Fades between two stored images of a page (a wt://fade link): the second image lies over the
 * first, and the seek bar sets its opacity. Unlike ImageFaderActivity there is no camera.
 */
public class StaticImageFaderActivity extends AppCompatActivity {

    public static final String EXTRA_BUNDLE_ID = "BUNDLE_ID";
    public static final String EXTRA_IMAGE1_PATH = "IMAGE1_PATH";
    public static final String EXTRA_IMAGE2_PATH = "IMAGE2_PATH";

    /**
     * Kept as a field because the seek bar listener changes its alpha after onCreate returns.
     */
    private ImageView mOverlayImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_image_fader);

        ImageView baseImageView = (ImageView) findViewById(R.id.img_fader_image1);
        mOverlayImageView = (ImageView) findViewById(R.id.img_fader_image2);

        // The image names are files in the page bundle's images folder.
        PageBundle bundle = LanbeTroBundleManager.getBundle(this, getIntent().getStringExtra(EXTRA_BUNDLE_ID),
                PageBundle.CONTAINER, null, PageBundle.class);
        // Without the bundle both views stay empty, but the slider and the Done button still work.
        if (bundle != null) {
            loadImage(bundle.getImagePath(getIntent().getStringExtra(EXTRA_IMAGE1_PATH)), baseImageView);
            loadImage(bundle.getImagePath(getIntent().getStringExtra(EXTRA_IMAGE2_PATH)), mOverlayImageView);
        }

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_fader);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar runs 0..100, the overlay's alpha 0..255.
                mOverlayImageView.setImageAlpha((int) (progress / 100f * 255));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Starts half way between the two images.
        seekBar.setProgress(50);
        // setProgress calls the listener only when the value changes, so the alpha is also set
        // directly. 127 is what the listener gives for 50: 50 / 100 * 255 = 127.5, truncated to
        // 127.
        mOverlayImageView.setImageAlpha(127);
        // SRC_IN paints the theme's primary button color over the drawable's own pixels, keeping
        // its shape.
        seekBar.getProgressDrawable().setColorFilter(Theme.getInstance().getColor("general.ui_button_primary_normal_color"), PorterDuff.Mode.SRC_IN);

        Button doneButton = (Button) findViewById(R.id.btn_fader_done);
        Theme.getInstance().applyColorsToView("general.ui_button_primary_normal_color", "general.ui_button_primary_highlighted_color", doneButton);
    }

    private void loadImage(File file, ImageView imageView) {
        // A missing file leaves that view blank rather than failing.
        if (file.exists()) {
            new SDImageLoader().load(file.getAbsolutePath(), imageView);
        }
    }

    public void doneTapped(View view) {
        finish();
    }
}

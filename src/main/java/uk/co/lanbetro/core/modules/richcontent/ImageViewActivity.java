/*
 * Sets the window full screen before the layout is inflated, then hands the path from the intent
 * to SDImageLoader to fill the single ImageView.
 */
package uk.co.lanbetro.core.modules.richcontent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;

/**
 * Shows one stored image full screen; INTENT_EXTRA_ASSET_IMAGE holds its absolute path.
 */
public class ImageViewActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA_ASSET_IMAGE = "INTENT_EXTRA_ASSET_IMAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);

        ImageView imageView = (ImageView) findViewById(R.id.imgFullScreen);
        String imagePath = getIntent().getStringExtra(INTENT_EXTRA_ASSET_IMAGE);
        // Without the extra the image view is left empty and no error is shown.
        if (imagePath != null) {
            new SDImageLoader().load(imagePath, imageView);
        }
    }
}

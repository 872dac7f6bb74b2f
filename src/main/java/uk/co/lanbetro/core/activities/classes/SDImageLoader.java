package uk.co.lanbetro.core.activities.classes;

import android.graphics.Bitmap;
import android.widget.ImageView;

import trikita.log.Log;

import uk.co.lanbetro.core.helpers.BitmapUtils;

/**
 * Loads an image stored on the device into an ImageView, downsampled to about the size it is
 * shown at, so large content images do not use more memory than the view needs.
 */
public class SDImageLoader {

    public static final String TAG = "SDImageLoader";

    /**
     * Decodes the image at absolutePath and sets it on the view. The target size is the view's
     * width once it is laid out, otherwise the screen width. An image that cannot be decoded
     * leaves the view as it was.
     */
    public void load(String absolutePath, ImageView imageView) {
        int size = imageView.getWidth();
        // getWidth() is 0 until the view is laid out, so the screen width in pixels stands in,
        // e.g. 1080.
        if (size <= 0) {
            size = imageView.getResources().getDisplayMetrics().widthPixels;
        }

        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(absolutePath, size);
        if (bitmap == null) {
            Log.w(TAG, "Could not decode image " + absolutePath);
            return;
        }

        // The bitmap replaces any image the view had only when decoding succeeded.
        imageView.setImageBitmap(bitmap);
    }
}

package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import uk.co.lanbetro.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SouvenirPhotoTest {

    /** wt://souvenir/trail0 preselects the red trail0 frame; the shutter composes it into a 640x640 JPEG for review. */
    @Test
    public void takeWithFrameToReview() throws Exception {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SouvenirActivity.class)
                .putExtra(SouvenirTakePhotoFragment.ARG_FRAME, "trail0");
        SouvenirActivity activity = Robolectric.buildActivity(SouvenirActivity.class, intent).setup().get();
        assertEquals("Heritage trail frame", ((TextView) activity.findViewById(R.id.frameDescriptionLabel)).getText().toString());

        activity.findViewById(R.id.takePhoto).performClick();
        for (int i = 0; i < 100 && !(activity.getFragment() instanceof SouvenirReviewPhotoFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Fragment review = activity.getFragment();
        assertTrue(review instanceof SouvenirReviewPhotoFragment);

        String path = review.getArguments().getString(SouvenirReviewPhotoFragment.ARG_PHOTO_PATH);
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(640, photo.getWidth());
        assertEquals(640, photo.getHeight());
        assertNear(0xC62828, photo.getPixel(4, 320));
        assertNear(0x000000, photo.getPixel(320, 320));

        // Save asks for storage permission and saves once it is given.
        activity.findViewById(R.id.savePhoto).performClick();
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        assertEquals("Your photo has been saved.", message.getText().toString());

        activity.findViewById(R.id.sharePhoto).performClick();
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The orientation tag gives degrees; a JPEG without one gives -1. */
    @Test
    public void exifOrientation() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exif.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        assertEquals(-1, Exif.getOrientation(Files.readAllBytes(file.toPath())));

        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, Exif.getOrientation(Files.readAllBytes(file.toPath())));
    }

    private static void assertNear(int rgb, int pixel) {
        int d = Math.abs(Color.red(pixel) - (rgb >> 16 & 0xFF)) + Math.abs(Color.green(pixel) - (rgb >> 8 & 0xFF))
                + Math.abs(Color.blue(pixel) - (rgb & 0xFF));
        assertTrue(String.format("pixel %06X, expected %06X", pixel & 0xFFFFFF, rgb), d < 60);
    }
}

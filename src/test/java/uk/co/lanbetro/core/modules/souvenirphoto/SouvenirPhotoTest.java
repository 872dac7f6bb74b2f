package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes Bitmap and BitmapFactory do real encoding and decoding, which the
 * size, pixel and EXIF checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SouvenirPhotoTest {

    /**
     * The trail-complete link wt://souvenir/trail0 with location refused: Android cancels the
     * camera request made while the location request is open, and the fragment asks again on its
     * next resume. The shutter composes the red trail0 frame into a 640x640 JPEG for review.
     */
    @Test
    public void takeWithFrameToReview() throws Exception {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // The link is turned into an intent the same way the app turns it; the null third argument
        // passes no further data.
        Intent intent = IntentBuilderKt.buildIntentFromUrl(RuntimeEnvironment.getApplication(), new URI("wt://souvenir/trail0"), null);
        ActivityController<SouvenirActivity> controller = Robolectric.buildActivity(SouvenirActivity.class, intent).setup();
        SouvenirActivity activity = controller.get();
        // Request code 1 with empty arrays replays the camera request that Android cancels while
        // the location request is open.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // The location answer arrives afterwards and is a refusal.
        activity.onRequestPermissionsResult(LocationHelper.REQUEST_LOCATION_PERMISSION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Camera is granted before the pause and resume, so the request asked again on resume
        // finds it already given.
        app.grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        // The label shows trail0's frame, which proves the link's trail id reached the fragment.
        assertEquals("Heritage trail frame", ((TextView) activity.findViewById(R.id.frameDescriptionLabel)).getText().toString());

        activity.findViewById(R.id.takePhoto).performClick();
        // Polls for at most 100 rounds of 50 ms, about five seconds, draining the main looper each
        // round, until the review fragment replaces the camera one; the sleep gives any work
        // running off the main looper time to finish.
        for (int i = 0; i < 100 && !(activity.getFragment() instanceof SouvenirReviewPhotoFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Fragment review = activity.getFragment();
        assertTrue(review instanceof SouvenirReviewPhotoFragment);

        // The review fragment gets the composed photo's path as an argument; sharing below must
        // use the same file.
        String path = review.getArguments().getString(SouvenirReviewPhotoFragment.ARG_PHOTO_PATH);
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(640, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // A pixel 4 px from the left edge on the middle row must be near the frame's red, and the
        // centre pixel near black, so the frame lies over the border and not over the middle.
        assertNear(0xC62828, photo.getPixel(4, 320));
        assertNear(0x000000, photo.getPixel(320, 320));

        // Save tapped twice: Android cancels the second request, and a refusal of the first
        // shows the fragment's message. Save asks again and saves once it is given.
        activity.findViewById(R.id.savePhoto).performClick();
        activity.findViewById(R.id.savePhoto).performClick();
        // Request code 2 with empty arrays is the second tap's cancelled request.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        // The first tap's request is then refused, which produces the toast checked next.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission was not granted.", ShadowToast.getTextOfLatestToast());
        // A third tap asks again; the grant is set on the shadow before the result arrives, so the
        // code finds the permission really held.
        activity.findViewById(R.id.savePhoto).performClick();
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Saving finishes on the main looper, and the confirmation dialog is only there after it
        // is drained.
        ShadowLooper.idleMainLooper();
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        assertEquals("Your photo has been saved.", message.getText().toString());

        activity.findViewById(R.id.sharePhoto).performClick();
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share intent, whose stream is a file URI to the reviewed photo's
        // path.
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A photo that cannot be written closes the progress dialog, so the user can try again. */
    @Test
    public void unwritablePhotoClosesTheProgress() throws Exception {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Both permissions are granted up front, so the screen starts straight on the camera with
        // no requests to replay.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        SouvenirActivity activity = Robolectric.buildActivity(SouvenirActivity.class).setup().get();
        // A directory named picture.jpg now sits at that path in the pictures folder, so writing a
        // file there fails.
        new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg").mkdirs();

        activity.findViewById(R.id.takePhoto).performClick();
        // The progress dialog is the latest dialog right after the shutter tap.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to about five seconds for the failure to dismiss the dialog; if it never does,
        // the assertion below fails.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse(progress.isShowing());
    }

    /** The orientation tag gives degrees; a JPEG without one gives -1. */
    @Test
    public void exifOrientation() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exif.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 JPEG at quality 80 written by Bitmap carries no orientation tag.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Exif.getOrientation reads raw bytes, not a file path, and reports -1 when no orientation
        // tag is found.
        assertEquals(-1, Exif.getOrientation(Files.readAllBytes(file.toPath())));

        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The tag stores the EXIF code ORIENTATION_ROTATE_90, and getOrientation must turn that
        // code into 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The file is read again after saveAttributes so the rewritten bytes are checked.
        assertEquals(90, Exif.getOrientation(Files.readAllBytes(file.toPath())));
    }

    /**
     * Adds the absolute differences of the red, green and blue channels and fails at 60 or more;
     * alpha is ignored. Example: expected 0xC62828 is (198, 40, 40); a pixel of (190, 45, 38)
     * gives 8 + 5 + 2 = 15 and passes.
     */
    private static void assertNear(int rgb, int pixel) {
        int d = Math.abs(Color.red(pixel) - (rgb >> 16 & 0xFF)) + Math.abs(Color.green(pixel) - (rgb >> 8 & 0xFF))
                + Math.abs(Color.blue(pixel) - (rgb & 0xFF));
        // The failure message masks the pixel to its 24 colour bits so it prints in the same form
        // as the expected value.
        assertTrue(String.format("pixel %06X, expected %06X", pixel & 0xFFFFFF, rgb), d < 60);
    }
}

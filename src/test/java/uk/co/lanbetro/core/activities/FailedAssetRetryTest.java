/*
 * Runs, on Robolectric, a first update while one picture is missing from what a CmsFixture serves,
 * checks that the update still reaches MainActivity without that picture, then puts the file back
 * and checks that the next start asks about the missing content and, once the positive button is
 * pressed, downloads it and goes on to MainActivity. The fixture is made before the test and
 * stopped after it, and the test moves its file on disk between the two starts.
 */
package uk.co.lanbetro.core.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.updater.CmsFixture;
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FailedAssetRetryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CmsFixture cms;

    @Before
    public void startCms() throws Exception {
        // Each test gets its own fixture; stopCms runs after the test even when an assertion
        // fails, as JUnit runs @After methods regardless.
        cms = new CmsFixture("generic");
    }

    @After
    public void stopCms() throws Exception {
        cms.stop();
    }

    @Test
    public void anAssetThatFailedIsOfferedAtTheNextStartAndDownloadsOnceServed() throws Exception {
        // The first update, while the CMS lacks one picture.
        File served = new File(cms.data, "assets/place4_photo.png");
        // Moving the file out of assets/ hides it from what is served while keeping it to restore
        // later; renameTo reports failure by returning false, hence the assertTrue.
        File hidden = new File(cms.data, "place4_photo.png");
        assertTrue(served.renameTo(hidden));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(FirstUpdateActivity.class, CmsFixture.nextActivity()).setup();
        assertEquals(MainActivity.class.getName(), CmsFixture.nextActivity().getComponent().getClassName());
        PageBundle place = LanbeTroBundleManager.getBundle(context, "place4", "PageBundles", null, PageBundle.class);
        File photo = new File(place.getPathToBundleContent(), "images/place4_photo.png");
        // The update finished and moved on, yet the picture is absent from the place's images
        // folder: the failure was recorded, not fatal.
        assertFalse(photo.exists());

        // The next start offers it; once served, it downloads and the app goes on.
        assertTrue(hidden.renameTo(served));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The offer is read through CmsFixture.await rather than once, since it appears after work
        // the start does.
        AlertDialog dialog = CmsFixture.await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Missing content", ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = CmsFixture.nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Pressing the positive button fetches the file: it must now be a regular file where the
        // first update left nothing.
        assertTrue(photo.isFile());
    }
}

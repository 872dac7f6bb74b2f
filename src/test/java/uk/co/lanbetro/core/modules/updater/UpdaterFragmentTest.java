/*
 * A Robolectric test of the generic updater type against a local CMS set up by CmsFixture. A first
 * start goes from splash through the first update to MainActivity. Afterwards a page and a trail
 * that only the CMS holds must be on disk with their files. The CMS is then stopped, and a new
 * update must end in a dialog titled "Update content".
 */
package uk.co.lanbetro.core.modules.updater;

import android.app.AlertDialog;
import android.content.Context;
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

import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdaterFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CmsFixture cms;

    @Before
    public void startCms() throws Exception {
        // Selects this updater type in the app configuration for the test; stopCms restores the
        // original.
        cms = new CmsFixture("generic");
    }

    @After
    public void stopCms() throws Exception {
        cms.stop();
    }

    @Test
    public void firstStartDownloadsTheCmsContentAndAStoppedCmsGivesTheMessage() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent firstUpdate = CmsFixture.nextActivity();
        // The splash screen must hand over to the first update, not go straight to MainActivity.
        assertEquals(FirstUpdateActivity.class.getName(), firstUpdate.getComponent().getClassName());
        Robolectric.buildActivity(FirstUpdateActivity.class, firstUpdate).setup();
        assertEquals(MainActivity.class.getName(), CmsFixture.nextActivity().getComponent().getClassName());

        // place4 and trail1 are only on the CMS; their assets came with them.
        PageBundle place = LanbeTroBundleManager.getBundle(context, "place4", "PageBundles", null, PageBundle.class);
        assertEquals("Market Hall", place.getTitle());
        assertTrue(new File(place.getPathToBundleContent(), "images/place4_photo.png").isFile());
        TrailBundle trail = LanbeTroBundleManager.getBundle(context, "trail1", "Trails", null, TrailBundle.class);
        assertEquals("Nature Walk", trail.getTitle());
        // The trail's KML file is looked up under the trail's localized path, and the page's image
        // under its content path.
        assertTrue(new File(trail.getLocalizedPathToBundle(), "trail.kml").isFile());

        // With the server down the update cannot reach the CMS. Only the resulting dialog's title
        // is checked, not its message.
        cms.stop();
        Robolectric.buildActivity(UpdaterActivity.class).setup();
        AlertDialog dialog = CmsFixture.await(ShadowAlertDialog::getLatestAlertDialog);
        ShadowAlertDialog shadow = Shadow.extract(dialog);
        assertEquals("Update content", shadow.getTitle());
    }
}

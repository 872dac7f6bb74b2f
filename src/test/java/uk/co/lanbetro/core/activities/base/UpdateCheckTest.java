/*
 * Checks MainActivity's startup update check against a CMS fixture. The check stays silent while
 * the CMS file times equal the date stored at the last update. After a CMS file gets a newer time,
 * the check shows a dialog whose positive button starts UpdaterActivity. A CmsFixture is created
 * before the test and stopped after it, and its data folder's file times give the content's
 * last-modified date.
 */
package uk.co.lanbetro.core.activities.base;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.cms.RemoteBundleDownloader;
import uk.co.lanbetro.core.helpers.AppUpdatedHelper;
import uk.co.lanbetro.core.modules.updater.CmsFixture;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * This single timestamp is used both for the file times and for the stored date, so the two
     * compare equal.
     */
    private static final long CMS_TIME = 1_700_000_000_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private CmsFixture cms;

    @Before
    public void startCms() throws Exception {
        cms = new CmsFixture("generic");
    }

    @After
    public void stopCms() throws Exception {
        cms.stop();
    }

    @Test
    public void offersAnUpdateOnlyWhenTheCmsContentIsNewer() throws Exception {
        // The content as it was at the last update.
        new File(cms.data, "api/content.json").setLastModified(CMS_TIME);
        new File(cms.data, "api/magnus.json").setLastModified(CMS_TIME);
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(context);
        registry.updateLastModifiedDate(new Date(CMS_TIME));
        registry.save();
        new AppUpdatedHelper(context).storeCurrentAppVersion();

        Robolectric.buildActivity(MainActivity.class).setup();
        // The same check, answered after MainActivity's.
        Theme theme = Theme.getInstance();
        RemoteBundleDownloader downloader = new RemoteBundleDownloader(theme.getString("modules.updater.instance"),
                theme.getString("modules.updater.key"), theme.getString("modules.updater.auth_url"), theme.getString("modules.updater.download_url"), null);
        AtomicReference<Date> date = new AtomicReference<>();
        // The date check is started only from inside the authorize callback, so it runs after
        // authorization. The answer goes into an AtomicReference so the value set in the callback
        // can be read by the test thread.
        downloader.authorize((success, message, error) ->
                downloader.checkForWhenDataLastUpdated((lastUpdated, message2, error2) -> date.set(lastUpdated)));
        // CmsFixture.await is given the supplier and its result is used. A reported time equal to
        // CMS_TIME shows the CMS still reports the unchanged date.
        assertEquals(CMS_TIME, CmsFixture.await(date::get).getTime());
        // Running the main looper lets MainActivity act on its own answer before the test checks
        // for a dialog.
        ShadowLooper.idleMainLooper();
        // With equal dates the registry reports no update, which is why no dialog is expected
        // next.
        assertFalse(registry.isUpdateRequired(date.get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Changed on the CMS: the next run offers the update, which opens the updater.
        new File(cms.data, "api/content.json").setLastModified(CMS_TIME + 60_000);
        ((BaseApplication) context).setUpdateCheckRun(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog shows only after the second asynchronous answer arrives, so it is obtained
        // through CmsFixture.await.
        AlertDialog dialog = CmsFixture.await(ShadowAlertDialog::getLatestAlertDialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = CmsFixture.nextActivity();
        assertEquals(UpdaterActivity.class.getName(), next.getComponent().getClassName());
    }
}

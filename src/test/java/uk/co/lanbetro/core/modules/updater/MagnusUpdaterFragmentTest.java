/*
 * Robolectric tests of the section-based updater type, run against a local CMS that CmsFixture
 * sets up and tears down around each test on a writable copy of the stub data. The first test
 * walks the whole path: splash, first update, MainActivity, a second update that finds nothing
 * new, and a third after the CMS data is edited to drop a marker. The second test breaks a
 * timestamp in the CMS data and checks that the failure ends in a dialog and that no exception
 * reaches the thread's handler. CmsFixture.await and nextActivity keep idling the main looper and
 * polling, so each step waits for background work.
 */
package uk.co.lanbetro.core.modules.updater;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.beacons.NBeacon;
import uk.co.lanbetro.core.modules.beacons.NBeaconDatabase;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MagnusUpdaterFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CmsFixture cms;

    @Before
    public void startCms() throws Exception {
        // The type name switches the updater in the app configuration to this type; stopCms puts
        // the original configuration back.
        cms = new CmsFixture("stmagnus");
    }

    @After
    public void stopCms() throws Exception {
        cms.stop();
    }

    @Test
    public void updatesFromTheCmsSaysSoWhenUnchangedAndDropsARemovedMarker() throws Exception {
        // The splash screen queues the first-update intent. That intent is used to build
        // FirstUpdateActivity, which must in turn start MainActivity once the download is done.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(FirstUpdateActivity.class, CmsFixture.nextActivity()).setup();
        assertEquals(MainActivity.class.getName(), CmsFixture.nextActivity().getComponent().getClassName());
        File dir = StorageManager.INSTANCE.getDir(context);
        // Checks one of each kind of downloaded content: a trail directory, a page bundle's title,
        // a marker page and a beacon record.
        assertTrue(new File(dir, "Trails/trail-section2").isDirectory());
        assertEquals("Park Lake", LanbeTroBundleManager.getBundle(context, "place-park-lake", "PageBundles", null, PageBundle.class).getTitle());
        assertTrue(new File(dir, "PageBundles/placemarker-section2-1").isDirectory());
        NBeacon beacon = new NBeaconDatabase(context).beaconWithName("100 03");
        // The beacon named "100 03" must carry major 100 and minor 3.
        assertEquals("100/3", beacon.getMajor() + "/" + beacon.getMinor());

        // With nothing changed on the CMS, the updater answers with the no-updates message instead
        // of starting MainActivity.
        Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        AlertDialog dialog = CmsFixture.await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("No updates are available. You have the latest content.", ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());

        // The CMS drops section2's second marker.
        File magnus = new File(cms.data, "api/magnus.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(magnus.toPath()), StandardCharsets.UTF_8));
        // Section index 1 is the second section. Removing its marker at index 1 leaves marker 0 in
        // place, and both outcomes are checked below.
        data.getJSONArray("sections").getJSONObject(1).getJSONArray("markers").remove(1);
        Files.write(magnus.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Moves the edited file's modified time 120,000 ms, two minutes, past now, so it is later
        // than the earlier download.
        magnus.setLastModified(System.currentTimeMillis() + 120_000);
        Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        assertEquals(MainActivity.class.getName(), CmsFixture.nextActivity().getComponent().getClassName());
        // The dropped marker's page bundle is deleted locally, while its sibling stays.
        assertFalse(new File(dir, "PageBundles/placemarker-section2-1").exists());
        assertTrue(new File(dir, "PageBundles/placemarker-section2-0").isDirectory());
    }

    /** Data the updater cannot read ends in its failure message, and nothing is left uncaught (a crash on a device). */
    @Test
    public void unreadableDataShowsTheFailure() throws Exception {
        File magnus = new File(cms.data, "api/magnus.json");
        String data = new String(Files.readAllBytes(magnus.toPath()), StandardCharsets.UTF_8);
        // Only the first match is replaced, and the new value is not a date, so parsing fails with
        // the ParseException that the expected message names.
        Files.write(magnus.toPath(), data.replaceFirst("2026-05-01T10:00:00\\+0000", "May Day").getBytes(StandardCharsets.UTF_8));
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Any exception that escapes on this thread is collected instead of ending the run, so the
        // assertion below can require that there was none.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
            AlertDialog dialog = CmsFixture.await(ShadowAlertDialog::getLatestAlertDialog);
            String message = ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString();
            // The message is also passed as the failure text, so a mismatch shows what was
            // actually received.
            assertTrue(message, message.startsWith("Something went wrong when updating the content: java.text.ParseException"));
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            // The earlier handler is put back even when an assertion fails, so later tests run
            // with it.
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
    }
}

/*
 * A Robolectric test that an update run through UpdaterActivity ends on the welcome page, and that
 * its button opens the content theme picker. It does its own setup instead of using CmsFixture: it
 * unpacks the bundled content, reads app.json from assets, points its URLs at a free port and
 * serves the stub data directory from there, in place. The configuration is restored and the
 * server stopped in a finally block, so a failing assertion doesn't leave them changed for later
 * tests.
 */
package uk.co.lanbetro.core.modules.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.util.Scanner;

import uk.co.lanbetro.cmsstub.CmsServer;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.theme.Theme;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {

    @Test
    public void afterAnUpdateTheWelcomePageShowsAndLeadsToTheThemePicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(app, R.raw.bundled);
        // The stand-in runs on a free port, which the updater's URLs are pointed at.
        int port;
        // Binding port 0 lets the system pick a free port. The socket closes straight away, so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String appJson;
        try (Scanner scanner = new Scanner(app.getAssets().open("app.json"), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // file as one token.
            appJson = scanner.useDelimiter("\\A").next();
        }
        // Only the host and port in URLs change. Unlike CmsFixture, this leaves the
        // post_update_welcome key as it is, so the welcome page stays on.
        Theme.getInstance().configureFromString(appJson.replace("localhost:8080", "localhost:" + port));
        CmsServer server = CmsServer.start(new File("stubs/cms-data"), port);
        try {
            UpdaterActivity activity = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
            // Up to 400 rounds of idling plus a 50 ms sleep, about 20 seconds, for the background
            // update to finish and show the welcome fragment.
            for (int i = 0; i < 400 && !(activity.getFragment() instanceof WelcomeFragment); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // If the loop ran out of rounds, this fails instead of the test going on with another
            // fragment.
            assertTrue(activity.getFragment() instanceof WelcomeFragment);
            assertEquals("Welcome", activity.getTitle().toString());

            ((Button) activity.findViewById(R.id.btnGo)).performClick();
            ShadowApplication shadowApp = Shadow.extract(app);
            // The button's click must have queued an intent for the theme selector.
            Intent intent = shadowApp.getNextStartedActivity();
            assertEquals(ContentThemeSelectorActivity.class.getName(), intent.getComponent().getClassName());
        } finally {
            server.stop();
            Theme.getInstance().configureFromString(appJson);
        }
    }
}

/*
 * Checks that the noticeboard shows its bundled items as soon as it opens, and adds the items
 * served by CmsServer once their requests are answered. Before anything opens, the test points the
 * theme's CMS address at a free local port. It then opens the screen twice: first with nothing
 * listening, where the list must not change, and then with CmsServer serving stubs/cms-data on
 * that port. titles flattens the visible rows into one string for comparison, and settle gives the
 * background requests time to finish and post their results.
 */
package uk.co.lanbetro.core.modules.noticeboard;

import android.content.Context;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;

import uk.co.lanbetro.cmsstub.CmsServer;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.activities.base.MainDrawer;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NoticeboardFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bundledItemsAtOnceThenTheCmsItems() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shipped app.json points at the CMS stand-in on localhost:8080; a free port is used here.
        int port;
        // Binding to port 0 lets the OS pick a free port. The socket closes when the try block
        // ends, so CmsServer can bind the same number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The theme singleton is reconfigured before MainActivity is built, so the noticeboard's
        // requests go to the chosen port rather than 8080.
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(context, "app.json")
                .replace("http://localhost:8080/", "http://localhost:" + port + "/"));

        // With the CMS stopped the bundled items stay.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainDrawer.open(main, "Noticeboard");
        assertEquals("Guided heritage walk|New nature trail coming soon", titles(main));
        // With nothing listening on the port, the requests fail. Settling and asserting again
        // checks that the bundled list survives that failure.
        settle();
        assertEquals("Guided heritage walk|New nature trail coming soon", titles(main));

        CmsServer server = CmsServer.start(new File("stubs/cms-data"), port);
        try {
            // Reopening the screen after the server starts makes it fetch again. The assert just
            // after shows only the bundled items, because that answer has not reached the main
            // thread yet.
            MainDrawer.open(main, "Noticeboard");
            assertEquals("Guided heritage walk|New nature trail coming soon", titles(main));
            settle();
            // The CMS item "Lantern walk" comes first in the list, ahead of the two bundled items.
            assertEquals("Lantern walk|Guided heritage walk|New nature trail coming soon", titles(main));
        } finally {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop();
        }
    }

    /**
     * Reads txtNoticeboardItemTitle from each child of lytNoticeboardItems in order and joins the
     * titles with "|". For example, rows "A" and "B" give "A|B", and an empty container gives "".
     */
    private static String titles(MainActivity main) {
        ViewGroup items = main.findViewById(R.id.lytNoticeboardItems);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView title = items.getChildAt(i).findViewById(R.id.txtNoticeboardItemTitle);
            titles.append(i > 0 ? "|" : "").append(title.getText());
        }
        return titles.toString();
    }

    /** Lets the CMS requests run and their answers reach the main thread. */
    private static void settle() throws InterruptedException {
        // There is no early exit, so this always waits the full 40 × 50 ms, about 2 s, idling the
        // main looper before each sleep.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}

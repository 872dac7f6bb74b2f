/*
 * Checks the home screen that MainActivity builds from the LinkScreens bundle. Each button's
 * target is reached by clicking it and then reading the next recorded start or the main fragment:
 * a web link opens FinestWebViewActivity with its URL, a place link opens PlaceActivity for
 * place0, and a map link swaps the main fragment for OnlineMapFragment. With the bundle directory
 * renamed away, the home screen shows no buttons and still shows its banner.
 */
package uk.co.lanbetro.core.modules.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Before;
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
import java.util.ArrayList;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.storage.StorageManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenFragmentTest {

    /**
     * The Robolectric application, whose storage and started-activity queue both tests use.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is marked mounted before unpacking the sample content into it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(app, R.raw.bundled);
    }

    @Test
    public void homeButtonsOpenTheirLinks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.home_container);
        // The shadow queues the intents of started activities, which are read in click order
        // below.
        ShadowApplication shadowApp = Shadow.extract(app);
        // Section labels are matched by their visible text, while buttons are found below by
        // content description.
        assertEquals(1, find(container, "Explore", View.FIND_VIEWS_WITH_TEXT).size());
        assertEquals(1, find(container, "Plan your visit", View.FIND_VIEWS_WITH_TEXT).size());

        find(container, "Opening times", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).get(0).performClick();
        // Only one start is expected from this click, so the next queued intent belongs to the
        // Opening times button.
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost/opening-times", intent.getStringExtra(FinestWebViewActivity.EXTRA_URL));

        find(container, "Visit the Clock Tower", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).get(0).performClick();
        intent = shadowApp.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), intent.getComponent().getClassName());
        // The page id extra is read by its full key string.
        assertEquals("place0", intent.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));

        find(container, "Open the map", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).get(0).performClick();
        // Runs the pending fragment transaction, so the main fragment is swapped before it is
        // looked up by tag.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT_TAG) instanceof OnlineMapFragment);
    }

    @Test
    public void withoutALinkScreenBundleHomeShowsNoButtons() {
        File dir = StorageManager.INSTANCE.getDir(app);
        // Renaming the LinkScreens directory hides the bundle from the app; asserting that the
        // rename worked stops the test from passing with the bundle still in place.
        assertTrue(new File(dir, "LinkScreens").renameTo(new File(dir, "Removed")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.home_container);
        // Without the bundle, no link button is built.
        assertEquals(0, find(container, "Visit the Clock Tower", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).size());
        assertTrue(activity.findViewById(R.id.img_home_banner).isShown());
    }

    /**
     * Collects every view under root whose text or content description, per flags, matches; an
     * empty list means none was found.
     */
    private ArrayList<View> find(View root, String text, int flags) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, flags);
        return views;
    }
}

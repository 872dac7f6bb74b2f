/*
 * Robolectric test for the tags list: it opens "Tags" from the main screen's navigation drawer,
 * checks each tag's name and place count, taps a tag and checks that the places list shows the
 * tag's places. setUp unpacks the bundled content and clears the last known location before each
 * test, so places are listed by name. find searches the drawer menu and its submenus by title; tap
 * sends a touch to a row.
 */
package uk.co.lanbetro.core.modules.tagslist;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.Arrays;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.modules.places.PlacesListActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagsListFragmentTest {

    /**
     * Application context used to unpack content and to read back the started activity.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unpacked into external storage, which is marked mounted on the line before.
        new Unzipper().unzip(mApp, R.raw.bundled);
        // No location: the places list starts sorted by name.
        BaseApplication.mLastKnownLocation = null;
    }

    /**
     * Searches the menu depth first, entries in order and then each submenu, and returns the first
     * item with that title or null. A null title compares as the text "null".
     */
    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) {
                return find(item.getSubMenu(), title);
            }
        }
        return null;
    }

    /**
     * Sends a down and then an up 10 ms later at the row's centre through the list, like a finger
     * tap; the caller reads the started activity afterwards.
     */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTagOpensThePlacesThatCarryIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        // Runs the "Tags" drawer action as if it were chosen; the looper is then drained so the
        // tags fragment is shown.
        drawer.getMenu().performIdentifierAction(find(drawer.getMenu(), "Tags").getItemId(), 0);
        ShadowLooper.idleMainLooper();

        RecyclerView tags = main.findViewById(R.id.rcvTagsList);
        // Only rows that have been laid out count as children; the bundled content has two tags.
        assertEquals(2, tags.getChildCount());
        assertEquals("Heritage", ((TextView) tags.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        // The details line uses the singular for one place and the plural otherwise, as the second
        // row shows.
        assertEquals("3 places", ((TextView) tags.getChildAt(0).findViewById(R.id.item_details)).getText().toString());
        assertEquals("1 place", ((TextView) tags.getChildAt(1).findViewById(R.id.item_details)).getText().toString());

        tap(tags, tags.getChildAt(0));
        ShadowApplication shadowApp = Shadow.extract(mApp);
        // The tap's click starts the places list for the tapped tag, and the intent is read back
        // from the shadow application.
        Intent next = shadowApp.getNextStartedActivity();
        assertEquals(PlacesListActivity.class.getName(), next.getComponent().getClassName());

        PlacesListActivity places = Robolectric.buildActivity(PlacesListActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The places list takes the tag's name as its title.
        assertEquals("Heritage", places.getTitle().toString());
        // With no location the three places carrying the tag are listed in name order.
        assertEquals(Arrays.asList("Clock Tower", "Old Bridge", "Palace Gate"),
                uk.co.lanbetro.core.modules.places.PlacesListFragmentTest.rows((ListView) places.findViewById(R.id.elementList), false));
    }
}

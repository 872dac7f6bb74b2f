/*
 * Robolectric tests that drive the trail list and the destination selector with taps and check
 * which activity each tap starts. Before each test the bundled content zip is unpacked onto
 * external storage that reads as mounted, so the lists have rows. A tap is a touch down and up at
 * a row's centre, followed by a run of the main looper. Only then is the next started intent read
 * from the application's shadow. Destinations lead to trail cards, and a card leads to the same
 * trail info screen as a row of the list.
 */
package uk.co.lanbetro.core.modules.trails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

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

import java.time.Duration;
import java.util.Arrays;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrailsListFragmentTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The application's shadow records every activity the app starts, and getNextStartedActivity
     * hands those intents back one at a time in order.
     */
    private final ShadowApplication mApp = Shadow.extract(mContext);

    @Before
    public void unpackContent() throws Exception {
        // The unzipper writes to external storage, so the state must read as mounted first. The
        // unpack runs before every test, so each test starts from the bundled content.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(mContext, R.raw.bundled);
    }

    @Test
    public void listOpensTrailInfo() {
        Activity activity = Robolectric.buildActivity(TrailsListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcv_trails);
        // Two trails come with the bundled content, and the row index tapped below relies on that
        // count.
        assertEquals(2, list.getAdapter().getItemCount());

        // Sorted by title: "Heritage Trail", "Nature Walk"
        tapRow(list, 1);
        // Row 1 is the second trail by title, so the intent must name trail1.
        assertTrailInfo("trail1", mApp.getNextStartedActivity());
    }

    @Test
    public void destinationsLeadToTheirTrails() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Intents queued while MainActivity set itself up are dropped, so the null check after the
        // first tap sees only what that tap started.
        mApp.clearNextStartedActivities();
        main.showFragment(new DestinationSelectorFragment(), "destinations", null);
        // The fragment is shown asynchronously, so laidOut lets it attach and lay out its list
        // before rows are looked up.
        RecyclerView destinations = laidOut(main, R.id.rcv_destinations);
        assertEquals(2, destinations.getAdapter().getItemCount());

        // The nature destination is coming soon and opens nothing
        tapRow(destinations, 1);
        assertNull(mApp.getNextStartedActivity());

        tapRow(destinations, 0);
        Intent cards = mApp.getNextStartedActivity();
        assertEquals(TrailCardsActivity.class.getName(), cards.getComponent().getClassName());
        // The cards intent names exactly one trail, trail0, both in the list of ids and as the
        // primary trail.
        assertEquals(Arrays.asList("trail0"), cards.getStringArrayListExtra(TrailCardsFragment.ARG_TRAIL_IDS));
        assertEquals("trail0", cards.getStringExtra(TrailCardsFragment.ARG_PRIMARY_TRAIL_ID));

        // The cards activity is built from the intent the destination produced, so its extras
        // decide which cards it shows.
        Activity cardsActivity = Robolectric.buildActivity(TrailCardsActivity.class, cards).setup().get();
        tapRow(laidOut(cardsActivity, R.id.rcvTrailsList), 0);
        assertTrailInfo("trail0", mApp.getNextStartedActivity());
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        // Moves the main looper's clock 100 ms ahead and runs whatever falls due in that time, so
        // the list's rows exist before tapRow looks for them.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        return activity.findViewById(id);
    }

    private static void assertTrailInfo(String trailId, Intent intent) {
        // Only the target class and the EXTRA_TRAIL_BUNDLE_ID extra are checked; any other extras
        // are ignored.
        assertEquals(TrailInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(trailId, intent.getStringExtra("EXTRA_TRAIL_BUNDLE_ID"));
    }

    /** A tap in the middle of the row, as RecyclerTouchListener sees it. */
    private static void tapRow(RecyclerView list, int position) {
        // findViewByPosition returns null for a position that has no laid-out view, and the lines
        // below would then throw.
        View row = list.getLayoutManager().findViewByPosition(position);
        // For example, a row with left 0 and width 480 gives x = 240; the float division keeps the
        // half pixel when the size is odd.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and one point and are 10 ms apart: a quick press and
        // release with no movement, which reads as a tap rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs work that the touch listener posted to the main looper, so it has happened before
        // the caller checks the started activities.
        ShadowLooper.idleMainLooper();
    }
}

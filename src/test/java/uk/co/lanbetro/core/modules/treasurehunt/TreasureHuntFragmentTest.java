package uk.co.lanbetro.core.modules.treasurehunt;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import uk.co.lanbetro.cmsstub.CmsServer;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.modules.beacons.BeaconsFixture;

import static com.estimote.coresdk.service.BeaconManager.rangeBeacons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.lanbetro.core.modules.beacons.BeaconsFixture.seen;

@RunWith(RobolectricTestRunner.class)
public class TreasureHuntFragmentTest {

    /**
     * Set up before each test and handed back to BeaconsFixture.stop after it.
     */
    private CmsServer mCms;

    @Before
    public void setUp() throws Exception {
        mCms = BeaconsFixture.start();
    }

    @After
    public void tearDown() throws Exception {
        BeaconsFixture.stop(mCms);
    }

    /**
     * hunt0's items (beacons minor 3, 4, 5) unlock one by one as MainActivity's BeaconFinder reports
     * them near; unknown, place and far beacons change nothing; the last unlocks reward_hunt0.
     */
    @Test
    public void nearItemBeaconsUnlockTheirItemsAndTheLastTheReward() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_ROUTE_URL, "wt://hunt/hunt0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        GridView grid = controller.get().findViewById(R.id.grid_hunt_items);
        // The reward bundle is loaded once, before any report, and queried after later reports.
        // Its answers must therefore follow unlocks that happen after it was loaded.
        RewardBundle rewards = (RewardBundle) LanbeTroBundleManager.getBundle(controller.get(), "reward1", RewardBundle.Companion.getCONTAINER(), null, RewardBundle.class);
        // One letter per grid item: three items, all locked before any beacon is reported.
        assertEquals("locked", "LLL", locks(grid));

        // Minor 99 matches no item, minor 1 is a place beacon, and minor 4 is reported far. The
        // assertion below requires that none of these unlocks anything.
        report(99, true);
        report(1, true);
        report(4, false);
        assertEquals("unknown, place and far beacons", "LLL", locks(grid));

        report(3, true);
        // Only the first letter changes, for the item whose beacon is minor 3.
        assertEquals("exactly its item", "ULL", locks(grid));
        report(4, true);
        // Two of the three items unlocked is not yet enough for the reward.
        assertFalse(rewards.isRewardAvailable("reward_hunt0"));
        report(5, true);
        assertEquals("UUU", locks(grid));
        assertTrue(rewards.isRewardAvailable("reward_hunt0"));
        // Ends the activity's lifecycle inside the test, before tearDown stops the server.
        controller.pause().stop().destroy();
    }

    /** Measured at a given width, HalfWidthSquareRelativeLayout is a square of half that width; HalfHeightRelativeLayout is half as tall as wide. */
    @Test
    public void halfSizedLayoutsKeepTheWidthMode() {
        // An EXACTLY spec of 400 is passed for both width and height. The square layout then
        // measures 200 by 200, and the other layout 200 tall, half its width, whatever height was
        // asked.
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        HalfWidthSquareRelativeLayout half = new HalfWidthSquareRelativeLayout(RuntimeEnvironment.getApplication());
        half.measure(width, width);
        assertEquals(200, half.getMeasuredWidth());
        assertEquals(200, half.getMeasuredHeight());
        HalfHeightRelativeLayout wide = new HalfHeightRelativeLayout(RuntimeEnvironment.getApplication());
        wide.measure(width, width);
        assertEquals(200, wide.getMeasuredHeight());
    }

    private static void report(int minor, boolean near) {
        // The result that BeaconsFixture.seen builds for this minor and proximity is passed to
        // rangeBeacons. Idling the main looper then lets posted updates reach the grid.
        rangeBeacons(seen(minor, near));
        ShadowLooper.idleMainLooper();
    }

    /** L for each item shown locked, U for each unlocked, in grid order. */
    private static String locks(GridView grid) {
        StringBuilder locks = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing null for the convert view makes the adapter build a fresh cell, so no
            // recycled view can carry an old lock state.
            View cell = grid.getAdapter().getView(i, null, grid);
            locks.append(cell.findViewById(R.id.img_hunt_item_lock).getVisibility() == View.VISIBLE ? "L" : "U");
        }
        return locks.toString();
    }
}

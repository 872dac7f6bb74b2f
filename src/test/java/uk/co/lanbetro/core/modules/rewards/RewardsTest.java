/*
 * Tests the rewards module with the bundled content. Checking in at three places of trail0 makes
 * the Rewards list show a trail section and an offers section. The trail reward can then be
 * redeemed once, revealing its code, and a second screen for it shows "Already redeemed". Other
 * tests check how validity bounds are parsed, an offer whose trail_id is emptied, and a reward
 * without an image. Those tests rewrite reward1's metadata.json on storage after setUp has
 * unpacked it, and before the bundle is read.
 */
package uk.co.lanbetro.core.modules.rewards;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts from a fresh copy of the bundled content, so the metadata edits in one
        // test do not carry into the next.
        new Unzipper().unzip(RuntimeEnvironment.getApplication(), R.raw.bundled);
    }

    /** Completing trail0 makes its "once" reward redeemable a single time; the list has both sections. */
    @Test
    public void listAndRedeem() {
        TrailCompletionManager trails = new TrailCompletionManager(RuntimeEnvironment.getApplication());
        // Check-ins at place0, place1 and place2 on trail0. The "1 trail completed" assert below
        // shows these complete the trail.
        for (String place : new String[]{"place0", "place1", "place2"}) {
            trails.storeTrailCheckin(place, "trail0");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finds the "Rewards" entry by title in the drawer's submenus, in the same way QuizTest
        // finds "Quiz".
        Menu drawer = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            Menu section = drawer.getItem(i).getSubMenu();
            for (int j = 0; section != null && j < section.size(); j++) {
                if ("Rewards".equals(section.getItem(j).getTitle().toString())) {
                    drawer.performIdentifierAction(section.getItem(j).getItemId(), 0);
                }
            }
        }
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.rcv_list);
        // Measured and laid out by hand so the RecyclerView creates its child rows before they are
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        View trailRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section header rows have txt_heading and reward rows have txt_name. Whichever exists
            // gives the row's text.
            TextView text = row.findViewById(R.id.txt_heading) != null ? row.findViewById(R.id.txt_heading) : row.findViewById(R.id.txt_name);
            texts.add(text.getText().toString());
            if ("Heritage Trail reward".equals(text.getText().toString())) {
                trailRow = row;
            }
        }
        // The expected order puts each section header first, with its rewards beneath it.
        assertEquals("[Trail Rewards, Heritage Trail reward, Offers, Cafe offer, Treasure hunter]", texts.toString());
        // Child 0 is the trail section header, which shows the completed-trail count.
        assertEquals("1 trail completed", ((TextView) list.getChildAt(0).findViewById(R.id.txt_number_completed)).getText().toString());

        trailRow.performClick();
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // The click started the detail intent. It is kept so a second instance of the screen can
        // be built from it below.
        Intent detail = app.getNextStartedActivity();
        RewardDescriptionActivity activity = Robolectric.buildActivity(RewardDescriptionActivity.class, detail).setup().get();
        TextView redeem = activity.findViewById(R.id.btn_redeem);
        assertEquals("Redeem now", redeem.getText().toString());
        redeem.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llt_code_container).getVisibility());
        assertEquals("TRAIL-0001", ((TextView) activity.findViewById(R.id.txt_code)).getText().toString());

        // Resetting clears the last shown dialog, so the null check below sees only dialogs from
        // the second screen.
        ShadowDialog.reset();
        // The second screen for the same reward must find the redemption already stored.
        activity = Robolectric.buildActivity(RewardDescriptionActivity.class, detail).setup().get();
        redeem = activity.findViewById(R.id.btn_redeem);
        assertEquals("Already redeemed", redeem.getText().toString());
        redeem.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.llt_code_container).getVisibility());
    }

    /** Validity bounds are read on the 24-hour clock: a reward valid from noon is not valid at half past midnight. */
    @Test
    public void validityDatesAroundNoon() {
        RewardBundle bundle = (RewardBundle) LanbeTroBundleManager.getBundle(RuntimeEnvironment.getApplication(), "reward1",
                RewardBundle.Companion.getCONTAINER(), RewardBundle.Companion.getTYPE(), RewardBundle.class);
        Reward expired = null;
        // Only the reward with id "offer_expired" is used.
        for (Reward reward : bundle.rewards) {
            if (reward.getRewardId().equals("offer_expired")) {
                expired = reward;
            }
        }
        // valid_from 2018-01-01T12:00:00, valid_to 2018-12-31T12:30:00
        assertFalse(expired.isValid(date(2018, Calendar.JANUARY, 1, 0, 30)));
        assertFalse(expired.isValid(date(2018, Calendar.JANUARY, 1, 11, 59)));
        assertTrue(expired.isValid(date(2018, Calendar.JANUARY, 1, 12, 0)));
        // Both bounds are inclusive: exactly 12:30 on 31 December is valid, while 12:31 is not.
        assertTrue(expired.isValid(date(2018, Calendar.DECEMBER, 31, 12, 30)));
        assertFalse(expired.isValid(date(2018, Calendar.DECEMBER, 31, 12, 31)));
        assertFalse(expired.isValid(new Date()));
    }

    /** An offer whose trail id is empty is not available; tapping redeem keeps the screen up. */
    @Test
    public void redeemOnAnOfferWithAnEmptyTrailId() throws Exception {
        File metadata = new File(StorageManager.INSTANCE.getDir(RuntimeEnvironment.getApplication()), "Rewards/reward1/en/metadata.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        // The third reward in the file has its trail_id set to an empty string before the screen
        // loads reward1.
        json.getJSONArray("rewards").getJSONObject(2).put("trail_id", "");
        Files.write(metadata.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardDescriptionActivity.class)
                .putExtra(RewardDescriptionFragment.Companion.getEXTRA_REWARD_BUNDLE_ID(), "reward1")
                .putExtra(RewardDescriptionFragment.Companion.getEXTRA_REWARD_ID(), "offer_cafe");
        RewardDescriptionActivity activity = Robolectric.buildActivity(RewardDescriptionActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_redeem).performClick();
        // Tapping redeem shows no dialog, and the activity keeps running rather than finishing.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    /** A validity bound given in UTC ("Z") is read as UTC, whatever the device's zone. */
    @Test
    public void validityDateInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to Europe/London, which is one hour off UTC in July. A "Z" bound
        // misread as local time would move by that hour and fail one of the two asserts.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            Reward reward = new Reward();
            reward.setValidToString("2018-07-01T12:00:00Z");
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() zeroes every field, including seconds and milliseconds, so the instant is
            // exactly 12:00:00.000 UTC.
            utc.clear();
            utc.set(2018, Calendar.JULY, 1, 12, 0);
            assertTrue(reward.isValid(utc.getTime()));
            // One minute past the bound is outside it, showing the upper bound is compared
            // exactly.
            assertFalse(reward.isValid(new Date(utc.getTimeInMillis() + 60_000)));
        } finally {
            // The original default zone is restored even if an assert fails, since the default is
            // global to the JVM.
            TimeZone.setDefault(zone);
        }
    }

    /** A reward whose metadata has no image has no image path (its badge is hidden). */
    @Test
    public void rewardWithoutImage() throws Exception {
        File metadata = new File(StorageManager.INSTANCE.getDir(RuntimeEnvironment.getApplication()), "Rewards/reward1/en/metadata.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        // Removes the image key from the third reward before the bundle is read.
        json.getJSONArray("rewards").getJSONObject(2).remove("image");
        Files.write(metadata.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        RewardBundle bundle = (RewardBundle) LanbeTroBundleManager.getBundle(RuntimeEnvironment.getApplication(), "reward1",
                RewardBundle.Companion.getCONTAINER(), RewardBundle.Companion.getTYPE(), RewardBundle.class);
        assertNull(bundle.rewards.get(2).imagePath());
    }

    /**
     * Builds a Date in the default time zone, with seconds and milliseconds zeroed by clear(). The
     * month is Calendar's zero-based constant, such as Calendar.JANUARY.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }
}

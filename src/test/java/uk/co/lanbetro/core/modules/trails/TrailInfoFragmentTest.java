/*
 * Robolectric test that follows one trail from start to reset. Tapping Start on the trail info
 * screen offers to turn on alerts at places, starts the location service and the route map, and
 * broadcasts a trail-started event once. TrailCompletionManager then takes check-ins at the
 * trail's places, counts each place once, ignores places off the trail, posts a check-in
 * notification and unlocks the trail's reward on completion. The info screen then offers Continue,
 * and reset clears the progress.
 */
package uk.co.lanbetro.core.modules.trails;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.notifications.NotificationHelper;
import uk.co.lanbetro.core.services.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrailInfoFragmentTest {

    /**
     * Application context shared by the test and its helpers.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void unpackContent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bundled content is unpacked into external storage before each test, which marks storage
        // as mounted first.
        new Unzipper().unzip(mContext, R.raw.bundled);
    }

    @Test
    public void startCheckInsAndCompletion() {
        final List<String> events = new ArrayList<>();
        // Records the action of every local trail-started broadcast, so the test can check it is
        // sent exactly once.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, new IntentFilter(LocationService.TRAIL_STARTED_EVENT));
        String alertKey = mContext.getString(R.string.pref_check_alert_at_places);
        // commit writes synchronously, so alerting is already off when the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(alertKey, false).commit();

        Intent intent = new Intent(mContext, TrailInfoActivity.class).putExtra("EXTRA_TRAIL_BUNDLE_ID", "trail0");
        Activity activity = Robolectric.buildActivity(TrailInfoActivity.class, intent).setup().get();
        Button start = activity.findViewById(R.id.btn_start_trail);
        // With no progress on trail0 the button offers to start it.
        assertEquals("Start trail", start.getText().toString());

        // Alerting is off, so Start first offers to turn it on
        start.performClick();
        // Accepting the dialog turns alerting on, and starting goes on from there.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(alertKey, false));
        ShadowApplication app = Shadow.extract(mContext);
        // The first started service is the location service, which does the check-ins.
        assertEquals(LocationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        Intent map = app.getNextStartedActivity();
        assertEquals(OnlineMapActivity.class.getName(), map.getComponent().getClassName());
        // The map opens on trail0's route only.
        assertEquals("trail0", map.getStringExtra("ROUTE_BUNDLE_ID_EXTRA"));
        assertTrue(map.getBooleanExtra("SHOW_ONLY_ROUTE_EXTRA", false));

        TrailCompletionManager manager = new TrailCompletionManager(mContext);
        assertEquals("trail0", manager.activeTrail());
        // The trail became active and the start broadcast was sent once.
        assertEquals(1, events.size());

        // Check-ins at the trail's places, a repeat and a place off the trail
        assertTrue(manager.handleAutoCheckIn(mContext, place("place0")));
        // A second check-in at the same place returns false and is not counted.
        assertFalse(manager.handleAutoCheckIn(mContext, place("place0")));
        // place3 is not on trail0, so its check-in returns false.
        assertFalse(manager.handleAutoCheckIn(mContext, place("place3")));
        assertTrue(manager.handleAutoCheckIn(mContext, place("place1")));
        // Two of three places gives 2/3, about 0.667, checked to within 0.001.
        assertEquals(2f / 3, manager.trailCompletionAmount("trail0"), 0.001);
        // The check-in notification reports progress by place count.
        assertEquals("You have found place 2 of 3 on this trail.", lastNotificationText());

        // The rewards are loaded from the reward1 bundle before completion, so the same object is
        // checked before and after.
        RewardBundle rewards = LanbeTroBundleManager.getBundle(mContext, "reward1", RewardBundle.Companion.getCONTAINER(), null, RewardBundle.class);
        // The trail's reward is not available before the last place.
        assertFalse(rewards.isRewardAvailable("reward_trail0"));
        assertTrue(manager.handleAutoCheckIn(mContext, place("place2")));
        assertTrue(manager.isTrailCompleted("trail0"));
        assertEquals("You have completed Heritage Trail!", lastNotificationText());
        // Completing the trail makes its reward available in the bundle loaded earlier.
        assertTrue(rewards.isRewardAvailable("reward_trail0"));
        // A check-in after completion returns false.
        assertFalse(manager.handleAutoCheckIn(mContext, place("place2")));

        // Back on the info screen the trail continues; reset clears the progress
        activity = Robolectric.buildActivity(TrailInfoActivity.class, intent).setup().get();
        // A new info screen for trail0 sees the progress and offers Continue.
        assertEquals("Continue trail", ((Button) activity.findViewById(R.id.btn_start_trail)).getText().toString());
        manager.resetTrail("trail0");
        assertEquals(0f, manager.trailCompletionAmount("trail0"), 0);
        // Reset also clears the active trail, so activeTrail returns null.
        assertEquals(null, manager.activeTrail());
    }

    /**
     * Loads a place bundle by id from PageBundles with the type "place", the form
     * handleAutoCheckIn takes.
     */
    private PageBundle place(String id) {
        return LanbeTroBundleManager.getBundle(mContext, id, "PageBundles", "place", PageBundle.class);
    }

    private String lastNotificationText() {
        ShadowNotificationManager notifications = Shadow.extract(mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        // Check-in notifications share one id, so each one replaces the last, and this reads the
        // most recent text.
        Notification notification = notifications.getNotification(NotificationHelper.NotificationType.CHECKIN.getNotificationId());
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}

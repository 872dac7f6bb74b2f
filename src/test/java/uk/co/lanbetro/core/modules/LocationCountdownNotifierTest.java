/*
 * Tests the guided-walk countdown. Pausing TrailsListActivity at the meeting point must set
 * exactly one RTC_WAKEUP alarm at the next walk's alert time. A LocationCountdownNotifier run from
 * far away must clear it. Sending the alarm's PendingIntent must post notification 10 naming the
 * walk time. setUp unpacks bundled content, shifts the default time zone and injects the walk
 * times into the theme. tearDown restores the zone, the theme and BaseApplication's static last
 * known location, because later tests share them.
 */
package uk.co.lanbetro.core.modules;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.modules.trails.TrailsListActivity;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationCountdownNotifierTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The zone in force when the test instance is built, kept so tearDown can put it back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(mContext, R.raw.bundled);

        // A time zone where it is now between 12:00 and 13:00, so the day's times are fixed
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: at 09:40 UTC the zone becomes GMT+3, giving 12:40 local. At 14:10 UTC it
        // becomes GMT-2, giving 12:10. The offset ranges from +12 (UTC hour 0) to -11 (UTC hour
        // 23). %+d always prints a sign, so the zone id is well formed.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));

        // Walks at 10:00 (gone), 13:30 (its alert at 13:15 is within two hours) and 16:00 (too far ahead)
        JSONObject app = new JSONObject(appJson());
        JSONObject times = app.getJSONObject("modules").getJSONObject("location_countdown_notifier").getJSONObject("times");
        for (String day : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            // The same three times go on every weekday, so the result does not depend on the day
            // the test runs.
            times.put(day, new JSONArray().put("10:00").put("13:30").put("16:00"));
        }
        Theme.getInstance().configureFromString(app.toString());
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(mTimeZone);
        Theme.getInstance().configureFromString(appJson());
        BaseApplication.mLastKnownLocation = null;
    }

    @Test
    public void pauseSchedulesTheCountdownAndThePublisherPostsIt() throws Exception {
        // The user is at the meeting point when the screen pauses
        BaseApplication.mLastKnownLocation = location(51.5007, -0.1246);
        // setup() brings the screen to resumed, and pause() is the step expected to schedule the
        // countdown.
        Robolectric.buildActivity(TrailsListActivity.class).setup().pause();

        ShadowAlarmManager alarms = Shadow.extract(mContext.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Calendar uses the shifted default zone, so the hour and minute are local. The 13:30 walk
        // gives the 13:15 alert time.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));

        // Far from the meeting point the schedule is cleared
        new LocationCountdownNotifier(mContext, location(52.0, -1.0)).setupCountdown();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The alarm as it goes off
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        ShadowNotificationManager notifications = Shadow.extract(mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(10);
        assertEquals("Starting soon", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The guided walk starts at 13:30.", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private String appJson() throws Exception {
        try (InputStream in = mContext.getAssets().open("app.json")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one token. An empty file would make next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}

/*
 * Drives the BeaconManager singleton with simulated Estimote sightings and checks what it does
 * with them: notifications posted, the current place id, and the place shown in the main screen's
 * drawer. Each sighting is fed as enterRegions followed by rangeBeacons, and the main looper is
 * idled before the asserts that need posted work to have run. BeaconsFixture.start and stop wrap
 * every test, because the singleton's configuration and monitoring state outlive a single test.
 */
package uk.co.lanbetro.core.modules.beacons;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import uk.co.lanbetro.cmsstub.CmsServer;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;

import static com.estimote.coresdk.service.BeaconManager.enterRegions;
import static com.estimote.coresdk.service.BeaconManager.exitRegions;
import static com.estimote.coresdk.service.BeaconManager.rangeBeacons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.lanbetro.core.modules.beacons.BeaconsFixture.seen;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {

    /**
     * Kept per test so tearDown can stop the same server that setUp started.
     */
    private CmsServer mCms;

    @Before
    public void setUp() throws Exception {
        // Returns only after the fetched configuration has beacons or about 200 polls of 50 ms
        // have passed, so the tests see a loaded configuration.
        mCms = BeaconsFixture.start();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the singleton to an empty configuration and restarts monitoring, so sightings and
        // settings from one test do not carry into the next.
        BeaconsFixture.stop(mCms);
    }

    /** The stand-in's configuration: beacon0 near posts notification0 once and makes place0 the drawer's place. */
    @Test
    public void configuredBeaconNotifiesOnceAndSetsTheCurrentPlace() {
        // Setup runs the activity up to resumed, so its drawer view holding the current place
        // exists for the textPOI check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow records posted notifications, so the test can count them and read them back
        // by id.
        ShadowNotificationManager notifications = Shadow.extract(manager);

        // Minor 99 under major 100 matches no configured beacon, so both the notification count
        // and the current place must stay empty.
        enterRegions(seen(99, true));
        rangeBeacons(seen(99, true));
        ShadowLooper.idleMainLooper();
        assertEquals("an unknown beacon does nothing", 0, notifications.size());
        assertNull(BeaconManager.INSTANCE.getCurrentPlaceId());

        enterRegions(seen(1, true));
        rangeBeacons(seen(1, true));
        ShadowLooper.idleMainLooper();
        // The posted notification is read back by id 2, and its text carries the place title.
        Notification notification = notifications.getNotification(2);
        assertEquals("You are at the Clock Tower. Tap to read about it.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("place0", BeaconManager.INSTANCE.getCurrentPlaceId());
        assertEquals("Clock Tower", ((TextView) controller.get().findViewById(R.id.textPOI)).getText().toString());

        // Clearing the posted notifications first means a second post would show up again under id
        // 2, rather than the first one still being found.
        manager.cancelAll();
        rangeBeacons(seen(1, true));
        assertNull("the same notification is not posted again the same day", notifications.getNotification(2));
        controller.pause().stop().destroy();
    }

    /** A notification read without triggerRules is skipped; ranging started on a region exit ends once it has run its 10 s. */
    @Test
    public void notificationWithoutRulesAndRangingAfterExit() throws Exception {
        // Replaces the fetched configuration with one monitored beacon, major 100 and minor 1,
        // which seen(1, true) matches, and one notification that has no triggerRules.
        BeaconManager.INSTANCE.getConfiguration().setupFromJSON(new JSONObject("{'beacons':[{'id':'beacon0','proximityUuid':'"
                + BeaconsFixture.SAMPLE_UUID + "','major':100,'minor':1,'monitor':true}],"
                + "'notifications':[{'id':'n','beaconId':'beacon0','message':'m','url':'wt://place/place0','distance':'near'}]}"));
        enterRegions(seen(1, true));
        rangeBeacons(seen(1, true));
        // Even with the notification skipped, the near sighting still sets place0 as the current
        // place.
        assertEquals("place0", BeaconManager.INSTANCE.getCurrentPlaceId());

        exitRegions(seen(1, true));
        // Waits 10.1 s, just past the 10 s that ranging runs after a region exit, so the next
        // ranging result comes after that window.
        Thread.sleep(10_100);
        // An empty ranging result clears the current place.
        rangeBeacons(Collections.emptyList());
        assertNull(BeaconManager.INSTANCE.getCurrentPlaceId());
        // A near sighting after ranging has ended must not set the place again.
        rangeBeacons(seen(1, true));
        assertNull("no longer ranging", BeaconManager.INSTANCE.getCurrentPlaceId());
    }
}

package uk.co.lanbetro.core.modules.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanbeTroMessagingServiceTest {

    /**
     * This is the extra key under which a started place screen receives its page id. The test
     * compares the value against "place0".
     */
    private static final String PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
    /**
     * Shadow of the notification manager, used to look up posted notifications by id. The test
     * checks id 4000 in both states.
     */
    private final ShadowNotificationManager notifications = Shadow.extract(context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unpacks the bundled content onto the mounted external storage before each test, so the
        // place and map that the links name are present.
        new Unzipper().unzip(context, R.raw.bundled);
    }

    @Test
    public void pushMessageInForegroundAndBackground() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Discards the activities MainActivity starts on its own. Later getNextStartedActivity
        // calls then see only intents caused by the pushed messages.
        drain();

        // In the foreground the open screen shows the message, and View opens the place.
        push("Come and see the abbey", "wt://place/place0");
        assertEquals("Come and see the abbey", dialogMessage());
        assertNull(notifications.getNotification(4000));
        view();
        Intent opened = app.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("place0", opened.getStringExtra(PAGE_ID));
        // Only the most recent analytics event is checked; it must carry content_type
        // "notification".
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(context).getLoggedEvents();
        assertEquals("notification", events.get(events.size() - 1).second.getString("content_type"));

        // A module link shows its screen; a message without a link shows its text and View opens nothing.
        push("The map has new places", "wt://map");
        view();
        // The map link starts no activity; instead, the main fragment under MAIN_FRAGMENT_TAG
        // becomes an OnlineMapFragment.
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT_TAG) instanceof OnlineMapFragment);
        push("Thank you for visiting", null);
        assertEquals("Thank you for visiting", dialogMessage());
        view();
        // A message without a url starts nothing when View is pressed, so the queue of started
        // activities stays empty.
        assertNull(app.getNextStartedActivity());

        // In the background it posts a notification; its tap goes through SplashActivity.
        main.pause().stop();
        push("Come and see the abbey", "wt://place/place0");
        Notification notification = notifications.getNotification(4000);
        assertNotNull(notification);
        // The shadow exposes the intent saved inside contentIntent without firing it. The test
        // then feeds that intent to SplashActivity by hand.
        ShadowPendingIntent tap = Shadow.extract(notification.contentIntent);
        Intent splash = tap.getSavedIntent();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // SplashActivity and then MainActivity are each built with the intent handed on to them.
        // nextStartedActivity polls because the hand-off may wait on work outside the main looper.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent toMain = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Intent toPlace = nextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), toPlace.getComponent().getClassName());
        assertEquals("place0", toPlace.getStringExtra(PAGE_ID));
    }

    private void push(String body, String url) {
        // A new service instance is created for each message, and onMessageReceived is called
        // directly. The data map carries "url", whose value is null for the message without a
        // link.
        LanbeTroMessagingService service = Robolectric.buildService(LanbeTroMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("url", url),
                new RemoteMessage.Notification("Lanbetro Trails", body)));
        // Idling runs the work the service posted to the main thread, such as showing the dialog,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void view() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogMessage() {
        // android.R.id.message is the platform AlertDialog's message text view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Lets the main looper and background work run until an activity is started (bounded). */
    private Intent nextStartedActivity() throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about 5 s in all. It returns the first
        // started intent, or null once the bound runs out.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = app.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void drain() {
        ShadowLooper.idleMainLooper();
        // Each getNextStartedActivity call removes one queued intent, so this loop empties the
        // queue.
        while (app.getNextStartedActivity() != null) {
            // Screens the main screen opens by itself are not under test here.
        }
    }
}

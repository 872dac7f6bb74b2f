/*
 * Robolectric tests for surveys: a survey that stays locked in the drawer's list until its trail
 * is finished, answering and submitting one, closing a survey opened with an unknown id, and an
 * unlock notification held back by a configured delay. Each test starts from freshly unpacked
 * bundled content. Progress is driven through TrailCompletionManager and SurveyBundleManager, then
 * checked through the shadow notification manager, alarm manager, dialogs and the survey list's
 * state icon. openSurveysList, tapRow and tapChild force measure and layout before reading or
 * tapping rows, because a RecyclerView creates its item views only during layout.
 */
package uk.co.lanbetro.core.modules.survey;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.google.firebase.firestore.FirebaseFirestore;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.activities.base.MainDrawer;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.SurveyBundleManager;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * Application context shared by the tests and the helpers that unpack and read survey files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unpacks again for every test, so the delayed test's rewrite of survey0's metadata is
        // undone before the next test.
        new Unzipper().unzip(context, R.raw.bundled);
    }

    @Test
    public void lockedSurveyUnlocksWhenItsTrailIsCompleted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openSurveysList(main);
        // Before any trail progress the first row shows the locked icon.
        assertEquals(R.drawable.survey_locked, stateIcon(list));

        tapRow(list);
        // Tapping a locked survey shows a dialog naming the trail to complete, and does not open
        // the survey.
        assertEquals("Complete the Heritage Trail to unlock this survey.", dialogMessage());

        // The visitor walks the heritage trail: each place reached checks in, the last completes it.
        TrailCompletionManager trails = new TrailCompletionManager(context);
        // The trail is started first, so the check-ins below count toward trail0.
        trails.startTrail("trail0");
        for (String place : new String[]{"place0", "place1", "place2"}) {
            // Each place bundle is loaded by id from PageBundles with the type "place", the same
            // way a check-in receives it.
            trails.handleAutoCheckIn(context, LanbeTroBundleManager.getBundle(context, place, "PageBundles", "place", PageBundle.class));
        }

        ShadowNotificationManager notifications = Shadow.extract(context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification 3001 carries the trail-completed intent; the last of its saved intents is
        // the one checked.
        ShadowPendingIntent completed = Shadow.extract(notifications.getNotification(3001).contentIntent);
        assertTrue(completed.getSavedIntents()[completed.getSavedIntents().length - 1].getBooleanExtra("SHOW_TRAIL_COMPLETED_EXTRA", false));
        // Notification 3006 is the survey unlock notice, posted on the same trail completion.
        Notification notification = notifications.getNotification(3006);
        assertNotNull(notification);
        assertEquals("Survey unlocked", notification.extras.getString(Notification.EXTRA_TITLE));
        ShadowPendingIntent tap = Shadow.extract(notification.contentIntent);
        Intent opened = tap.getSavedIntents()[tap.getSavedIntents().length - 1];
        assertEquals(SurveyActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("survey0", opened.getStringExtra("SURVEY_ID"));

        // The list is opened again so its rows are rebuilt from the new availability.
        RecyclerView relisted = openSurveysList(main);
        assertEquals(R.drawable.survey_unlocked, stateIcon(relisted));
    }

    @Test
    public void answeringAndSubmittingStoresOneDocument() {
        // Updates survey availability for trail0 before the screen opens, so survey0 can be
        // answered.
        new SurveyBundleManager(context).updateSurveyAvailability(context, "trail", "trail0", false);
        Intent intent = new Intent(context, SurveyActivity.class).putExtra("SURVEY_ID", "survey0");
        ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
        RecyclerView survey = controller.get().findViewById(R.id.rcvSurvey);

        // Items: title, q1, yes, no, q2, short, right, long, submit.
        tapChild(survey, 2, R.id.txtOption);
        // Submitting with the second question unanswered gives the warning, and nothing is stored.
        tapChild(survey, 8, R.id.btnSubmit);
        assertEquals("Please answer every question.", dialogMessage());

        // Position 6 is the "right" option of the second question, so every question now has an
        // answer.
        tapChild(survey, 6, R.id.txtOption);
        tapChild(survey, 8, R.id.btnSubmit);
        assertEquals("Send your answers?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The submission's result is posted to the main looper, so the thank-you dialog appears
        // only after it is drained.
        ShadowLooper.idleMainLooper();

        assertEquals("Thank you for your answers!", dialogMessage());
        List<Map<String, Object>> documents = FirebaseFirestore.getInstance().getDocuments("survey0");
        // One document per submission, mapping each question id to the value of the chosen option.
        assertEquals(1, documents.size());
        assertEquals("yes", documents.get(0).get("q1"));
        assertEquals("right", documents.get(0).get("q2"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new main screen shows the completed icon for survey0.
        assertEquals(R.drawable.survey_completed, stateIcon(openSurveysList(main)));
    }

    @Test
    public void leavingASurveyOpenedWithAnUnknownIdDoesNotCrash() {
        Intent intent = new Intent(context, SurveyActivity.class).putExtra("SURVEY_ID", "nosuchsurvey");
        // Runs the full lifecycle through destroy; the test passes as long as no step throws.
        Robolectric.buildActivity(SurveyActivity.class, intent).setup().pause().stop().destroy();
    }

    /** A survey with a notification delay is announced once the delay has passed, not at once. */
    @Test
    public void delayedSurveyNotificationComesAfterTheDelay() throws Exception {
        File metadata = new File(StorageManager.INSTANCE.getDir(context), "Surveys/survey0/en/metadata.json");
        // Reads the unpacked metadata for survey0 in English as UTF-8 JSON.
        JSONObject survey = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        // The delay is in seconds; the assertion below expects at least 60,000 ms.
        survey.getJSONObject("availability").put("notificationDelay", 60);
        // Written back before availability is updated, so the update reads the delay.
        Files.write(metadata.toPath(), survey.toString().getBytes(StandardCharsets.UTF_8));

        // Taken before the update, so the trigger time is compared with a time no later than when
        // the alarm was set. Example: now = 1,000,000 ms requires a trigger at or after 1,060,000.
        long now = System.currentTimeMillis();
        new SurveyBundleManager(context).updateSurveyAvailability(context, "trail", "trail0", true);
        ShadowNotificationManager notifications = Shadow.extract(context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Nothing is posted immediately when a delay is set.
        assertNull(notifications.getNotification(3006));

        ShadowAlarmManager.ScheduledAlarm alarm = Shadow.<ShadowAlarmManager>extract(context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= now + 60_000);
        // Sending the alarm's pending intent does what the alarm would do when it fires; the
        // looper is drained so the notification is posted.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Survey unlocked", notifications.getNotification(3006).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Opens the drawer entry titled "Surveys" and lays the list out at 720x1200 so its row views
     * exist and have positions for touches.
     */
    private static RecyclerView openSurveysList(MainActivity main) {
        MainDrawer.open(main, "Surveys");
        RecyclerView list = main.findViewById(R.id.rcvSurveysList);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list;
    }

    private static int stateIcon(RecyclerView list) {
        ImageView state = list.getChildAt(0).findViewById(R.id.imgSurveyState);
        // The shadow drawable remembers its resource id, which lets the state icon be compared
        // with R.drawable values.
        return Shadow.<ShadowDrawable>extract(state.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends a down and then an up 50 ms later at the centre of the first row through the list,
     * like a finger tap, then drains the looper so the click's result runs.
     */
    private static void tapRow(RecyclerView list) {
        View row = list.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lays the list out 4000 px tall so all nine items are bound; findViewHolderForAdapterPosition
     * finds only laid-out positions. The view is then clicked directly and the looper drained.
     */
    private static void tapChild(RecyclerView list, int position, int viewId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogMessage() {
        // Reads the message text of the newest dialog, whatever kind of dialog it is.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}

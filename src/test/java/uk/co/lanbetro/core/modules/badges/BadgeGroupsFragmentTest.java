/*
 * Tests the badge group screens. setUp grants fine location, marks storage mounted, unpacks
 * bundled content and keeps the raw app.json text so tearDown can restore the theme after a test
 * edits it. The first test awards badges through check-ins and a simulated GPS fix. It follows the
 * grid counts, notifications 3003 and 3004, and navigation from a group to its places and on to a
 * place page. The second test checks the toolbar reset action with no badges and with badges.
 */
package uk.co.lanbetro.core.modules.badges;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BadgeGroupsFragmentTest {

    private Application mApp;
    private ShadowApplication mShadowApp;
    /**
     * Unedited app.json text, reused by tearDown to undo theme changes.
     */
    private String mAppJson;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mShadowApp = Shadow.extract(mApp);
        mShadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(mApp, R.raw.bundled);
        try (InputStream in = mApp.getAssets().open("app.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read(byte[]) returns -1 at end of stream. With a non-empty buffer it never returns
            // 0, so the loop ends exactly at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding happens once all bytes are in, so a multi-byte UTF-8 character split across
            // two reads stays intact.
            mAppJson = out.toString("UTF-8");
        }
    }

    @After
    public void tearDown() throws Exception {
        Theme.getInstance().configureFromString(mAppJson);
    }

    /**
     * Pausing and resuming makes the screen reload its data. Each cell is then built fresh with a
     * null convertView. Each entry joins the label and the visited text, for example "Heritage 2
     * of 3".
     */
    private static List<String> counts(ActivityController<BadgeGroupsActivity> controller) {
        controller.pause().resume();
        GridView grid = controller.get().findViewById(R.id.badges_grid);
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            counts.add(((TextView) cell.findViewById(R.id.grid_item_label)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.grid_item_visited)).getText());
        }
        return counts;
    }

    /**
     * Feeds a GPS fix stamped with the current time through the shadow location manager. It then
     * runs the main looper so that work posted by location listeners is done before the caller
     * asserts.
     */
    private static void walkTo(ShadowLocationManager locationManager, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when no notification with that id has been posted.
     */
    private String titleOf(ShadowNotificationManager notifications, int id) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void visitingPlacesAwardsBadgesAndRaisesTheGridCounts() throws Exception {
        // Places award their badges when the trail check-in type is "badge".
        JSONObject json = new JSONObject(mAppJson);
        // put replaces any existing check-in type in the copied JSON. The theme is reconfigured
        // from this copy, and tearDown restores the original.
        json.getJSONObject("modules").getJSONObject("trails").put("checkin_type", "badge");
        Theme.getInstance().configureFromString(json.toString());
        // trail0 is started so that the check-ins below count toward it.
        new TrailCompletionManager(mApp).startTrail("trail0");

        // Starts the location service with flags 0 and start id 1.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        ShadowLocationManager locationManager = Shadow.extract(mApp.getSystemService(Context.LOCATION_SERVICE));
        ActivityController<BadgeGroupsActivity> controller = Robolectric.buildActivity(BadgeGroupsActivity.class).setup();
        // Both groups show zero visited places before any check-in.
        assertEquals(Arrays.asList("Heritage 0 of 3", "Nature 0 of 1"), counts(controller));

        // place0 and place1 are found by beacon, not GPS: the user checks in at them from the map,
        // which hands them to the trail's check-in.
        for (String placeId : new String[]{"place0", "place1"}) {
            // Each place bundle is loaded by its id from the "PageBundles" collection and passed
            // to a newly created TrailCompletionManager.
            new TrailCompletionManager(mApp).handleAutoCheckIn(mApp,
                    LanbeTroBundleManager.getBundle(mApp, placeId, "PageBundles", "place", PageBundle.class));
        }
        assertEquals(Arrays.asList("Heritage 2 of 3", "Nature 0 of 1"), counts(controller));
        ShadowNotificationManager notifications = Shadow.extract(mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // After two of the three Heritage places, the badge notification exists but the
        // group-complete one does not.
        assertEquals("Badge awarded", titleOf(notifications, 3003));
        assertNull(titleOf(notifications, 3004));

        // Walking to the third place (found by GPS) completes the group: its badge and the group's each have a notification.
        walkTo(locationManager, 51.50460, -0.12790);
        assertEquals(Arrays.asList("Heritage 3 of 3", "Nature 0 of 1"), counts(controller));
        assertEquals("Badge awarded", titleOf(notifications, 3003));
        assertEquals("Badge group complete", titleOf(notifications, 3004));
        // The completed group is also recorded in stored check-in state, not just in the grid
        // text.
        BadgesBundle badges = LanbeTroBundleManager.getSingletonBundle(mApp, "BadgeGroups", BadgesBundle.class);
        assertTrue(new CheckInManager(mApp).userHasBadgeForBadgeGroup(badges.getBadgeGroupWithId("heritage")));

        // A group opens the grid of its places, and a place opens its page.
        ((GridView) controller.get().findViewById(R.id.badges_grid)).performItemClick(null, 0, 0);
        Intent next = mShadowApp.getNextStartedActivity();
        assertEquals("heritage", next.getStringExtra(BadgeGroupsFragment.BADGE_ID_KEY));
        BadgesActivity places = Robolectric.buildActivity(BadgesActivity.class, next).setup().get();
        GridView placesGrid = places.findViewById(R.id.places_grid);
        assertEquals(3, placesGrid.getAdapter().getCount());
        // Position 1 of the places grid is expected to be place1, and its id is checked in the
        // page intent.
        placesGrid.performItemClick(null, 1, 1);
        next = mShadowApp.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("place1", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }

    @Test
    public void resetClearsTheChosenGroupOrSaysThereIsNothingToReset() {
        ActivityController<BadgeGroupsActivity> controller = Robolectric.buildActivity(BadgeGroupsActivity.class).setup();
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);

        // With no badges held, reset shows a message dialog and starts no activity.
        toolbar.getMenu().performIdentifierAction(R.id.action_reset_badge_groups, 0);
        ShadowAlertDialog alert = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("You have no badges to reset.", alert.getMessage().toString());
        assertNull(mShadowApp.getNextStartedActivity());

        // The user holds the badges of two Heritage places.
        CheckInManager checkIns = new CheckInManager(mApp);
        for (String placeId : new String[]{"place0", "place1"}) {
            PageBundle place = LanbeTroBundleManager.getBundle(mApp, placeId, "PageBundles", "place", PageBundle.class);
            // Each place is checked in for today and then its badge is awarded, giving two
            // Heritage badges.
            checkIns.checkInToday(place);
            checkIns.awardUserBadgeForPlace(place);
        }
        assertEquals(Arrays.asList("Heritage 2 of 3", "Nature 0 of 1"), counts(controller));

        toolbar.getMenu().performIdentifierAction(R.id.action_reset_badge_groups, 0);
        Intent next = mShadowApp.getNextStartedActivity();
        assertEquals(BadgeGroupsResetActivity.class.getName(), next.getComponent().getClassName());
        BadgeGroupsResetActivity reset = Robolectric.buildActivity(BadgeGroupsResetActivity.class, next).setup().get();
        Button button = reset.findViewById(R.id.btnReset);
        // Only Heritage holds badges, so the button names one group.
        assertEquals("Reset 1 group", button.getText().toString());
        button.performClick();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset the badges of the chosen groups?", ((ShadowAlertDialog) Shadow.extract(done)).getMessage().toString());
        // The neutral button confirms the reset. Running the looper lets the activity finish.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reset.isFinishing());

        // After the reset, the pause and resume inside counts reloads the grid and shows Heritage
        // back at zero.
        assertEquals(Arrays.asList("Heritage 0 of 3", "Nature 0 of 1"), counts(controller));
    }
}

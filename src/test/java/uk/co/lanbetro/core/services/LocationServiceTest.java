/*
 * Robolectric tests of location prompts: a LocationService fed simulated GPS fixes, and the
 * permission-denied flow in TrailsListActivity. Before each test the bundled content is unpacked
 * and the static last known location is cleared. The first test starts trail0, so that one place
 * lies on an active trail and another doesn't. Each fix runs the main looper, and the latest
 * dialog recorded by ShadowDialog shows whether an alert appeared. The second test delivers two
 * denied results and expects one dialog, whose button opens the app's system settings.
 */
package uk.co.lanbetro.core.services;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.trails.TrailsListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ShadowApplication mApp = Shadow.extract(mContext);

    @Before
    public void unpackContent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(mContext, R.raw.bundled);
        // The field is static, so without clearing it a location left by an earlier test would
        // still be set.
        BaseApplication.mLastKnownLocation = null;
    }

    @Test
    public void placeAlertAndAutoCheckIn() {
        // Only fine location is granted here.
        mApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrailCompletionManager trails = new TrailCompletionManager(mContext);
        trails.startTrail("trail0");
        Robolectric.buildActivity(TrailsListActivity.class).setup();
        // Flags 0 and start id 1; no intent is passed to the service.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

        // Far from every place: nothing
        Dialog before = ShadowDialog.getLatestDialog();
        fix(51.52, -0.10);
        assertSame(before, ShadowDialog.getLatestDialog());

        // Park Lake is on no active trail: View opens the place, and a second fix there is quiet
        fix(51.50730, -0.16570);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert names the place that was reached.
        assertEquals("You are near Park Lake", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent place = mApp.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        // The page id extra is keyed by a class-qualified name, and Park Lake's page id is place3.
        assertEquals("place3", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
        // Leaving and coming back: the second arrival at the lake gives no new dialog.
        fix(51.52, -0.10);
        fix(51.50730, -0.16570);
        assertSame(alert, ShadowDialog.getLatestDialog());

        // Old Bridge is on the active trail: checked in, and View opens its waypoint on the map
        fix(51.50460, -0.12790);
        // Arriving at a place on the started trail marks it completed for that trail, with no tap
        // needed.
        assertTrue(trails.isPlaceCompletedForTrail("place2", "trail0"));
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent map = mApp.getNextStartedActivity();
        assertEquals(OnlineMapActivity.class.getName(), map.getComponent().getClassName());
        // The map intent carries waypoint 2 for this place; -1 is only the default for a missing
        // extra.
        assertEquals(2, map.getIntExtra("SHOW_WAYPOINT_EXTRA", -1));
    }

    @Test
    public void deniedLocationShowsTheDialogOnce() {
        Activity activity = Robolectric.buildActivity(TrailsListActivity.class).setup().get();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // The result is delivered directly, as if both permissions had been refused in the system
        // prompt.
        activity.onRequestPermissionsResult(LocationHelper.REQUEST_LOCATION_PERMISSION, permissions, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the app details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, mApp.getNextStartedActivity().getAction());

        activity.onRequestPermissionsResult(LocationHelper.REQUEST_LOCATION_PERMISSION, permissions, denied);
        // A second denial shows no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Nothing in this test grants either permission, so it stays missing.
        assertFalse(LocationHelper.hasLocationPermission(activity));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The system location manager's shadow hands the fix to the listeners registered with it,
        // which is how the running service receives it.
        ShadowLocationManager locationManager = Shadow.extract(mContext.getSystemService(Context.LOCATION_SERVICE));
        locationManager.simulateLocation(location);
        // Runs whatever the fix posted, such as an alert or a check-in, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}

package uk.co.lanbetro.core.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.beacons.BeaconPoiHandler;
import uk.co.lanbetro.core.modules.beacons.NBeaconManager;
import uk.co.lanbetro.core.modules.notifications.NotificationHelper;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Watches the user's location while the app runs and alerts when the user comes within a
 * place's trigger radius: a "PLACE_FOUND" local broadcast (BaseActivity's popup) while a screen
 * is showing, a notification otherwise. Each place alerts once a day, and a place on the active
 * trail is checked in automatically.
 */
public class LocationService extends Service implements LocationHelper.LocationHelperDelegate, BeaconPoiHandler.BeaconPoiListener {

    /**
     * Used as the log tag for this service's messages.
     */
    public static final String TAG = "LocationService";

    /**
     * Sent when a trail is started or progress is reset; the places to watch are checked again
     * against the last known location.
     */
    public static final String TRAIL_STARTED_EVENT = "TRAIL_STARTED_EVENT";

    public static final String PLACE_FOUND = "PLACE_FOUND";
    public static final String PLACE_NAME = "PLACE_NAME";
    public static final String PLACE_ID = "PLACE_ID";

    private LocationHelper mLocationHelper;
    private NBeaconManager mBeaconManager;

    /**
     * Without a known location nothing is checked here; the places are checked again on the next
     * location update.
     */
    private final BroadcastReceiver mTrailStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = mLocationHelper.getLastKnownLocation();
            if (location != null) {
                checkForPlaces(location);
            }
        }
    };

    /**
     * True when the place is one of the active trail's linked places.
     */
    public static boolean isPlaceRelatedToActiveTrail(Context context, PageBundle place) {
        return new TrailCompletionManager(context).placeIDLinkedToActiveTrail(place.getBundleId());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This service is both the context and the delegate, so location updates arrive at
        // locationUpdated.
        mLocationHelper = new LocationHelper(this, this);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTrailStartedReceiver, new IntentFilter(TRAIL_STARTED_EVENT));
        // Places with a beacon are checked in by the AltBeacon stack, on the beacons MagnusUpdater registers.
        if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            mBeaconManager = new NBeaconManager(getApplicationContext());
            mBeaconManager.setup(new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_place_notification)
                    .setContentTitle(Theme.getInstance().getString("modules.beacons.notification_title")).build(), 4);
            new BeaconPoiHandler(this, mBeaconManager, this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service cannot ask for the permission; the screens ask, and MainActivity restarts
        // the service once it is answered.
        if (!LocationHelper.hasLocationPermission(this)) {
            Log.d(TAG, "No location permission, stopping");
            stopSelf();
            // Not sticky, so the system does not recreate a service that would only stop again.
            return START_NOT_STICKY;
        }

        // Reached only with the permission held; START_STICKY asks the system to recreate the
        // service if it is killed.
        mLocationHelper.connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTrailStartedReceiver);
        mLocationHelper.disconnect();
        if (mBeaconManager != null) {
            mBeaconManager.stop();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    @Override
    public void onLocationHelperConnected() {
    }

    @Override
    public boolean locationUpdated(Location location) {
        checkForPlaces(location);
        return true;
    }

    @Override
    public void userDeniedAccessToLocation() {
    }

    /**
     * Alerts for each place whose trigger radius holds the location. Places with a beacon are
     * found by their beacon instead, and with active_trail_only only the active trail's places
     * count.
     */
    private void checkForPlaces(Location location) {
        // Stored before the enabled checks, so the last location is kept even while alerts are
        // off.
        BaseApplication.mLastKnownLocation = location;

        if (!Theme.getInstance().getBoolean("modules.location_alerts.enabled") || !mLocationHelper.isAlertAtPlacesOn()) {
            return;
        }

        boolean activeTrailOnly = Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only");

        List<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
        for (PageBundle place : places) {
            if (place.getBeaconId() != null) {
                continue;
            }
            if (activeTrailOnly && !isPlaceRelatedToActiveTrail(this, place)) {
                continue;
            }
            // Strictly less than, so a location exactly on the trigger radius does not count.
            if (place.getDistanceFrom(location) < place.getTriggerRadius()) {
                placeEntered(place);
            }
        }
    }

    /**
     * A place's beacon was found near: the place is entered as by location, and its badge awarded.
     */
    @Override
    public void beaconTriggered(String beaconID) {
        for (PageBundle place : LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class)) {
            // Called on beaconID because a place without a beacon has a null beacon ID. Only the
            // first matching place is entered.
            if (beaconID.equals(place.getBeaconId())) {
                placeEntered(place);
                // Awarded on every trigger, even when placeEntered returned early for a visit
                // already made today. Neither the location_alerts switch nor active_trail_only is
                // read on this path.
                new CheckInManager(this).awardUserBadgeForPlace(place);
                return;
            }
        }
    }

    private void placeEntered(PageBundle place) {
        // Read before the trail check-in, which may record today's visit itself.
        CheckInManager checkInManager = new CheckInManager(this);
        boolean visitedToday = checkInManager.visitedToday(place);

        // The trail keeps its own record of check-ins, so a place already checked in is not
        // counted twice.
        new TrailCompletionManager(this).handleAutoCheckIn(this, place);

        if (visitedToday) {
            return;
        }
        // Recorded before alerting, so further updates at the same place that day return above and
        // do not alert again.
        checkInManager.checkInToday(place);

        Log.d(TAG, "Entered place " + place.getBundleId());

        Intent intent = new Intent(PLACE_FOUND);
        intent.putExtra(PLACE_NAME, place.getTitle());
        intent.putExtra(PLACE_ID, place.getBundleId());
        // Only a resumed screen listens; with none showing the user gets a notification.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            NotificationHelper.INSTANCE.showPlaceVisitedNotification(this, place);
        }
    }
}

/*
 * Base screen that ties the location helper, the background location service, beacon scanning and
 * a remembered "closest place" into the activity lifecycle. onCreate builds the helper and
 * restores the saved beacon place; onResume connects the helper, starts the service when needed,
 * registers local broadcast receivers and starts a 10 second timeout loop; onPause undoes most of
 * this and decides whether the service keeps running. Beacon sightings go from BeaconFinder into
 * onBeaconFound, which updates mClosestBeaconPlace and its timestamp and persists them through
 * closestBeaconPlaceUpdated. getClosestPlace then combines that beacon place with a nearest-by-GPS
 * search, according to theme flags.
 */
package uk.co.lanbetro.core.activities.base;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.LocationCountdownNotifier;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.notifications.LanbeTroMessagingService;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.treasurehunt.BeaconFinder;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;
import uk.co.lanbetro.core.utils.MenuTintUtils;

/**
 * Anonymous classes are kept instead of lambdas, and the warning suggesting conversion is
 * silenced.
 */
@SuppressWarnings("Convert2Lambda")
public class BaseActivity extends AppCompatActivity implements LocationHelper.LocationHelperDelegate {

    /**
     * Action sent locally after every permission result, so other listeners can re-check their
     * permission state.
     */
    public static final String BROADCAST_PERMISSION_CHANGED = "BROADCAST_PERMISSION_CHANGED";
    public static final String TAG = BaseActivity.class.getName();

    /**
     * Non-null only while a scan is running; it is replaced on each start and cleared on stop.
     */
    private BeaconFinder mBeaconFinder;

    /**
     * Created in onCreate; onResume, onPause and onStop call connect, pause and disconnect on it.
     */
    public LocationHelper mLocationHelper;
    /**
     * Written by locationUpdated; getLastLocation reads the helper instead of this field.
     */
    protected Location mLastLocation;

    /**
     * Preferences file holding the closest beacon place id and the time in milliseconds it was
     * saved.
     */
    public static String PREFS_BEACON = "beacons";
    public static String PREF_CLOSEST_BEACON_PLACE_ID = "PREF_CLOSEST_BEACON_PLACE_ID";
    public static String PREF_CLOSEST_BEACON_LAST_UPDATED = "PREF_CLOSEST_BEACON_LAST_UPDATED";

    /**
     * Place matched to the latest beacon sighting; null when none has been seen or the last one
     * has timed out.
     */
    private PageBundle mClosestBeaconPlace;
    /**
     * System.currentTimeMillis() value of the last sighting that matched a place;
     * shouldTimeoutBeaconPlace measures age from it.
     */
    private long mClosestBeaconPlaceLastUpdated;

    private Handler mBeaconTimeoutHandler = new Handler();
    /**
     * Repeats every 10 seconds while resumed. When the place has expired, it clears it, erases the
     * saved keys and then tells onBeaconFound there is no beacon, so overriding subclasses also
     * see the loss.
     */
    private Runnable mBeaconTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (shouldTimeoutBeaconPlace()) {
                mClosestBeaconPlace = null;
                closestBeaconPlaceUpdated(null);
                onBeaconFound(null, false);
            }
            // Reposting from inside run keeps the loop going; only removeCallbacks in onPause
            // stops it.
            mBeaconTimeoutHandler.postDelayed(mBeaconTimeoutRunnable, 10000);
        }
    };

    // registered while resumed, restarts beacon search once the beacon configuration is ready
    private BroadcastReceiver beaconsReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startBeaconFinder();
        }
    };

    /**
     * An override returning false makes onResume skip connecting the location helper.
     */
    public boolean isLocationManagerEnabled() {
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is both context and delegate, so the helper's callbacks arrive in the
        // delegate methods implemented below.
        mLocationHelper = new LocationHelper(this, this);
        // Restoring here, before the first resume, lets getClosestPlace use a recent beacon place
        // straight away.
        restoreSavedBeaconState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reapplied on every resume so the status bar colour always follows the current theme.
        configureStatusBar();

        if (isLocationManagerEnabled()) {
            mLocationHelper.connect();
        }

        // The service is needed by either location alerts or beacons; the running check avoids
        // starting it again.
        if ((Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) && !isLocationServiceRunning()) {
            startService(new Intent(this, LocationService.class));
        }

        // These receivers are paired with the unregister calls in onPause, so their dialogs only
        // appear while this screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(placeFoundReceiver, new IntentFilter("PLACE_FOUND"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(LanbeTroMessagingService.NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(beaconsReadyReceiver, new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_BEACONS_READY()));

        // The first timeout check runs 10 seconds after resuming.
        mBeaconTimeoutHandler.postDelayed(mBeaconTimeoutRunnable, 10000);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeFoundReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconsReadyReceiver);

        // The countdown is set up from the last known location before location updates are paused.
        new LocationCountdownNotifier(this, getLastLocation()).setupCountdown();
        // Beacon scanning runs only while resumed.
        stopBeaconFinder();

        // 1. close Location service if alerting turned off
        // 2. close Location service if there is no closest place
        // 3. close Location service if alerts are limited to the active trail and there is no incomplete active trail
        // 4. close Location service if user not within 50km of closest place
        boolean keepServiceOn = true;

        // The checks below are ordered, and the first one that fails decides; the service stays on
        // only if all of them pass.
        PageBundle closestPlace = getClosestPlace();

        if (!mLocationHelper.isAlertAtPlacesOn()) {
            Log.d(TAG, "Disabling location as alerting turned off");
            keepServiceOn = false;
        } else if (closestPlace == null) {
            Log.d(TAG, "Disabling location as no places nearby");
            keepServiceOn = false;
        } else if (Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only") && !trailIsActiveAndNotComplete()) {
            Log.d(TAG, "Disabling location as no active trail or active trail is completed");
            keepServiceOn = false;
        } else if (closestPlace.getDistance(getLastLocation()) > 50000) {
            Log.d(TAG, "Disabling location as closest place too far away");
            keepServiceOn = false;
        }

        if (!keepServiceOn) {
            Log.d(TAG, "BaseActivity.onPause");
            stopService(new Intent(this, LocationService.class));
        }

        // The helper is paused here but only disconnected in onStop.
        mLocationHelper.pause();
        mBeaconTimeoutHandler.removeCallbacks(mBeaconTimeoutRunnable);

        super.onPause();
    }

    @Override
    protected void onStop() {
        mLocationHelper.disconnect();
        super.onStop();
    }

    /**
     * Returns false when no trail is active, so active-trail-only alerting then stops the service.
     */
    private boolean trailIsActiveAndNotComplete() {
        TrailCompletionManager manager = new TrailCompletionManager(this);
        String activeTrail = manager.activeTrail();
        if (activeTrail != null) {
            return !manager.isTrailCompleted(activeTrail);
        }

        return false;
    }

    /**
     * Matches LocationService's class name against every running service reported by
     * ActivityManager.
     */
    private boolean isLocationServiceRunning() {
        String serviceClassName = LocationService.class.getName();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tints the toolbar back arrow with the theme colour; it returns quietly when there is no
     * action bar or the drawable is missing.
     */
    protected void tintUpArrow() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        Drawable backArrow;

        try {
            // Context.getDrawable exists only from Lollipop, so older versions use the Resources
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                backArrow = getDrawable(R.drawable.abc_ic_ab_back_material);
            } else {
                backArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            }
        } catch (Resources.NotFoundException ignored) {
            return;
        }

        backArrow.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(backArrow);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The superclass result is kept, so tinting never changes whether the menu is shown.
        boolean superResult = super.onPrepareOptionsMenu(menu);

        MenuTintUtils.tintAllIcons(menu, Theme.getInstance().getColor("general.ui_nav_button_tint_color"));

        return superResult;
    }

    /**
     * Reloads the saved beacon place and its timestamp. An expired place is dropped from memory
     * here, but its saved keys are left as they are.
     */
    public void restoreSavedBeaconState() {
        SharedPreferences prefs = getSharedPreferences(PREFS_BEACON, MODE_PRIVATE);

        if (prefs.contains(PREF_CLOSEST_BEACON_PLACE_ID)) {
            mClosestBeaconPlace = LanbeTroBundleManager.getBundle(this,
                    prefs.getString(PREF_CLOSEST_BEACON_PLACE_ID, "-1"),
                    "PageBundles", "place", PageBundle.class);
            // A missing timestamp reads as 0, which is far in the past, so the place then counts
            // as expired.
            mClosestBeaconPlaceLastUpdated = prefs.getLong(PREF_CLOSEST_BEACON_LAST_UPDATED, 0L);

            if (shouldTimeoutBeaconPlace()) {
                mClosestBeaconPlace = null;
            }
        }
    }

    @Override
    public void onLocationHelperConnected() {
        // Beacon scanning starts once the helper connects, and starts again when the beacons-ready
        // broadcast arrives.
        startBeaconFinder();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The helper handles the result first, and the local broadcast then tells listeners that
        // permissions may have changed.
        mLocationHelper.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PERMISSION_CHANGED));
    }

    /**
     * With the first flag, the beacon place is preferred and GPS is the fallback. With only the
     * second, the beacon place is used alone and may be null. Otherwise GPS decides. The first
     * flag wins if both are set.
     */
    public PageBundle getClosestPlace() {
        if (Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available")) {
            PageBundle bundle = getClosestPlaceFromBeacon();
            return bundle != null ? bundle : getClosestPlaceFromLocation();
        }

        if (Theme.getInstance().getBoolean("menu.closest_place_use_beacons")) {
            return getClosestPlaceFromBeacon();
        }

        return getClosestPlaceFromLocation();
    }

    /**
     * True as soon as one place has no beacon id, meaning it can only be found by location; an
     * empty place list gives false.
     */
    public boolean isGpsPlacesAvailable() {
        ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
        for (PageBundle bundle : places) {
            if (bundle.getBeaconId() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The beacon place held in memory comes first, then the place BeaconManager reports as
     * current; null if neither exists.
     */
    private PageBundle getClosestPlaceFromBeacon() {
        if (getClosestBeaconPlace() != null) {
            return getClosestBeaconPlace();
        }

        String currentPlaceId = BeaconManager.INSTANCE.getCurrentPlaceId();
        if (currentPlaceId != null) {
            return LanbeTroBundleManager.getBundle(this,
                    currentPlaceId,
                    "PageBundles", "place",
                    PageBundle.class);
        }

        return null;
    }

    /**
     * Linear search over all places, skipping pin-only ones.
     */
    private PageBundle getClosestPlaceFromLocation() {
        ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
        Location lastLocation = mLocationHelper.getLastKnownLocation();

        PageBundle currentNearestPlace = null;

        for (PageBundle place : places) {
            if (place.isPinOnly()) {
                continue;
            }

            // The comparison is strict, so ties keep the earlier place: distances 300, 120 and 120
            // pick the second place. The result is null if there are no places or all of them are
            // pin-only.
            if (currentNearestPlace == null || place.getDistance(lastLocation) < currentNearestPlace.getDistance(lastLocation)) {
                currentNearestPlace = place;
            }
        }

        return currentNearestPlace;
    }

    /**
     * setStatusBarColor exists from Lollipop only, and it takes effect only with
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set on the window.
     */
    public void configureStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = Theme.getInstance().getColor("general.ui_nav_background_color");
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Applies the theme's background colour, title colour and title text style to a toolbar
     * supplied by a subclass.
     */
    public void setupToolbar(Toolbar toolbar) {
        Theme theme = Theme.getInstance();

        theme.applyColorToView("general.ui_nav_background_color", toolbar);
        toolbar.setTitleTextColor(theme.getColor("general.ui_nav_font_color"));
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTextAppearance);
    }

    @Override
    public boolean locationUpdated(Location location) {
        mLastLocation = location;
        return true;
    }

    @Override
    public void userDeniedAccessToLocation() {
        AppPreferences appPreferences = new AppPreferences(this);

        if (appPreferences.isLocationDeniedAlertShown()) {
            // to avoid multiple popups, don't show it again
            return;
        }

        // set now as if they press no in popup, don't want to show again

        appPreferences.setLocationDeniedAlertShown(true);

        // The positive button opens this app's page in system settings, where location permission
        // can be granted; the negative button only dismisses the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(Localiser.INSTANCE.stringForIdentifier("location_denied_title"))
            .setMessage(Localiser.INSTANCE.stringForIdentifier("location_denied_message"))
            .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("location_denied_show_settings"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            })
            .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null);

        builder.show();
    }

    /**
     * Handles PLACE_FOUND broadcasts carrying PLACE_NAME and PLACE_ID extras, asking the user
     * whether to open the place.
     */
    private BroadcastReceiver placeFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!handlePlaceFound()) { // subclasses can suppress the popup
                return;
            }

            String title = Theme.getInstance().getString("modules.location_alerts.notification_title");
            // The place name fills the localised "LocationYouAreNear" template.
            String message = String.format(Localiser.INSTANCE.stringForIdentifier("LocationYouAreNear"), intent.getStringExtra("PLACE_NAME"));
            final String placeId = intent.getStringExtra("PLACE_ID");

            new AlertDialog.Builder(BaseActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString("BaseView"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrailCompletionManager trailCompletionManager = new TrailCompletionManager(BaseActivity.this);
                        // Places linked to the active trail open the map at their waypoint; any
                        // other place opens its own page.
                        boolean onTrail = trailCompletionManager.placeIDLinkedToActiveTrail(placeId);
                        if (onTrail) {
                            showMapWithWaypointFromLocationTrigger(placeId);
                        } else {
                            showPlaceFromLocationTrigger(placeId);
                        }
                    }
                })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .show();
        }
    };

    /**
     * Hook for subclasses; returning false skips the place-found dialog entirely.
     */
    public boolean handlePlaceFound() {
        return true;
    }

    /**
     * Shows the BODY of a messaging-service notification; the view button follows its optional URL
     * extra.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(intent.getStringExtra("BODY"))
                    .setPositiveButton(getString("BaseView"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String urlString = intent.getStringExtra("URL");
                            // A message without a link only shows its text.
                            if (urlString != null) {
                                IntentBuilderKt.handleUrl(BaseActivity.this, false, urlString, null, null);

                                // Sent only after the link is opened.
                                AnalyticsEvent event = new AnalyticsEvent("NotificationViewed", urlString, null);
                                AnalyticsManager.INSTANCE.event(event);
                            }
                        }
                    })
                    .setNeutralButton(getString("BaseCancel"), null)
                    .show();
        }
    };

    /**
     * The place id is passed under a literal extra key, which has to match the key the receiving
     * activity reads.
     */
    public void showPlaceFromLocationTrigger(String placeId) {
        Intent intent = new Intent(this, PlaceActivity.class);
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", placeId);

        startActivity(intent);
    }

    /**
     * Opens the map showing only the active trail, focused on the waypoint index of the given
     * place.
     */
    public void showMapWithWaypointFromLocationTrigger(String placeId) {
        TrailCompletionManager trailCompletionManager = new TrailCompletionManager(this);

        Intent intent = new Intent(this, OnlineMapActivity.class);
        intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", trailCompletionManager.activeTrail());
        intent.putExtra("SHOW_ONLY_ROUTE_EXTRA", true);
        intent.putExtra("SHOW_WAYPOINT_EXTRA", trailCompletionManager.indexOfWaypointOfPlaceOnActiveTrail(placeId));
        startActivity(intent);
    }

    /**
     * Asks the helper each time rather than returning mLastLocation.
     */
    public Location getLastLocation() {
        return mLocationHelper.getLastKnownLocation();
    }

    public LocationHelper getLocationHelper() {
        return mLocationHelper;
    }

    /**
     * For each place with a beacon id, adds the first configured beacon whose internal id matches.
     * Places without a matching beacon add nothing, and two places sharing one beacon add it
     * twice.
     */
    public List<Beacon> getBeaconsToFind() {
        List<Beacon> beaconsToFind = new ArrayList<>();
        ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);

        for (PageBundle bundle : places) {
            if (bundle.getBeaconId() != null) {
                for (Beacon beacon : BeaconManager.INSTANCE.getConfiguration().getBeacons()) {
                    if (beacon.getInternalID().equals(bundle.getBeaconId())) {
                        beaconsToFind.add(beacon);
                        break;
                    }
                }
            }
        }

        return beaconsToFind;
    }

    /**
     * Does nothing when the beacons module is disabled in the theme.
     */
    public void startBeaconFinder() {
        if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            startBeaconFinder(getBeaconsToFind());
        }
    }

    public void startBeaconFinder(@Nullable List<Beacon> beaconsToFind) {
        // Any running finder is stopped first, so two scans never overlap; a null or empty list
        // therefore just stops scanning.
        if (mBeaconFinder != null) {
            mBeaconFinder.stop();
            mBeaconFinder = null;
        }

        if (beaconsToFind != null && beaconsToFind.size() > 0) {
            mBeaconFinder = new BeaconFinder(this, beaconsToFind);
            // Kotlin Function2 callback; returning null satisfies its Unit return type from Java.
            mBeaconFinder.start(new Function2<Beacon, Boolean, Unit>() {
                @Override
                public Unit invoke(Beacon foundBeacon, Boolean near) {
                    onBeaconFound(foundBeacon, near);
                    return null;
                }
            });
        }
    }

    public void stopBeaconFinder() {
        if (mBeaconFinder != null) {
            mBeaconFinder.stop();
            mBeaconFinder = null;
        }
    }

    /**
     * Updates the beacon place from a sighting and persists it only when it changes. For example,
     * with A cached and a beacon for B, B is saved. With A cached, a null beacon and A seen ten
     * minutes ago under the one hour default, A stays and nothing is written.
     */
    public void onBeaconFound(@Nullable Beacon beacon, boolean showNotification) {
        PageBundle cachedBeaconPlace = mClosestBeaconPlace;

        boolean closestPlaceFound = false;

        if (beacon != null) {
            ArrayList<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
            for (PageBundle bundle : places) {
                if (bundle.getBeaconId() != null && bundle.getBeaconId().equals(beacon.getInternalID())) {
                    mClosestBeaconPlace = bundle;
                    // Only the in-memory time is refreshed on repeat sightings; the saved
                    // timestamp changes only when the place itself changes.
                    mClosestBeaconPlaceLastUpdated = System.currentTimeMillis();
                    closestPlaceFound = true;

                    break;
                }
            }
        }

        // Without a new match, a place that is still fresh is kept, so short gaps in sightings do
        // not clear it.
        if (!closestPlaceFound && (mClosestBeaconPlace == null || shouldTimeoutBeaconPlace())) {
            mClosestBeaconPlace = null;
        }

        // A new place, or a change of place id, is saved; losing the place erases the saved keys;
        // an unchanged place writes nothing.
        if ((cachedBeaconPlace == null && mClosestBeaconPlace != null) ||
                (cachedBeaconPlace != null && mClosestBeaconPlace != null && !cachedBeaconPlace.getBundleId().equals(mClosestBeaconPlace.getBundleId()))) {
            closestBeaconPlaceUpdated(mClosestBeaconPlace);
        } else if (cachedBeaconPlace != null && mClosestBeaconPlace == null) {
            closestBeaconPlaceUpdated(null);
        }
    }

    /**
     * A missing place never expires. The default timeout is 3,600,000 ms, one hour. A theme value
     * is in seconds, so 300 becomes 300,000 ms and a place last seen more than five minutes ago
     * expires.
     */
    private boolean shouldTimeoutBeaconPlace() {
        if (mClosestBeaconPlace == null) {
            return false;
        }

        int beaconPlaceTimeout = 3600000;

        if (Theme.getInstance().has("modules.beacons.place_timeout")) {
            beaconPlaceTimeout = (Theme.getInstance().getInt("modules.beacons.place_timeout") * 1000);
        }

        return (System.currentTimeMillis() - mClosestBeaconPlaceLastUpdated) > beaconPlaceTimeout;
    }

    /**
     * Null removes both keys; otherwise the place's bundle id and the current time are stored,
     * written asynchronously by apply.
     */
    public void closestBeaconPlaceUpdated(@Nullable PageBundle place) {
        SharedPreferences prefs = getSharedPreferences(PREFS_BEACON, MODE_PRIVATE);

        if (place == null) {
            prefs.edit().remove(PREF_CLOSEST_BEACON_PLACE_ID).remove(PREF_CLOSEST_BEACON_LAST_UPDATED).apply();
        } else {
            prefs.edit()
                    .putString(PREF_CLOSEST_BEACON_PLACE_ID, place.getBundleId())
                    .putLong(PREF_CLOSEST_BEACON_LAST_UPDATED, System.currentTimeMillis())
                    .apply();
        }
    }

    public PageBundle getClosestBeaconPlace() {
        return mClosestBeaconPlace;
    }

    /**
     * String-keyed overload, looked up through Localiser; it sits beside Activity's resource-id
     * getString.
     */
    public String getString(String identifier) {
        return Localiser.INSTANCE.stringForIdentifier(identifier);
    }

}

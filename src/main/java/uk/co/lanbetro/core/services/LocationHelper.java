package uk.co.lanbetro.core.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.app.BaseApplication;

/**
 * Follows the user's location through the framework's LocationManager for a screen: it asks for
 * the location permission, then hands each fix to its delegate and keeps it as the app's last
 * known location (BaseApplication.mLastKnownLocation).
 */
public class LocationHelper implements LocationListener {

    public static final String TAG = "LocationHelper";

    /**
     * handleOnRequestPermissionResult ignores every other request code, so the activity must pass
     * this one through.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 4001;

    // Fixes arrive as the provider makes them, once the user has moved 5 m.
    private static final long MIN_UPDATE_TIME_MS = 0;
    private static final float MIN_UPDATE_DISTANCE_M = 5;

    /**
     * The permission is asked for once per run of the app, so a refusal does not bring the
     * request back on every resume.
     */
    private static boolean sPermissionRequested = false;

    public interface LocationHelperDelegate {
        void onLocationHelperConnected();

        boolean locationUpdated(Location location);

        void userDeniedAccessToLocation();
    }

    private final Context mContext;
    @Nullable
    private final LocationHelperDelegate mDelegate;
    private final LocationManager mLocationManager;
    /**
     * Guards against registering twice and lets stopUpdates skip when nothing was started.
     */
    private boolean mReceivingUpdates = false;
    private Location mLastKnownLocation;

    public LocationHelper(Context context, @Nullable LocationHelperDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts location updates, asking for the permission first when the context is an activity
     * and the permission is missing.
     */
    public void connect() {
        if (hasLocationPermission(mContext)) {
            startUpdates();
            return;
        }

        // A context that is not an activity never asks; it gets updates only once the permission
        // is held.
        if (mContext instanceof Activity && !sPermissionRequested) {
            sPermissionRequested = true;
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Stops location updates until the next connect().
     */
    public void pause() {
        stopUpdates();
    }

    /**
     * The same as pause(); a later connect() starts updates again.
     */
    public void disconnect() {
        stopUpdates();
    }

    /**
     * The latest fix this helper received, or else the app's last known location; null when
     * there is none.
     */
    public Location getLastKnownLocation() {
        if (mLastKnownLocation != null) {
            return mLastKnownLocation;
        }
        return BaseApplication.getLastLoc();
    }

    public void handleOnRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }

        boolean granted = false;
        // Either fine or coarse is enough. An empty result, as when the request is cancelled,
        // counts as denied.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        }

        if (granted) {
            startUpdates();
        } else if (mDelegate != null) {
            mDelegate.userDeniedAccessToLocation();
        }
    }

    /**
     * The user's "alert at places" setting, on unless turned off in settings.
     */
    public boolean isAlertAtPlacesOn() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(mContext.getString(R.string.pref_check_alert_at_places), true);
    }

    static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests fixes from the GPS and network providers on the main looper, and passes on the
     * newest location they already hold.
     */
    @SuppressWarnings("MissingPermission")
    private void startUpdates() {
        // A second connect() neither registers again nor calls the delegate again.
        if (mReceivingUpdates || mLocationManager == null) {
            return;
        }

        Location newest = null;
        List<String> providers = mLocationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device lacks are skipped.
            if (!providers.contains(provider)) {
                continue;
            }
            try {
                mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, this, Looper.getMainLooper());
                Location location = mLocationManager.getLastKnownLocation(provider);
                // The freshest cached fix of the two providers wins, by fix time.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for location provider " + provider);
            }
        }
        // Set even when no provider could be registered, so connect() does nothing more until
        // pause() or disconnect().
        mReceivingUpdates = true;

        if (mDelegate != null) {
            mDelegate.onLocationHelperConnected();
        }

        if (newest != null) {
            // The cached fix is passed on as a new one, so the delegate gets a location at once,
            // though it may be old.
            onLocationChanged(newest);
        }
    }

    private void stopUpdates() {
        if (!mReceivingUpdates) {
            return;
        }
        mLocationManager.removeUpdates(this);
        mReceivingUpdates = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastKnownLocation = location;
        // Every fix replaces the app-wide location, whichever helper received it.
        BaseApplication.mLastKnownLocation = location;

        if (mDelegate != null) {
            // The delegate's return value is not used.
            mDelegate.locationUpdated(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

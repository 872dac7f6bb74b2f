/*
 * Runs app-wide startup when the process launches: logging, analytics, web view debugging on
 * debuggable builds, the upload namespace, language, and the theme from the app.json asset. It
 * then starts optional beacon scanning and a messaging topic subscription. It also holds a static
 * last-known location and a flag recording whether the update check has run.
 */
package uk.co.lanbetro.core.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.thefinestartist.Base;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;

import trikita.log.Log;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.logging.LogConfigurator;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.analytics.FirebaseService;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.theme.Theme;

public class BaseApplication extends Application {

    /**
     * An instance field that starts false each time the application object is created.
     */
    private boolean mIsUpdateCheckRun = false;
    public static Location mLastKnownLocation;

    @Override
    public void onCreate() {
        super.onCreate();

        LogConfigurator.INSTANCE.setup(this);
        AnalyticsManager.INSTANCE.addService(new FirebaseService(this));

        Base.initialize(this);

        // setWebContentsDebuggingEnabled exists from KitKat on, and the debuggable flag limits web
        // view inspection to debug builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        UploadService.NAMESPACE = "uk.co.lanbetro.coleford";

        Localiser.INSTANCE.setupCurrentLanguageFromSystem(this);
        try {
            Theme.getInstance().configureFromFileInAssets(this, "app.json");
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Depends on the theme loaded just above; if app.json failed to parse, the stack trace is
        // printed and startup still reaches this check.
        if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            BeaconManager.INSTANCE.setup(getApplicationContext());
            BeaconManager.INSTANCE.updateAndStart();
        }

        try {
            // An IllegalStateException here is logged as a warning, so startup still completes
            // when messaging isn't set up.
            FirebaseMessaging.getInstance().subscribeToTopic("main_channel");
        } catch (IllegalStateException ise) {
            Log.w("This app not enabled for Firebase messaging");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
        // secondary dex files loadable for everything done in onCreate.
        MultiDex.install(this);

    }

    public static Location getLastLoc() {
        if (mLastKnownLocation == null) {
            return null;
        }
        return mLastKnownLocation;
    }

    public boolean isUpdateCheckRun() {
        return mIsUpdateCheckRun;
    }

    public void setUpdateCheckRun(boolean updateCheckRun) {
        mIsUpdateCheckRun = updateCheckRun;
    }

}

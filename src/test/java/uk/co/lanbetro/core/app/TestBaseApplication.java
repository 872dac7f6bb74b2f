package uk.co.lanbetro.core.app;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterDatabase;
import uk.co.lanbetro.core.storage.StorageManager;

/**
 * The app as each test starts it (robolectric.properties): on a device every start is a new
 * process, so the static state that an earlier test left in this JVM is cleared first.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        // Each static is cleared before super.onCreate, so the app builds its state afresh instead
        // of reusing an earlier test's.
        ReflectionHelpers.setStaticField(StorageManager.class, "dir", null);
        ReflectionHelpers.setStaticField(MagnusUpdaterDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // FileProvider keeps the folders of the first app that shared a file.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        LanbeTroBundleManager.clearCache();
        // Called last, so the parent starts from the cleared statics.
        super.onCreate();
    }
}

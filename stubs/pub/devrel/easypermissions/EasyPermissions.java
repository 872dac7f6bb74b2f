// Stand-in for EasyPermissions (pub.devrel.easypermissions), written for this project's callers.
// The served 3.0.0 is built on AndroidX (appcompat 1.1.0, core 1.3.0, fragment 1.2.5), which
// cannot sit beside support library 27, so this hands on to the support library's ContextCompat
// and ActivityCompat.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class EasyPermissions {
    private EasyPermissions() {
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks Android for the permissions; the answer arrives in the activity's
     * onRequestPermissionsResult with requestCode. The stand-in shows no rationale dialog of its
     * own, so rationale is not used.
     */
    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        // Asks even when all are granted; EasyPermissions reports those as granted without asking.
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }
}

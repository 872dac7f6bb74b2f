// Stand-in for AltBeacon's BootstrapNotifier (org.altbeacon.beacon.startup), written for this
// project's callers: told when the monitored region is entered or left.
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.Region;

public interface BootstrapNotifier {
    Context getApplicationContext();

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}

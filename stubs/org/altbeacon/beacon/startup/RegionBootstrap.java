// Stand-in for AltBeacon's RegionBootstrap (org.altbeacon.beacon.startup), written for this
// project's callers: monitors one region for a notifier until disabled. Entries and exits come
// from BeaconManager's stand-in radio methods.
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {
    private final BootstrapNotifier notifier;
    private final Region region;

    public RegionBootstrap(BootstrapNotifier notifier, Region region) {
        this.notifier = notifier;
        this.region = region;
        BeaconManager.getInstanceForApplication(notifier.getApplicationContext()).startMonitoring(this);
    }

    public void disable() {
        BeaconManager.getInstanceForApplication(notifier.getApplicationContext()).stopMonitoring(this);
    }

    public BootstrapNotifier getNotifier() {
        return notifier;
    }

    public Region getRegion() {
        return region;
    }
}

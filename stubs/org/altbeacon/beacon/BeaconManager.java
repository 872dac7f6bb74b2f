// Stand-in for AltBeacon's BeaconManager (org.altbeacon.beacon), written for this project's
// callers. There is no Bluetooth radio here: the manager keeps its settings, the region bootstraps
// (its consumers), the ranged regions and the range notifiers, and a test plays the radio's part
// through enterRegions, exitRegions and rangeBeacons.
package org.altbeacon.beacon;

import android.app.Notification;
import android.content.Context;

import org.altbeacon.beacon.startup.RegionBootstrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconManager {
    private static BeaconManager instance;

    private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<RangeNotifier>();
    private final List<RegionBootstrap> bootstraps = new ArrayList<RegionBootstrap>();
    private final List<Region> rangedRegions = new ArrayList<Region>();

    /**
     * These start at 0 here; AltBeacon starts with a 1100 ms foreground scan, 10000 ms background
     * scan and 300000 ms between background scans.
     */
    private long foregroundScanPeriod;
    private long foregroundBetweenScanPeriod;
    private long backgroundScanPeriod;
    private long backgroundBetweenScanPeriod;
    private boolean regionStatePersistenceEnabled = true;
    private Notification foregroundServiceNotification;
    private int foregroundServiceNotificationId;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public synchronized boolean isAnyConsumerBound() {
        return !bootstraps.isEmpty();
    }

    public long getForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public void setForegroundScanPeriod(long period) {
        foregroundScanPeriod = period;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long period) {
        foregroundBetweenScanPeriod = period;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public void setBackgroundScanPeriod(long period) {
        backgroundScanPeriod = period;
    }

    public long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    public void setBackgroundBetweenScanPeriod(long period) {
        backgroundBetweenScanPeriod = period;
    }

    /**
     * The flag is kept but never read; AltBeacon persists region state across restarts when it is
     * on.
     */
    public void setRegionStatePersistenceEnabled(boolean enabled) {
        regionStatePersistenceEnabled = enabled;
    }

    /**
     * Starts empty here; AltBeacon's list already holds its AltBeacon layout parser.
     */
    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * Scanning would run in a foreground service showing this notification; here it is only kept.
     */
    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
        // Accepted at any time here; AltBeacon throws IllegalStateException once a consumer is
        // bound.
        foregroundServiceNotification = notification;
        foregroundServiceNotificationId = notificationId;
    }

    public synchronized void addRangeNotifier(RangeNotifier notifier) {
        if (!rangeNotifiers.contains(notifier)) {
            rangeNotifiers.add(notifier);
        }
    }

    public synchronized void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public synchronized void startRangingBeaconsInRegion(Region region) {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) {
        rangedRegions.remove(region);
    }

    /**
     * Stand-in only: called by RegionBootstrap when it starts monitoring its region.
     */
    public synchronized void startMonitoring(RegionBootstrap bootstrap) {
        bootstraps.add(bootstrap);
    }

    /**
     * Stand-in only: called by RegionBootstrap when it is disabled.
     */
    public synchronized void stopMonitoring(RegionBootstrap bootstrap) {
        bootstraps.remove(bootstrap);
    }

    /**
     * Stand-in only, the radio's part: the beacons come into range. Each bootstrap whose region
     * one of them belongs to is told that its region was entered.
     */
    public void enterRegions(Collection<Beacon> beacons) {
        for (RegionBootstrap bootstrap : snapshotOfBootstraps()) {
            if (!beaconsIn(bootstrap.getRegion(), beacons).isEmpty()) {
                bootstrap.getNotifier().didEnterRegion(bootstrap.getRegion());
            }
        }
    }

    /**
     * Stand-in only, the radio's part: the beacons go out of range. Each bootstrap whose region
     * one of them belongs to is told that its region was left.
     */
    public void exitRegions(Collection<Beacon> beacons) {
        for (RegionBootstrap bootstrap : snapshotOfBootstraps()) {
            if (!beaconsIn(bootstrap.getRegion(), beacons).isEmpty()) {
                bootstrap.getNotifier().didExitRegion(bootstrap.getRegion());
            }
        }
    }

    /**
     * Stand-in only, the radio's part: one ranging scan that sees these beacons. Each range
     * notifier hears, for every ranged region, the beacons that belong to it (possibly none).
     */
    public void rangeBeacons(Collection<Beacon> beacons) {
        List<Region> regions;
        List<RangeNotifier> notifiers;
        synchronized (this) {
            regions = new ArrayList<Region>(rangedRegions);
            notifiers = new ArrayList<RangeNotifier>(rangeNotifiers);
        }
        for (Region region : regions) {
            List<Beacon> inRegion = beaconsIn(region, beacons);
            for (RangeNotifier notifier : notifiers) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }

    private synchronized List<RegionBootstrap> snapshotOfBootstraps() {
        return new ArrayList<RegionBootstrap>(bootstraps);
    }

    private static List<Beacon> beaconsIn(Region region, Collection<Beacon> beacons) {
        List<Beacon> inRegion = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            if (region.matchesBeacon(beacon)) {
                inRegion.add(beacon);
            }
        }
        return inRegion;
    }
}

// Stand-in for Estimote coresdk's BeaconManager (com.estimote.coresdk.service), written for this
// project's callers. There is no Bluetooth radio here: the manager keeps the regions it is asked to
// monitor and range, and a test plays the radio's part through the static enterRegions,
// exitRegions and rangeBeacons, which call the listeners of every connected manager.
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface BeaconMonitoringListener {
        void onEnteredRegion(BeaconRegion region, List<Beacon> beacons);

        void onExitedRegion(BeaconRegion region);
    }

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    private static final List<BeaconManager> connectedManagers = new ArrayList<BeaconManager>();

    private final List<BeaconRegion> monitoredRegions = new ArrayList<BeaconRegion>();
    private final List<BeaconRegion> rangedRegions = new ArrayList<BeaconRegion>();
    private BeaconMonitoringListener monitoringListener;
    private BeaconRangingListener rangingListener;
    private boolean connected;

    /**
     * The context is ignored here; the real BeaconManager uses it to bind to its beacon service.
     */
    public BeaconManager(Context context) {
    }

    public void setMonitoringListener(BeaconMonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    /**
     * Connects to the (stand-in) beacon service; the callback follows on the main thread, as it
     * would once a real service is bound.
     */
    public void connect(final ServiceReadyCallback callback) {
        connected = true;
        synchronized (connectedManagers) {
            if (!connectedManagers.contains(this)) {
                connectedManagers.add(this);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    callback.onServiceReady();
                }
            }
        });
    }

    /**
     * Ends the connection, which also ends all monitoring and ranging.
     */
    public void disconnect() {
        connected = false;
        synchronized (connectedManagers) {
            connectedManagers.remove(this);
        }
        monitoredRegions.clear();
        rangedRegions.clear();
    }

    public void startMonitoring(BeaconRegion region) {
        if (!monitoredRegions.contains(region)) {
            monitoredRegions.add(region);
        }
    }

    public void stopMonitoring(String regionIdentifier) {
        for (Iterator<BeaconRegion> it = monitoredRegions.iterator(); it.hasNext(); ) {
            BeaconRegion region = it.next();
            if (regionIdentifier == null ? region.getIdentifier() == null : regionIdentifier.equals(region.getIdentifier())) {
                it.remove();
            }
        }
    }

    public void startRanging(BeaconRegion region) {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
    }

    public void stopRanging(BeaconRegion region) {
        rangedRegions.remove(region);
    }

    /**
     * Stand-in only, the radio's part: the beacons come into range. Every monitored region that
     * one of them belongs to reports an entry with its own beacons.
     */
    public static void enterRegions(List<Beacon> beacons) {
        for (BeaconManager manager : snapshotOfConnectedManagers()) {
            if (manager.monitoringListener == null) {
                continue;
            }
            for (BeaconRegion region : new ArrayList<BeaconRegion>(manager.monitoredRegions)) {
                List<Beacon> inRegion = beaconsIn(region, beacons);
                if (!inRegion.isEmpty()) {
                    manager.monitoringListener.onEnteredRegion(region, inRegion);
                }
            }
        }
    }

    /**
     * Stand-in only, the radio's part: the beacons go out of range. Every monitored region that
     * one of them belongs to reports an exit.
     */
    public static void exitRegions(List<Beacon> beacons) {
        for (BeaconManager manager : snapshotOfConnectedManagers()) {
            if (manager.monitoringListener == null) {
                continue;
            }
            for (BeaconRegion region : new ArrayList<BeaconRegion>(manager.monitoredRegions)) {
                if (!beaconsIn(region, beacons).isEmpty()) {
                    manager.monitoringListener.onExitedRegion(region);
                }
            }
        }
    }

    /**
     * Stand-in only, the radio's part: one ranging scan that sees these beacons. Every ranged
     * region reports the beacons that belong to it, possibly none.
     */
    public static void rangeBeacons(List<Beacon> beacons) {
        for (BeaconManager manager : snapshotOfConnectedManagers()) {
            if (manager.rangingListener == null) {
                continue;
            }
            for (BeaconRegion region : new ArrayList<BeaconRegion>(manager.rangedRegions)) {
                manager.rangingListener.onBeaconsDiscovered(region, beaconsIn(region, beacons));
            }
        }
    }

    private static List<BeaconManager> snapshotOfConnectedManagers() {
        synchronized (connectedManagers) {
            return new ArrayList<BeaconManager>(connectedManagers);
        }
    }

    private static List<Beacon> beaconsIn(BeaconRegion region, List<Beacon> beacons) {
        List<Beacon> inRegion = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            if (region.matches(beacon)) {
                inRegion.add(beacon);
            }
        }
        return inRegion;
    }
}

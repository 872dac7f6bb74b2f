// Stand-in for Estimote coresdk's Beacon (com.estimote.coresdk.recognition.packets), written for
// this project's callers: one iBeacon seen by a scan, with the signal readings that its proximity
// is worked out from.
package com.estimote.coresdk.recognition.packets;

import java.util.UUID;

public class Beacon {
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    /**
     * measuredPower is the beacon's calibrated signal strength at 1 m and rssi the strength
     * received, both in dBm.
     */
    public Beacon(UUID proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }
}

// Stand-in for Estimote coresdk's RegionUtils (com.estimote.coresdk.observation.region), written
// for this project's callers: turns a beacon's signal readings into a proximity.
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;

public final class RegionUtils {
    private RegionUtils() {
    }

    /**
     * Estimates the distance in metres with the log-distance path loss model (path loss exponent
     * 2): the received strength falls 20 dB for every tenfold distance from the 1 m calibration.
     * Below 0.5 m is IMMEDIATE, up to 3 m NEAR, beyond that FAR; a reading of 0 (no signal) or a
     * missing calibration is UNKNOWN.
     */
    public static Proximity computeProximity(Beacon beacon) {
        if (beacon.getRssi() == 0 || beacon.getMeasuredPower() == 0) {
            return Proximity.UNKNOWN;
        }
        double distance = Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
        if (distance < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (distance <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}

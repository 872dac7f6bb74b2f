// Stand-in for AltBeacon's Beacon (org.altbeacon.beacon), written for this project's callers: one
// beacon seen by a scan, with its three identifiers and the estimated distance in metres.
package org.altbeacon.beacon;

public class Beacon {
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;
    private final double distance;

    /**
     * Stand-in only: there is no radio to build beacons from, so a test builds them directly.
     */
    public Beacon(Identifier id1, Identifier id2, Identifier id3, double distance) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.distance = distance;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public double getDistance() {
        return distance;
    }
}

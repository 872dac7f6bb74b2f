// Stand-in for AltBeacon's BeaconParser (org.altbeacon.beacon), written for this project's
// callers. With no radio there are no advertisements to decode, so the layout is only kept.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        // Any layout is kept here; AltBeacon throws BeaconLayoutException for a malformed one.
        layout = beaconLayout;
        return this;
    }
}

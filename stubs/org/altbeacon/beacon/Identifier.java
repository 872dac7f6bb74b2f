// Stand-in for AltBeacon's Identifier (org.altbeacon.beacon), written for this project's callers:
// one part of a beacon's identity, either a UUID (id1 of an iBeacon) or a number (major, minor).
package org.altbeacon.beacon;

import java.util.UUID;

public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    /**
     * Accepts a UUID ("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0") or a decimal number ("12").
     */
    public static Identifier parse(String stringValue) {
        String trimmed = stringValue.trim();
        if (trimmed.contains("-")) {
            return new Identifier(UUID.fromString(trimmed).toString());
        }
        // Hex such as "0x1a" fails here with NumberFormatException; AltBeacon accepts it.
        return new Identifier(String.valueOf(Integer.parseInt(trimmed)));
    }

    /**
     * Stand-in only: a numeric identifier such as a major or minor, for building beacons in tests.
     */
    public static Identifier fromInt(int intValue) {
        return new Identifier(String.valueOf(intValue));
    }

    public UUID toUuid() {
        return UUID.fromString(value);
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}

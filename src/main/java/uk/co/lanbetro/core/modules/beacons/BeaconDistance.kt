/*
 * Beacon proximity bands, each with an integer raw value.
 */
package uk.co.lanbetro.core.modules.beacons

enum class BeaconDistance(val raw: Int) {

    IMMEDIATE(0),
    NEAR(1),
    FAR(2),
    UNKNOWN(3)
}

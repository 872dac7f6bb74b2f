/*
 * Proximity levels that a notification targets or that a reading reports.
 */
package uk.co.lanbetro.core.modules.beacons

enum class BeaconNotificationDistance {
    ENTER, EXIT, IMMEDIATE, NEAR, FAR
}

/*
 * Describes a beacon by its proximity UUID, with optional major and minor values.
 */
package uk.co.lanbetro.core.modules.beacons

class Beacon(val internalID: String, val proximityUUID: String) {
    var major: Int? = null
    var minor: Int? = null
    var monitor: Boolean = false

    fun hasMajor(): Boolean {
        return major != null
    }

    fun hasMinor(): Boolean {
        return minor != null
    }

    /**
     * UUIDs compare ignoring case, and an unset major or minor matches any value, so major 5 with
     * no minor matches (uuid, 5, 9) but not (uuid, 4, 9).
     */
    fun isMatch(otherProximityUUID: String, otherMajor: Int, otherMinor: Int): Boolean {
        if (otherProximityUUID.toLowerCase() == this.proximityUUID.toLowerCase()) {
            if (hasMajor()) {
                if (this.major != otherMajor) {
                    return false
                }
            }
            if (hasMinor()) {
                if (this.minor != otherMinor) {
                    return false
                }
            }
            return true
        }
        return false
    }
}

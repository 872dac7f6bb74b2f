/*
 * Holds one beacon pattern, a proximity UUID with optional major, minor and distance, and tests a
 * sighted beacon against it, where a null major or minor matches any value.
 */
package uk.co.lanbetro.core.modules.beacons

class NBeacon(
        val internalID: String,
        val proximityUUID: String,
        val major: Int? = null,
        val minor: Int? = null,
        val distance: BeaconDistance? = null) {

    var monitor = false

    fun hasMajor(): Boolean {
        return this.major != null
    }

    fun hasMinor(): Boolean {
        return this.minor != null
    }

    fun isMatch(otherProximityUUID: String, otherMajor: Int, otherMinor: Int): Boolean {
        // UUIDs compare case-insensitively.
        if (otherProximityUUID.toLowerCase() != this.proximityUUID.toLowerCase()) {
            return false
        }

        if (this.hasMajor() && !(this.major == otherMajor)) {
            return false
        }

        if (this.hasMinor() && !(this.minor == otherMinor)) {
            return false
        }

        return true
    }
}

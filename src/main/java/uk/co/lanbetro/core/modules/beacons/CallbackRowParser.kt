/*
 * Turns one database row map into a BeaconCallback for Anko row-parsing queries.
 */
package uk.co.lanbetro.core.modules.beacons

import org.jetbrains.anko.db.MapRowParser

class CallbackRowParser : MapRowParser<BeaconCallback> {
    override fun parseRow(columns: Map<String, Any?>): BeaconCallback {
        val name = columns["name"] as? String ?: ""
        // SQLite integers arrive as Long, and a missing or non-Long value gives null here.
        val major = (columns["major"] as? Long)?.toInt()
        val minor = (columns["minor"] as? Long)?.toInt()
        val minExecutionInterval = (columns["minExecutionInterval"] as? Long)?.toInt()
        val minBeaconExecutionInterval = (columns["minBeaconExecutionInterval"] as? Long)?.toInt()
        // Flags are stored as integers, where only 1 means true and a missing value counts as
        // false.
        val isOneTimeOnly = ((columns["isOneTimeOnly"] as? Long)?.toInt() ?: 0) == 1
        val maxDistance = (columns["maxDistance"] as Long).toInt()
        val isActive = ((columns["isActive"] as? Long)?.toInt() ?: 0) == 1

        return BeaconCallback(name, major, minor, minExecutionInterval, minBeaconExecutionInterval, isOneTimeOnly, maxDistance, isActive)
    }
}

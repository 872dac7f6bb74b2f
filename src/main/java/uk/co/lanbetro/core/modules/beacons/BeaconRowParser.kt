package uk.co.lanbetro.core.modules.beacons

import org.jetbrains.anko.db.MapRowParser

class BeaconRowParser : MapRowParser<NBeacon> {
    override fun parseRow(columns: Map<String, Any?>): NBeacon {
        // Missing or non-string names become empty strings; major and minor stay null when absent.
        // INTEGER columns arrive as Long.
        return NBeacon(columns["internalName"] as? String ?: "",
                columns["uuidString"] as? String ?: "",
                (columns["major"] as? Long)?.toInt(),
                (columns["minor"] as? Long)?.toInt())
    }
}

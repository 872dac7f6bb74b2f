/*
 * Builds a CallbackExecution from one database row for Anko queries.
 */
package uk.co.lanbetro.core.modules.beacons

import org.jetbrains.anko.db.MapRowParser
import java.util.Date

class ExecutionRowParser : MapRowParser<CallbackExecution> {
    override fun parseRow(columns: Map<String, Any?>): CallbackExecution {
        val callbackName = columns["name"] as String
        val beaconInternalName = columns["internalName"] as String
        // The date column holds milliseconds since the epoch, the value Date(Long) expects.
        val dateLong = columns["date"] as Long
        val date = Date(dateLong)
        return CallbackExecution(callbackName, beaconInternalName, date)
    }
}

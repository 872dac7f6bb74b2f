/*
 * Stores registered iBeacons, callback trigger rules and a log of callback executions in a SQLite
 * database through Anko, and decides which callbacks may fire when a beacon is sighted.
 * registerBeacon and updateCallback are upserts keyed by internal name and callback name.
 * addExecution keeps one row per callback and beacon pair holding the latest time.
 * matchingCallbacks finds the sighted beacon, filters callbacks by active flag, major, minor and
 * distance, then checks their execution history against the one-time and interval rules. Each
 * method opens its own use block, so a lookup and the write that follows it run as separate
 * database accesses.
 */
package uk.co.lanbetro.core.modules.beacons

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import trikita.log.Log
import java.util.Date

/**
 * Opens version 1 of the "beacons" database. The companion constants are column names shared
 * across tables: attrName is the callback name in both the callback and execution tables, and
 * attrInternalName is the beacon key in both the beacon and execution tables.
 */
class NBeaconDatabase(context: Context) : ManagedSQLiteOpenHelper(context, "beacons", null, 1) {
    companion object {
        const val attrId = "id"
        const val attrInternalName = "internalName"
        const val attrUuidString = "uuidString"
        const val attrMajor = "major"
        const val attrMinor = "minor"

        const val attrName = "name"
        const val attrMinExecutionInterval = "minExecutionInterval"
        const val attrMinBeaconExecutionInterval = "minBeaconExecutionInterval"
        const val attrIsOneTimeOnly = "isOneTimeOnly"
        const val attrMaxDistance = "maxDistance"
        const val attrIsActive = "isActive"

        const val attrDate = "date"
    }

    private val beaconTable = "beacon"
    private val callbackTable = "callback"
    private val executionTable = "execution"

    override fun onCreate(db: SQLiteDatabase?) {
        // The true argument makes each create conditional on the table not existing. Major and
        // minor are nullable INTEGER columns, which the beacon lookup treats as wildcards.
        db?.createTable(beaconTable, true,
                attrId to INTEGER + PRIMARY_KEY + UNIQUE,
                attrInternalName to TEXT + UNIQUE,
                attrUuidString to TEXT,
                attrMajor to INTEGER,
                attrMinor to INTEGER)

        db?.createTable(callbackTable, true,
                attrId to INTEGER + PRIMARY_KEY + UNIQUE,
                attrName to TEXT + UNIQUE,
                attrMajor to INTEGER,
                attrMinor to INTEGER,
                attrMinExecutionInterval to INTEGER,
                attrMinBeaconExecutionInterval to INTEGER,
                attrIsOneTimeOnly to INTEGER,
                attrMaxDistance to INTEGER,
                attrIsActive to INTEGER)

        // No uniqueness is declared on the name and internalName pair here; addExecution keeps it
        // to one row per pair by updating before inserting.
        db?.createTable(executionTable, true,
                attrId to INTEGER + PRIMARY_KEY + UNIQUE,
                attrName to TEXT,
                attrInternalName to TEXT,
                attrDate to INTEGER)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Deletes every beacon row but leaves callbacks and executions untouched.
     */
    fun clearRegisteredBeacons() {
        use {
            delete(beaconTable)
        }
    }

    /**
     * Deletes every execution row, which resets all one-time and interval limits checked by
     * matchingCallbacks.
     */
    fun clearExecutions() {
        use {
            delete(executionTable)
        }
    }

    fun registerBeacon(beacon: NBeacon) {
        // The existence check is a separate query, so the update branch runs only when a row with
        // this internal name was found.
        if (beaconWithName(beacon.internalID) != null) {
            use {
                // Only uuid, major and minor are rewritten, and the row is matched by internal
                // name. The literal "internalName" in the where clause is the same column as
                // attrInternalName.
                update(beaconTable,
                        attrUuidString to beacon.proximityUUID,
                        attrMajor to beacon.major,
                        attrMinor to beacon.minor)
                        .whereArgs("internalName = {internalId}", "internalId" to beacon.internalID).exec()
            }
        } else {
            use {
                insert(beaconTable,
                        attrInternalName to beacon.internalID,
                        attrUuidString to beacon.proximityUUID,
                        attrMajor to beacon.major,
                        attrMinor to beacon.minor)
            }
        }
    }

    /**
     * internalName is UNIQUE, so the list holds at most one beacon and firstOrNull turns an empty
     * result into null.
     */
    fun beaconWithName(name: String) : NBeacon? {
        return use {
            select(beaconTable).whereArgs("${attrInternalName} = {${attrInternalName}}", attrInternalName to name).exec {
                parseList(BeaconRowParser())
            }
        }.firstOrNull()
    }

    /**
     * For example, a row with uuid "abc", a null major and minor 5 matches a sighting ("ABC", 7,
     * 5) but not ("ABC", 7, 6). If several rows match, the first one SQLite returns is used, since
     * no ordering is requested.
     */
    fun beacon(uuid: String, major: Int, minor: Int) : NBeacon? {
        return use {
            // A null major or minor is a wildcard, and uuids match in any letter case.
            select(beaconTable).whereArgs("${attrUuidString} = {${attrUuidString}} collate nocase and (${attrMajor} is null or ${attrMajor} = {${attrMajor}}) and (${attrMinor} is null or ${attrMinor} = {${attrMinor}})",
                    attrUuidString to uuid,
                    attrMajor to major,
                    attrMinor to minor).exec {
                parseList(BeaconRowParser())
            }
        }.firstOrNull()
    }

    /**
     * Upserts by callback name. The name itself is never changed by the update branch, only the
     * rule columns.
     */
    fun updateCallback(callback: BeaconCallback) {
        if (callbackWithName(callback.name) != null) {
            use {
                update(callbackTable,
                        attrMajor to callback.major,
                        attrMinor to callback.minor,
                        attrMinExecutionInterval to callback.minExecutionInterval,
                        attrMinBeaconExecutionInterval to callback.minBeaconExecutionInterval,
                        attrMaxDistance to callback.maxDistance,
                        attrIsOneTimeOnly to callback.isOneTimeOnly,
                        attrIsActive to callback.isActive)
                        .whereArgs("${attrName} = {${attrName}}", attrName to callback.name).exec()
            }
        } else {
            use {
                insert(callbackTable,
                        attrName to callback.name,
                        attrMajor to callback.major,
                        attrMinor to callback.minor,
                        attrMinExecutionInterval to callback.minExecutionInterval,
                        attrMinBeaconExecutionInterval to callback.minBeaconExecutionInterval,
                        attrMaxDistance to callback.maxDistance,
                        attrIsOneTimeOnly to callback.isOneTimeOnly,
                        attrIsActive to callback.isActive)
            }
        }
    }

    /**
     * The name column is UNIQUE, so at most one callback can come back.
     */
    fun callbackWithName(name: String) : BeaconCallback? {
        return callbacks(name).firstOrNull()
    }

    /**
     * A null filter returns every callback; a non-null filter matches the name exactly.
     */
    fun callbacks(filteredByName: String?) : List<BeaconCallback> {
        if (filteredByName != null) {
            return use {
                select(callbackTable).whereArgs("${attrName} = {${attrName}}", attrName to filteredByName).exec {
                    parseList(CallbackRowParser())
                }
            }
        } else {
            return use {
                select(callbackTable).exec {
                    parseList(CallbackRowParser())
                }
            }
        }
    }

    /**
     * The update's exec returns the number of rows changed. Only a zero count leads to an insert,
     * so a repeated callback and beacon pair just moves its stored date forward. Dates are stored
     * as epoch milliseconds.
     */
    fun addExecution(callback: BeaconCallback, beacon: NBeacon, date: Date) {
        val updated = use {
            update(executionTable, attrDate to date.time)
                    .whereArgs("${attrName} = {callbackName} and ${attrInternalName} = {beaconName}",
                            "callbackName" to callback.name,
                            "beaconName" to beacon.internalID).exec()
        }

        if (updated == 0) {
            use {
                insert(executionTable,
                        attrName to callback.name,
                        attrInternalName to beacon.internalID,
                        attrDate to date.time)
            }
        }
    }

    /**
     * Returns an empty list when no registered beacon matches the sighting, even if callbacks
     * exist.
     */
    fun matchingCallbacks(uuidString: String, major: Int, minor: Int, distance: BeaconDistance, date: Date) : List<BeaconCallback> {
        val beacon = beacon(uuidString, major, minor)
        if (beacon != null) {
            val matches = mutableListOf<BeaconCallback>()

            // A null major or minor on a callback accepts any value. The distance check passes
            // when the sighting's raw value is at most maxDistance; for example, raw 2 with
            // maxDistance 3 passes.
            for (callback in use { select(callbackTable).exec { parseList(CallbackRowParser()) } }
                    .filter { return@filter it.isActive }
                    .filter { return@filter it.major == null || it.major == major }
                    .filter { return@filter it.minor == null || it.minor == minor }
                    .filter { return@filter distance.raw <= it.maxDistance }) {

                // Callbacks with no interval and no one-time flag are added without querying the
                // execution history.
                if (callback.minExecutionInterval == null && callback.minBeaconExecutionInterval == null && !callback.isOneTimeOnly) {
                    matches.add(callback)
                } else {
                    // The query loads this callback's executions for all beacons, because the
                    // overall interval applies across beacons while the other two checks look only
                    // at rows for this beacon.
                    val executions = use { select(executionTable).whereArgs("${attrName} = {callbackName}", "callbackName" to callback.name).exec {
                        parseList(ExecutionRowParser())
                    } }

                    var canExecute = true
                    for (execution in executions) {
                        // A one-time callback is blocked if any execution row exists for this same
                        // beacon.
                        if (callback.isOneTimeOnly && beacon.internalID == execution.beaconInternalName) {
                            canExecute = false
                            Log.d("Callback can only be executed once per beacon")
                            break
                        }

                        // Both times are in milliseconds. For example, with minExecutionInterval
                        // 60000 and a last execution 30000 ms ago, timeDiff is 30000 and the
                        // callback is blocked.
                        val timeDiff = date.time - execution.date.time
                        if (callback.minExecutionInterval != null) {
                            if (timeDiff < callback.minExecutionInterval) {
                                canExecute = false
                                Log.d("Callback was executed recently")
                                break
                            }
                        }

                        // The per-beacon interval is checked only against execution rows for the
                        // sighted beacon. Rows for other beacons fall through to the next
                        // execution.
                        if (execution.beaconInternalName == beacon.internalID) {
                            if (callback.minBeaconExecutionInterval != null) {
                                if (timeDiff < callback.minBeaconExecutionInterval) {
                                    canExecute = false
                                    Log.d("Callback was executed recently for this beacon")
                                    break
                                }
                            }
                        }
                    }

                    if (canExecute) {
                        matches.add(callback)
                    }
                }
            }
            // Matching does not record anything. Until addExecution is called for a callback,
            // later calls see no history for it.
            return matches
        } else {
            return listOf()
        }
    }
}

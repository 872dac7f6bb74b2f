/*
 * Holds the beacon and notification definitions read from a JSON document and answers which
 * notifications a detection triggers. The document comes either from the caller, and
 * setupAndSaveFromJSON then writes it to beacons.json in the cache directory, or from that saved
 * copy, and each load replaces both lists. notificationsTriggeredBy matches the detected
 * identifiers against the beacons, then filters the notifications by beacon ID, date and distance.
 */
package uk.co.lanbetro.core.modules.beacons

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.util.Date

class BeaconsConfiguration {
    var beacons: MutableList<Beacon> = mutableListOf()
    var notifications: MutableList<BeaconNotification> = mutableListOf()

    @Throws(IOException::class, ParseException::class, JSONException::class)
    fun setupFromSavedJSON(context: Context): Boolean {
        val dataPath = pathForSavedJSON(context)
        // With no saved file this returns false and leaves both lists as they were.
        if (dataPath.exists()) {
            val text = dataPath.readText()
            val json = JSONObject(text)
            return setupFromJSON(json)
        }

        return false
    }

    @Throws(IOException::class, ParseException::class, JSONException::class)
    fun setupAndSaveFromJSON(context: Context, json: JSONObject): Boolean {
        // The document is written only when it parsed with no notification errors, so a document
        // that fails or throws never overwrites the saved copy.
        if (setupFromJSON(json)) {
            val dataPath = pathForSavedJSON(context)
            dataPath.writeText(json.toString())
            return true
        } else {
            return false
        }
    }

    @Throws(ParseException::class, JSONException::class)
    fun setupFromJSON(json: JSONObject): Boolean {
        // Both keys must be present and non-null, otherwise nothing is cleared and false is
        // returned.
        if (json.has("beacons") && !json.isNull("beacons") && json.has("notifications") && !json.isNull("notifications")) {
            val beaconsJSONArray = json.getJSONArray("beacons")
            beacons.clear()
            beacons.addAll((0 until beaconsJSONArray.length()).map {
                beaconFromJSON(beaconsJSONArray.getJSONObject(it))
            })

            val notificationsJSONArray = json.getJSONArray("notifications")

            notifications.clear()
            notifications.addAll((0 until notificationsJSONArray.length()).map {
                BeaconNotification(notificationsJSONArray.getJSONObject(it))
            })

            // The lists stay replaced even when this returns false because a notification has its
            // error flag set.
            return notifications.none { it.error }
        } else {
            return false
        }
    }

    /** Main method, returns the notifications that are triggered (if any) for a given detection. */
    fun notificationsTriggeredBy(proximityUUID: String, major: Int, minor: Int, date: Date, distance: BeaconNotificationDistance): List<BeaconNotification> {
        val matchingBeaconIDs = beaconIdsMatching(proximityUUID, major, minor)

        // A notification read without triggerRules is an error and has no fields, so it is skipped.
        return notifications.filter {
            !it.error && matchingBeaconIDs.contains(it.beaconID) &&
                    it.dateAllowed(date) &&
                    it.distanceAllowed(distance)
        }
    }

    fun beaconIdsMatching(proximityUUID: String, major: Int, minor: Int): List<String> {
        // A beacon with both major and minor scores 3, major only 2, minor only 1 and UUID only 0,
        // and higher scores come first. Ties keep list order because the sort is stable.
        return beacons.filter { it.isMatch(proximityUUID, major, minor) }
                .sortedByDescending { (if (it.hasMajor()) 2 else 0) + (if (it.hasMinor()) 1 else 0) }
                .map { it.internalID }
    }

    @Throws(JSONException::class)
    fun beaconFromJSON(json: JSONObject): Beacon {
        val beacon = Beacon(json.getString("id"), json.getString("proximityUuid"))

        // A major of -1 counts as absent and leaves beacon.major unset.
        if (json.has("major") && !json.isNull("major") && json.getInt("major") != -1) {
            beacon.major = json.getInt("major")
        }

        if (json.has("minor") && !json.isNull("minor") && json.getInt("minor") != -1) {
            beacon.minor = json.getInt("minor")
        }

        beacon.monitor = json.getBoolean("monitor")

        return beacon
    }

    private fun pathForSavedJSON(context: Context): File {
        return File(context.cacheDir, "beacons.json")
    }
}

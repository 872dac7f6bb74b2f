/*
 * Builds a beacon notification from JSON and answers whether it applies at a given time and
 * proximity. The JSON constructor runs setupFromJSON and sets error when that returns false.
 * dateAllowed defers to the trigger rules, and distanceAllowed compares proximity levels.
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class BeaconNotification() {
    var triggerRules: MutableList<BeaconTriggerRule> = mutableListOf()

    var error = false

    lateinit var notificationID: String
    lateinit var beaconID: String
    lateinit var message: String
    lateinit var url: String
    lateinit var distance: BeaconNotificationDistance

    constructor(json: JSONObject): this() {
        error = !setupFromJSON(json)
    }

    /**
     * Returns false without setting anything when "triggerRules" is absent or null, which leaves
     * the lateinit fields unset so reading them throws. A missing id, beaconId, message, url or
     * distance makes getString throw JSONException.
     */
    fun setupFromJSON(json: JSONObject): Boolean {
        if (json.has("triggerRules") && json.isNull("triggerRules") == false) {
            val triggerRulesJSONArray: JSONArray
            val triggerRulesValue = json.get("triggerRules")
            if (triggerRulesValue is JSONArray) {
                triggerRulesJSONArray = json.getJSONArray("triggerRules")
            } else {
                // A single rule object is treated as a one-element array
                triggerRulesJSONArray = JSONArray()
                triggerRulesJSONArray.put(json.getJSONObject("triggerRules"))
            }

            // Rules are appended rather than replaced, so a second call adds to the rules already
            // held. Every element must be a JSON object.
            triggerRules.addAll((0 until triggerRulesJSONArray.length()).map { BeaconTriggerRule(triggerRulesJSONArray.getJSONObject(it)) })

            notificationID = json.getString("id")
            beaconID = json.getString("beaconId")
            message = json.getString("message")
            url = json.getString("url")

            distance = distanceFromString(json.getString("distance"))

            return true
        }
        return false
    }

    /**
     * True when at least one rule accepts the date, and false when there are no rules.
     */
    fun dateAllowed(date: Date): Boolean = triggerRules.any { it.dateAllowed(date) }

    /**
     * Example: a stored ENTER with NEAR gives true, a stored NEAR with FAR gives false, and a
     * stored EXIT with ENTER reaches the equality check and gives false.
     */
    fun distanceAllowed(otherDistance: BeaconNotificationDistance): Boolean {
        // Trigger everything if a user leaves the beacon
        if (this.distance == BeaconNotificationDistance.EXIT && otherDistance == BeaconNotificationDistance.EXIT) {
            return true
        }

        // For ENTER - trigger anything except EXIT - dont need to trigger anything out of this range
        if (this.distance == BeaconNotificationDistance.ENTER &&  otherDistance != BeaconNotificationDistance.EXIT) {
            return true
        }

        return this.distance == otherDistance

    }

    /**
     * Any other string, including a case variant such as "Near", falls back to ENTER.
     */
    private fun distanceFromString(string: String): BeaconNotificationDistance = when (string) {
        "near" -> BeaconNotificationDistance.NEAR
        "enter" -> BeaconNotificationDistance.ENTER
        "far" -> BeaconNotificationDistance.FAR
        "immediate" -> BeaconNotificationDistance.IMMEDIATE
        "exit" -> BeaconNotificationDistance.EXIT
        else -> BeaconNotificationDistance.ENTER
    }
}

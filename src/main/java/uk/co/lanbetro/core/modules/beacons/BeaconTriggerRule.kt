/*
 * Holds the schedule filters of a beacon notification, filled from JSON and then asked whether a
 * given date passes them. setupFromJSON appends to the four lists, so calling it twice keeps the
 * earlier entries. dateAllowed then applies the day, excluded-date, date and time filters in turn,
 * and an empty list sets no limit.
 */
package uk.co.lanbetro.core.modules.beacons

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.util.Date

class BeaconTriggerRule {
    val days: MutableList<BeaconDay> = mutableListOf()
    val times: MutableList<BeaconTimeRange> = mutableListOf()
    val excludedDates: MutableList<BeaconDateRange> = mutableListOf()
    val dates: MutableList<BeaconDateRange> = mutableListOf()

    /**
     * Minimal constructor provided for initialisation, then call setupFromJSON
     */
    constructor()

    @Throws(ParseException::class, JSONException::class)
    constructor(json: JSONObject) {
        setupFromJSON(json)
    }

    @Throws(ParseException::class, JSONException::class)
    fun setupFromJSON(json: JSONObject) {
        if (json.has("days") && !json.isNull("days")) {
            val daysArray = json.getJSONArray("days")
            // An absent or null key leaves the list unchanged, and each entry is a string handed
            // to BeaconDay.
            days += (0 until daysArray.length()).map {
                BeaconDay(daysArray.getString(it))
            }
        }

        if (json.has("times") && !json.isNull("times")) {
            val timesArray = json.getJSONArray("times")
            times += (0 until timesArray.length()).map {
                // Each time entry is an array of start and end strings, and an array shorter than
                // two throws JSONException.
                BeaconTimeRange(timesArray.getJSONArray(it).getString(0), timesArray.getJSONArray(it).getString(1))
            }
        }

        if (json.has("excludedDates") && !json.isNull("excludedDates")) {
            val excludedDatesArray = json.getJSONArray("excludedDates")
            excludedDates += dateRangesFromArray(excludedDatesArray)
        }

        if (json.has("dates") && !json.isNull("dates")) {
            val datesArray = json.getJSONArray("dates")
            dates += dateRangesFromArray(datesArray)
        }
    }

    /**
     * Excluded dates are checked even when the other lists are empty, so a date inside any
     * excluded range is refused. With all four lists empty, every date passes.
     */
    fun dateAllowed(date: Date): Boolean {
        if (days.isNotEmpty() && days.none { it.dateInDay(date) }) {
            return false
        }

        if (excludedDates.any { it.dateInRange(date) }) {
            return false
        }

        if (dates.isNotEmpty() && dates.none { it.dateInRange(date) }) {
            return false
        }

        if (times.isNotEmpty()) {
            return times.any { it.dateInRange(date) }
        }

        return true
    }

    @Throws(ParseException::class, JSONException::class)
    private fun dateRangesFromArray(array: JSONArray): List<BeaconDateRange> {
        return (0 until array.length()).map {
            BeaconDateRange(array.getJSONArray(it).getString(0), array.getJSONArray(it).getString(1))
        }
    }
}

/*
 * Checks whether a date's time of day falls inside an inclusive "HH:mm" window, ignoring the
 * calendar date.
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Calendar
import java.util.Date

class BeaconTimeRange(val startTimeString: String, val endTimeString: String) {

    /**
     * Example: "09:00" to "17:30" gives 540 to 1050, so 17:30 (1050) passes. Start must not exceed
     * end for any time to match, and a string without ":" throws.
     */
    fun dateInRange(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val triggerTimeInMinutes = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + (calendar.get(Calendar.MINUTE))
        val startTimeInMinutes = (startTimeString.split(":")[0].toInt() * 60) + (startTimeString.split(":")[1].toInt())
        val endTimeInMinutes = (endTimeString.split(":")[0].toInt() * 60) + (endTimeString.split(":")[1].toInt())
        return (startTimeInMinutes <= triggerTimeInMinutes) && (endTimeInMinutes >= triggerTimeInMinutes)
    }

}

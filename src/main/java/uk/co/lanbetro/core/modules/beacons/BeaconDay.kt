/*
 * Tests whether a date falls on the weekday named by a lowercase English string such as "monday".
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Calendar
import java.util.Date

class BeaconDay(val dayString: String) {

    fun dateInDay(date: Date): Boolean {
        val myCalendar = Calendar.getInstance()
        myCalendar.time = date
        // The weekday comes from the default calendar and time zone, and dayString must match
        // exactly, so "Monday" never matches.
        return when (myCalendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> dayString == "sunday"
            Calendar.MONDAY -> dayString == "monday"
            Calendar.TUESDAY -> dayString == "tuesday"
            Calendar.WEDNESDAY -> dayString == "wednesday"
            Calendar.THURSDAY -> dayString == "thursday"
            Calendar.FRIDAY -> dayString == "friday"
            Calendar.SATURDAY -> dayString == "saturday"
            else -> false
        }
    }
}

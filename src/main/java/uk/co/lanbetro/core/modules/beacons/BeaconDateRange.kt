/*
 * Checks whether a date falls between a start day and an end day, both inclusive, parsed from
 * yyyy-MM-dd text.
 */
package uk.co.lanbetro.core.modules.beacons

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Throws ParseException if either string is not in yyyy-MM-dd form.
 */
class BeaconDateRange @Throws(ParseException::class)
constructor(startDateString: String, endDateString: String) {
    val startDate: Date = dateFromString(startDateString)
    val endDate: Date = dateFromString(endDateString)

    /**
     * The same-day checks make any moment on the start or end day count, even times after the
     * midnight that endDate holds.
     */
    fun dateInRange(date: Date): Boolean {
        return (startDate.before(date) || datesInSameDay(date, startDate))
                && (endDate.after(date) || datesInSameDay(date, endDate))
    }

    @Throws(ParseException::class)
    private fun dateFromString(dateString: String): Date {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return format.parse(dateString)
    }

    /**
     * Days compare as formatted text in the default time zone.
     */
    private fun datesInSameDay(date1: Date, date2: Date): Boolean {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return format.format(date1) == format.format(date2)
    }
}

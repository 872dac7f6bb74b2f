/*
 * Turns a distance in metres into localised text, either as yards or miles, or as metres or
 * kilometres. Each system switches to its larger unit at 1000 of its smaller unit. The default
 * system comes from a value in the default shared preferences.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.preference.PreferenceManager
import uk.co.lanbetro.core.localisation.Localiser

class Distance(val metres: Double) {

    private val metresToYards = 1.0936133
    private val yardsToMiles = 0.000568182

    fun toString(unitSystem: DistanceUnitSystem): String {
        when (unitSystem) {
            DistanceUnitSystem.IMPERIAL -> {
                val yards = metres * metresToYards
                // For example, 500 m gives 546.8 yards and stays in yards, while 1000 m gives
                // 1093.6 yards, which is 1093.6 × 0.000568182 ≈ 0.621 miles.
                if (yards < 1000) {
                    return String.format(Localiser.stringForIdentifier("LocationDistanceYards")!!, yards)
                } else {
                    val miles = yards * yardsToMiles
                    return String.format(Localiser.stringForIdentifier("LocationDistanceMiles")!!, miles)
                }
            }
            DistanceUnitSystem.METRIC -> {
                if (metres < 1000) {
                    return String.format(Localiser.stringForIdentifier("LocationDistanceMetres")!!, metres)
                } else {
                    // For example, 1500 m is shown as 1.5 kilometres.
                    return String.format(Localiser.stringForIdentifier("LocationDistanceKilometres")!!, metres / 1000)
                }
            }
        }
    }

    fun toStringUsingDefaultUnitSystem(context: Context): String {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference key itself is looked up through Localiser. A missing value defaults to
        // "miles", and any stored value other than "miles" selects metric.
        val unitSystem = preference.getString(Localiser
                .stringForIdentifier("pref_distance_units"),"miles")
        val imperial = unitSystem == "miles"
        return toString(if (imperial) DistanceUnitSystem.IMPERIAL else DistanceUnitSystem.METRIC)
    }

}

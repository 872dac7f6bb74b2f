/*
 * Measures the distance along a trail's track from the user to one of its waypoints. Both the user
 * and the waypoint are snapped to their nearest track points, and the straight segments between
 * those two points are summed in track order. The metres are then formatted through Distance using
 * the default unit system. The result is null when there is no user location, the track is empty,
 * or the waypoint index is out of range.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.location.Location
import kotlin.math.max
import kotlin.math.min

import uk.co.lanbetro.core.model.TrailBundle

class WaypointCalculator {

    fun distanceAsString(context: Context, trail: TrailBundle, userLocation: Location?, index: Int): String? {
        if (userLocation == null) {
            return null
        }

        return calculateDistance(trail, userLocation, index)?.let { distance ->
            Distance(distance).toStringUsingDefaultUnitSystem(context)
        }
    }

    private fun calculateDistance(trail: TrailBundle, userLocation: Location, index: Int): Double? {
        val trackPoints = trail.trackPoints

        if (trackPoints.isEmpty()) return null

        // getOrNull turns an out-of-range index, including a negative one, into a null result
        // instead of an exception.
        val waypoint = trail.wayPoints.getOrNull(index) ?: return null

        val waypointLocation = Location("FAKE")
        waypointLocation.latitude = waypoint.latitude
        waypointLocation.longitude = waypoint.longitude

        val trackLocations = trackPoints.map {
            val location = Location("FAKE")
            location.latitude = it.latitude
            location.longitude = it.longitude
            location
        }

        // Sorting the whole list just to take its first element finds the nearest point; because
        // the sort is stable, ties go to the earlier track point.
        val trackPointToUserLocation = trackLocations.sortedWith(Comparator { a, b ->
            userLocation.distanceTo(a).compareTo(userLocation.distanceTo(b))
        }).firstOrNull() ?: return null

        val trackPointToDestination = trackLocations.sortedWith(Comparator { a, b ->
            waypointLocation.distanceTo(a).compareTo(waypointLocation.distanceTo(b))
        }).firstOrNull() ?: return null

        // Indices are found by searching for the chosen elements, since the sort results do not
        // keep positions.
        val startIndex = trackLocations.indexOfFirst { it == trackPointToUserLocation }
        val endIndex = trackLocations.indexOfFirst { it == trackPointToDestination }

        if (startIndex == -1 || endIndex == -1) return null

        var distance = 0.0
        var previousLocation: Location? = null

        // Using min and max makes the direction irrelevant. With start 7 and end 3, subList(3, 8)
        // covers points 3 to 7, which is four segments; equal indices give a single point and a
        // distance of 0.
        for (trackLocation in trackLocations.subList(min(startIndex, endIndex), 1 + max(startIndex, endIndex))) {
            if (previousLocation != null) {
                distance += previousLocation.distanceTo(trackLocation)
            }
            previousLocation = trackLocation
        }

        return distance
    }
}

/*
 * A named point with a summary and coordinates. toGPXWaypoint copies these into a new GPX
 * Waypoint, where the summary becomes its description, and leaves placeBundleId out.
 */
package uk.co.lanbetro.core.model

import org.alternativevision.gpx.beans.Waypoint

class DefinedWaypoint(val name: String, val summary: String,
                      val latitude: Double, val longitude: Double) {

    var placeBundleId: String? = null

    fun toGPXWaypoint(): Waypoint {
        val gpxWaypoint = Waypoint()
        gpxWaypoint.name = name
        gpxWaypoint.description = summary
        gpxWaypoint.latitude = latitude
        gpxWaypoint.longitude = longitude
        return gpxWaypoint
    }
}

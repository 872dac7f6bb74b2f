/*
 * Immutable value describing one destination: title, colour, coordinates, trail ids, pin id and
 * coming-soon flag.
 */
package uk.co.lanbetro.core.modules.destinatorselector

data class Destination(
    val title: String,
    val relatedPageBundle: String,
    val primaryColor: Int,
    val latitude: Double,
    val longitude: Double,
    val trailIds: List<String>,
    val primaryTrailId: String,
    val pinId: Int,
    val comingSoon: Boolean
)

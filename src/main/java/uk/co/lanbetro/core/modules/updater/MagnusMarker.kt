/*
 * Coordinates with a title and summary. icon and iconType default to null.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusMarker(
        val lat: Double, val lng: Double, val title: String, val summary: String,
        val icon: String? = null, val iconType: String? = null)

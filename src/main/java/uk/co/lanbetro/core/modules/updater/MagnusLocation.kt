/*
 * Location with coordinates, beacon id and resources. @JvmOverloads adds a Java constructor
 * without beaconOrder, which then defaults to null.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusLocation @JvmOverloads constructor(
        @KlaxonDate val modified: Date,
        val id: String,
        val title: String,
        val lat: Double,
        val lng: Double,
        val beaconID: String,
        val summary: String,
        val resources: List<MagnusResource>,
        val beaconOrder: String? = null
)

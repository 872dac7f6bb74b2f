/*
 * Holds a region to range, whether ranging continues, when the request was created, and an
 * optional callback for the beacons found.
 */
package uk.co.lanbetro.core.modules.beacons

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon

import java.util.Date

class BeaconRangeRequest(val region: BeaconRegion, val constantRanging: Boolean) {
    val started = Date()
    var requestCallback: ((beaconList: List<Beacon>, region: BeaconRegion) -> Unit)? = null
}

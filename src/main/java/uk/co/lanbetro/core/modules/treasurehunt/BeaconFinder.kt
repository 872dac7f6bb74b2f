/*
 * Watches for a fixed list of beacons and tells a caller which one is in range and whether it is
 * close. The ranging region is built from the first beacon's proximity UUID, with no major or
 * minor given. start registers a range request with BeaconManager, and its callback sends each
 * ranged list to beaconsFound. beaconsFound matches that list against the configured beacons and
 * reports through foundBeaconAction. stop removes the request and clears the action, which
 * isStarted reads.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.Log

import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity

import java.util.UUID

import uk.co.lanbetro.core.modules.beacons.Beacon
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.beacons.BeaconRangeRequest

/**
 * Finds a Beacon and notifies you when one is found. Assumes that all beacons use the same
 * proximityUUID.
 */
class BeaconFinder(private val context: Context, private val beacons: List<Beacon>) {

    private val TAG = BeaconFinder::class.java.simpleName

    /**
     * Null only when the beacon list is empty, and then start does nothing, so no range request is
     * ever added.
     */
    private val rangingRegion: BeaconRegion?
    private var regionRequest: BeaconRangeRequest? = null
    /**
     * Set by start and cleared by stop, so results that arrive after stop reach nobody.
     */
    private var foundBeaconAction: ((Beacon?, Boolean) -> Unit)? = null

    init {
        if (beacons.isNotEmpty()) {
            Log.d(TAG, "BeaconFinder has ${beacons.size} beacons")
            rangingRegion = BeaconRegion("region", UUID.fromString(beacons.first().proximityUUID), null, null)
        } else {
            Log.d(TAG, "BeaconFinder has no beacons")
            rangingRegion = null
        }
    }

    fun start(foundBeaconAction: ((Beacon?, Boolean) -> Unit)) {
        if (rangingRegion != null) {
            this.foundBeaconAction = foundBeaconAction
            regionRequest = BeaconRangeRequest(rangingRegion, true)
            // The region argument is ignored, and every ranged list goes to beaconsFound.
            regionRequest!!.requestCallback = { beacons: List<com.estimote.coresdk.recognition.packets.Beacon>, _: BeaconRegion -> beaconsFound(beacons) }
            BeaconManager.addRangeRequest(regionRequest!!)
        }
    }

    fun stop() {
        if (regionRequest != null) {
            BeaconManager.removeRangeRequest(regionRequest!!)
            foundBeaconAction = null
        }
    }

    fun isStarted(): Boolean {
        return foundBeaconAction != null
    }

    /**
     * Reports once per callback: the first ranged beacon, in list order, that matches a configured
     * beacon, or (null, false) when the list is null or nothing matches.
     */
    private fun beaconsFound(estimoteBeacons: List<com.estimote.coresdk.recognition.packets.Beacon>?) {
        if (estimoteBeacons == null) {
            beaconFound(null, false)
            return
        }

        var matchedBeacon = false

        for (estimoteBeacon in estimoteBeacons) {
            beacons.find { it.isMatch(estimoteBeacon.proximityUUID.toString(), estimoteBeacon.major, estimoteBeacon.minor) }?.let {
                // Found a match, make sure it's close enough, then notify.
                val proximity = RegionUtils.computeProximity(estimoteBeacon)
                // A FAR or unknown proximity still reports the matched beacon, but with close set
                // to false.
                val close = proximity == Proximity.IMMEDIATE || proximity == Proximity.NEAR

                beaconFound(it, close)
                matchedBeacon = true
                // Returning here ends the scan, so a callback never reports more than one beacon.
                return
            }
        }

        if (!matchedBeacon) {
            // Didn't find any match, consider not a match.
            beaconFound(null, false)
        }
    }

    private fun beaconFound(beacon: Beacon?, immediate: Boolean) {
        if (foundBeaconAction != null) {
            foundBeaconAction?.invoke(beacon, immediate)
        }
    }
}

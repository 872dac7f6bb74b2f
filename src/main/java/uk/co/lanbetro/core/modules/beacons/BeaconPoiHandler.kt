/*
 * Handles each sighting delivered through the "poi" callback by finding the place page whose
 * beaconId matches and telling the listener. It then sends analytics when that sighting earns the
 * place's badge while a trail is active. Check-in and badge-group state are read before and after
 * listener.beaconTriggered, so only a change across that call counts as new. Each sighting creates
 * fresh CheckInManager and TrailCompletionManager instances and reloads the bundles.
 */
package uk.co.lanbetro.core.modules.beacons

import android.content.Context
import android.preference.PreferenceManager

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

/**
 * Monitors trails and places to manage badges based on distance from the beacon
 */
class BeaconPoiHandler(private val context: Context,
                       beaconManager: NBeaconManager,
                       val listener: BeaconPoiListener) {

    companion object {
        const val handlerName = "poi"
    }

    interface BeaconPoiListener {
        fun beaconTriggered(beaconID: String)
    }

    init {
        // One callback named "poi" covers every beacon; the handler below is found by that same
        // name. Its intervals (1 min overall, 5 min per beacon) are in ms, as NBeaconDatabase compares them.
        beaconManager.registerCallback(BeaconCallback(handlerName, null, null, 60 * 1000, 5 * 60 * 1000, false, BeaconDistance.FAR.raw, true))
        beaconManager.registerCallbackHandler(handlerName) { beacon ->
            beaconFound(beacon)
        }
    }

    private fun beaconFound(beacon: NBeacon) {
        Log.d("Beacon found ${beacon.internalID}")

        // The preference defaults to true, so sightings are processed until the user turns it off.
        if (isRegionMonitoringAllowed()) {
            // Check Places (POIs)
            val placePageBundle = pageBundleForTriggeredBeaconId(beacon.internalID)
            if (placePageBundle != null) {
                val checkInManager = CheckInManager(context)
                val placeHasBadgeAlready = checkInManager.userHasBadgeForPlace(placePageBundle)
                // This snapshot is taken before the listener runs so the later comparison can spot
                // groups completed by this sighting.
                val initialCompletedBadgeGroups = completedBadgeGroups(placePageBundle)
                val trailCompletionManager = TrailCompletionManager(context)
                val activeTrailId = trailCompletionManager.activeTrail()
                listener.beaconTriggered(beacon.internalID)
                // All three must hold: a trail is active, the place had no badge before the
                // listener, and it has one now.
                if (activeTrailId != null && placeHasBadgeAlready == false && checkInManager.userHasBadgeForPlace(placePageBundle)) {
                    val placeCheckInEvent = AnalyticsEvent(AnalyticsEvent.EVENT_BEACON_CHECK_IN, placePageBundle.bundleId, mapOf("beaconId" to beacon.internalID))
                    AnalyticsManager.event(placeCheckInEvent)
                    val newCompletedBadgeGroups = completedBadgeGroups(placePageBundle)
                    // A larger list after the listener means at least one group became complete.
                    if (initialCompletedBadgeGroups.size < newCompletedBadgeGroups.size) {
                        // Groups that appear only once were completed by this check-in
                        val completedBadgeGroups = initialCompletedBadgeGroups + newCompletedBadgeGroups
                        // Example: before [A] and after [A, B] combine to [A, A, B], so A has two
                        // entries and is dropped, leaving only B.
                        val distinctCompletedBadgeGroups = completedBadgeGroups.groupBy { it.id }.filter { it.value.size == 1 }

                        // Each surviving id maps to one group, so at most one group matches the
                        // active trail and the loop runs at most once.
                        val completedTrailBadgeGroups = distinctCompletedBadgeGroups.flatMap { it.value }.filter { it.id == activeTrailId }

                        for (badgeGroup in completedTrailBadgeGroups) {
                            // The elapsed time is sent as a string in the event attributes.
                            val durationTaken = trailCompletionManager.timeSinceTrailStarted(activeTrailId)
                            AnalyticsManager.event(AnalyticsEvent(AnalyticsEvent.EVENT_ROUTE_SECTION_COMPLETED, activeTrailId, mapOf("time" to durationTaken.toString())))
                        }
                    }

                }
            }
        }
    }

    /**
     * Group ids with no match in the "BadgeGroups" bundle are dropped, and only groups whose every
     * badge the user holds are kept.
     */
    private fun completedBadgeGroups(place: PageBundle): List<BadgeGroup> {
        val checkInManager = CheckInManager(context)
        val badgeGroupsBundle = LanbeTroBundleManager.getSingletonBundle(context, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle
        return place.badgeGroups.map {
            badgeGroupsBundle.getBadgeGroupWithId(it)
        }.filterNotNull().filter {
            checkInManager.userHasAllBadgesInBadgeGroup(it)
        }
    }

    /**
     * Scans every place bundle on each sighting and returns the first whose beaconId equals the
     * beacon's internalID, or null when none matches.
     */
    private fun pageBundleForTriggeredBeaconId(beaconId: String): PageBundle? {
        val bundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
        return bundles.firstOrNull {
            it.beaconId != null && it.beaconId.equals(beaconId)
        }
    }

    private fun isRegionMonitoringAllowed() =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_check_alert_at_places), true)
}

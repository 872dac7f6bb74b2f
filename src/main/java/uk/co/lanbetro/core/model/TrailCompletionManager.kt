/*
 * Tracks a user's progress through trails: which linked places have been checked into per trail,
 * which trail is active, when a trail was started and completed, and which trails are finished,
 * all kept in one private SharedPreferences file. Progress is judged against a TrailBundle loaded
 * through LanbeTroBundleManager, whose placeIdsWithLinkedWaypoints list gives the places, with
 * empty entries standing for waypoints that have no place. handleAutoCheckIn is the main entry
 * point: it either awards badges through CheckInManager or records a trail check-in through
 * storeTrailCheckin. After that it posts notifications and broadcasts TRAIL_UPDATED_BROADCAST.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.content.LocalBroadcastManager
import java.util.Date
import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.theme.Theme

class TrailCompletionManager(aContext: Context) {

    private val PREFS = "TrailCompletion"

    private val PREF_ACTIVE_TRAIL = "ActiveTrail"
    /**
     * Used as "${PREF_TRAIL_PLACE_CHECKSIN}_$trailId", so keys carry two underscores, e.g.
     * "TrailPlaceCheckIns__t1"; every reader and writer must build the key the same way, or it
     * will see an empty set.
     */
    private val PREF_TRAIL_PLACE_CHECKSIN = "TrailPlaceCheckIns_"
    private val PREF_TRAIL_COMPLETED_PREFIX = "TrailCompleted_"
    private val PREF_COMPLETED_TRAILS = "CompletedTrails"
    private val PREF_TRAIL_STARTED = "TrailStarted_"

    /**
     * The application context is kept so the manager does not hold on to an Activity passed in as
     * aContext.
     */
    private val context: Context =  aContext.applicationContext

    private val checkInManager: CheckInManager =  CheckInManager(aContext)

    /**
     * Store a trail check in
     *
     * @param trailId The trail id
     */
    fun storeTrailCheckin(placeId: String, trailId :String? = activeTrail()): StoreTrailCheckinStatus {
        // The set is copied with toMutableSet before adding, because a set returned by
        // getStringSet must not be modified in place; a null trailId turns into the literal text
        // "null" in the key.
        val checkedInToPlaces = store().getStringSet("${PREF_TRAIL_PLACE_CHECKSIN}_$trailId", HashSet<String>()).toMutableSet()
        checkedInToPlaces.add(placeId)
        store().edit().putStringSet("${PREF_TRAIL_PLACE_CHECKSIN}_$trailId", checkedInToPlaces).apply()

        //Check if trail is complete now
        if (isTrailCompleted(trailId)) {
            //set completion date for the trail
            store().edit().putLong(
                    "${PREF_TRAIL_COMPLETED_PREFIX}_$trailId",
                    Date().time).apply()
            //increment number of completed trails
            val completedTrails = store().getStringSet(PREF_COMPLETED_TRAILS, HashSet<String>()).toMutableSet()
            // PREF_COMPLETED_TRAILS is a set, so completing the same trail twice does not raise
            // numberOfCompletedTrails.
            completedTrails.add(trailId)
            store().edit().putStringSet(PREF_COMPLETED_TRAILS, completedTrails).apply()

            allocateReward(trailId!!)

            return StoreTrailCheckinStatus.TRAIL_COMPLETE
        }

        return StoreTrailCheckinStatus.CHECKED_IN
    }

    fun allocateReward(trailId: String) {
        // Loads the rewards bundle named by the theme key "modules.rewards.bundle"; if that bundle
        // cannot be loaded, nothing is allocated.
        val rewardBundle = LanbeTroBundleManager.getBundle(context, Theme.getInstance().getString("modules.rewards.bundle"),
                RewardBundle.CONTAINER, null,
                RewardBundle::class.java)

        if (rewardBundle == null) {
            return
        }


        // Every reward whose linkedTrailBundleId equals this trail is made available, so one trail
        // can unlock several rewards.
        rewardBundle.rewards.filter {
            it.linkedTrailBundleId == trailId
        }
                .forEach {
                    rewardBundle.makeRewardAvailable(it.rewardId)
                }
    }

    /**
     * Checks if the place id already has been stored as a completed place for the given trail
     *
     * @param placeId Place id
     * @param trailId Trail id
     * @return Whether or not the place id is stored as a completed place
     */
    fun isPlaceCompletedForTrail(placeId: String, trailId: String? = activeTrail()): Boolean =
            store().getStringSet("${PREF_TRAIL_PLACE_CHECKSIN}_$trailId", HashSet<String>()).contains(placeId)

    fun numberOfCompletedTrails(): Int = store().getStringSet(PREF_COMPLETED_TRAILS, HashSet<String>()).size

    /**
     * Checks if all the places linked to a trail have been checked in to
     *
     * @param trailId The trail id
     * @return Whether or not the trail is completed
     */
    fun isTrailCompleted(trailId: String? = activeTrail()): Boolean {
        //get number of places in trail
        val trailBundle = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java) ?: return false

        //get number of completed places in trail
        val completedPlaceCount = store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, HashSet<String>()).size
        // Completion needs an exact match between the stored check-in count and the non-empty
        // linked places; e.g. linked ["a", "", "b"] gives 2, so check-ins {a, b} complete the
        // trail.
        return numberLinkedPlaces(trailBundle) == completedPlaceCount
    }

    /**
     * Empty strings mark waypoints with no place, so they are left out of the total.
     */
    private fun numberLinkedPlaces(trailBundle: TrailBundle) =
        trailBundle.placeIdsWithLinkedWaypoints.filter { it != "" }.size

    /**
     * Checks if a waypoint has been marked as completed within a trail
     *
     * @param waypointIndex The waypoint index
     * @param trailId The trail id
     * @return Whether or not the waypoint index is completed
     */
    fun isWaypointCompleted(waypointIndex: Int, trailId: String? = activeTrail()): Boolean {
        val trailBundle = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java)

        if (trailBundle != null) {
            val linkedPlaces = trailBundle.placeIdsWithLinkedWaypoints
            val checkedInPlaces = store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, HashSet<String>())

            // Guards the index: with 3 linked entries, waypointIndex 3 gives 3 < 4 and returns
            // false instead of reading past the end.
            if (linkedPlaces.size < waypointIndex + 1) return false
            return checkedInPlaces.contains(linkedPlaces[waypointIndex])
        }
        return false
    }

    fun isWaypointConnectedToPlace(waypointIndex: Int, trailId: String? = activeTrail()): Boolean {
        val trailBundle = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java)
        if (trailBundle != null) {
            val linkedPlaces = trailBundle.placeIdsWithLinkedWaypoints
            if (linkedPlaces.size < waypointIndex + 1) return false

            // A waypoint counts as connected only when its slot holds a non-empty place id.
            return linkedPlaces[waypointIndex] != ""
        }
        return false
    }

    /**
     * Get completion amount of a trail
     *
     * @param trailId - the trail id
     * @return The completion amount
     */
    fun trailCompletionAmount(trailId: String? = activeTrail()): Float {
        val trailBundle = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java)
        if (trailBundle != null) {
            val completedPlaces = store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, HashSet<String>()).size.toFloat()
            val trailTotalPlaces = numberLinkedPlaces(trailBundle)
            // Float division, e.g. 3 check-ins over 4 linked places gives 0.75; with no linked
            // places it yields NaN or Infinity rather than throwing.
            return completedPlaces / trailTotalPlaces
        }
        return 0f
    }

    /**
     * Counts stored check-ins without loading the trail bundle, so it can return a count even when
     * the bundle is unavailable.
     */
    fun trailNumberCompletedPlaces(trailId: String? = activeTrail()): Int =
        store().getStringSet("${PREF_TRAIL_PLACE_CHECKSIN}_$trailId", HashSet<String>()).size

    fun trailNumberTotalPlaces(trailId: String? = activeTrail()): Int {
        val trailBundle = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java)
        if (trailBundle != null) {
            return numberLinkedPlaces(trailBundle)
        }
        return 0
    }

    /**
     * Gets the completed date for the given trailId.
     *
     * @param trailId The trailid
     * @return The date the trail was completed, or null if the trail has not been completed
     */
    fun trailCompletedDate(trailId: String? = activeTrail()) : Date? {
        val timestamp = store().getLong("${PREF_TRAIL_COMPLETED_PREFIX}_$trailId", 0)
        // Zero is the default from getLong, and it means no completion time was ever stored.
        if (timestamp == 0L)
            return null

        return Date(timestamp)
    }

    /**
     * Marks the trail as active
     */
    fun startTrail(trailId: String) {
        // Starting a trail replaces any other active trail, since only one id is kept under
        // PREF_ACTIVE_TRAIL.
        store().edit().putString(PREF_ACTIVE_TRAIL, trailId).apply()

        val trailStartedKey = trailStartedKey(trailId)
        //set trail started time
        val timeStarted = store().getLong(trailStartedKey, 0)
        // The start time is written only the first time, so restarting a trail keeps its original
        // start.
        if (timeStarted == 0L) {
            store().edit().putLong(trailStartedKey, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Unlike the check-in and completion keys, no extra underscore is added here, e.g.
     * "TrailStarted_t1".
     */
    private fun trailStartedKey(trailId: String) = "${PREF_TRAIL_STARTED}${trailId}"

    /**
     * Gets the length of time the trail has been active for
     */
    fun timeSinceTrailStarted(trailId: String): Long {
        val store = store()
        val trailStartedKey = trailStartedKey(trailId)
        val trailStartedMillis = store.getLong(trailStartedKey, 0)
        if (trailStartedMillis == 0L) {
            return 0
        }

        val millis = System.currentTimeMillis() - trailStartedMillis
        // Returns whole seconds, e.g. 90,500 ms elapsed gives 90.
        return millis / 1000
    }

    /**
     * Marks the active trail as inactive
     */
    fun stopTrail() {
        store().edit().remove(PREF_ACTIVE_TRAIL).apply()
    }

    /**
     * Removes the trail attempt from local storage.
     *
     * If the trail is currently active then it stops it.
     */
    fun resetTrail(bundleId : String) {
        // Only the check-in set is removed; the start time, the completion time and the
        // completed-trails entry remain, so trailCompletedDate can still return a date after a
        // reset.
        store().edit().remove("${PREF_TRAIL_PLACE_CHECKSIN}_$bundleId").apply()
        if(activeTrail() == bundleId) {
            stopTrail()
        }
        // Listeners for TRAIL_UPDATED_BROADCAST are told that this trail's progress changed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(TRAIL_UPDATED_BROADCAST))
    }

    fun placeIDLinkedToActiveTrail(placeID: String): Boolean {
        val activeTrail = activeTrail()
        if (activeTrail != null) {
            // The cast assumes the active trail's bundle loads; if getBundle returns null, the
            // cast throws instead of returning false.
            val trailBundle = LanbeTroBundleManager.getBundle(context, activeTrail, "Trails", null,
                    TrailBundle::class.java) as TrailBundle
            val placeIDs = trailBundle.placeIdsWithLinkedWaypoints
            return placeIDs.contains(placeID)
        }
        return false
    }

    fun indexOfWaypointOfPlaceOnActiveTrail(placeID: String): Int {
        val activeTrail = activeTrail()
        if (activeTrail != null) {
            val trailBundle = LanbeTroBundleManager.getBundle(context, activeTrail, "Trails", null,
                    TrailBundle::class.java) as TrailBundle
            val placeIDs = trailBundle.placeIdsWithLinkedWaypoints
            // Returns -1 when the place is not listed; the index counts empty entries, so it lines
            // up with waypoint positions.
            return placeIDs.indexOf(placeID)
        }
        return -1
    }

    /**
     * The context parameter shadows the field, so the bundle lookup below uses the caller's
     * context, while notifications use the application context. It returns true only when a badge
     * was awarded or a trail check-in was stored.
     */
    fun handleAutoCheckIn(context: Context, pageBundle: PageBundle): Boolean {

        //check if a trail is already active
        val activeTrailID = activeTrail()
        if (activeTrailID != null) {
            if (isTrailCompleted(activeTrailID)) {
                Log.d("Trail $activeTrailID already completed")
                return false
            }

            // The active trail id is read again here; it is the same value as activeTrailID unless
            // the preference changed in between.
            val activeTrailBundle = LanbeTroBundleManager.getBundle(context, activeTrail(), "Trails", null,
                    TrailBundle::class.java) ?: return false
            val trailLinkedPlaces = activeTrailBundle.placeIdsWithLinkedWaypoints
            if (!trailLinkedPlaces.contains(pageBundle.bundleId)) {
                Log.d("Place ${pageBundle.bundleId} not in linked places")
                return false
            }

            // In badge mode the trail check-in store is bypassed entirely, and no
            // TRAIL_UPDATED_BROADCAST is sent.
            if (Theme.getInstance().has("modules.trails.checkin_type")
                    && Theme.getInstance().getString("modules.trails.checkin_type") == "badge") {
                return checkInToPlaceForTrail(pageBundle)

            } else {
                //already checked in?
                if (isTrailCompleted(activeTrailID)) {
                    Log.d("Trail $activeTrailID is already completed")
                    return false
                }
                if (isPlaceCompletedForTrail(pageBundle.bundleId, activeTrailID)) {
                    Log.d("Already checked into this place for this trail")
                    return false
                }

                //get waypoint index
                if (activeTrailBundle.getWaypointIndexForLinkedPlace(pageBundle) == -1) {
                    Log.d("Could not get waypoint index for place")
                    return false
                }

                val status = storeTrailCheckin(pageBundle.bundleId, activeTrailID)
                when (status) {
                    StoreTrailCheckinStatus.CHECKED_IN -> {
                        var message = Localiser.stringForIdentifier("TrailCompletionUpdate")
                        if (message != null) {
                            message =
                                if (message.contains("%d")) {
                                    // The localised text is given a 1-based position and the full
                                    // list size, which counts empty entries; e.g. a place third in
                                    // a list of 5 gives 3 and 5.
                                    String.format(message,
                                        trailLinkedPlaces.toList().indexOf(pageBundle.bundleId) + 1,
                                        trailLinkedPlaces.size)
                                } else {
                                    formatTrailMessage(message, pageBundle, activeTrailBundle, trailLinkedPlaces.toList())
                                }
                        } else {
                            message = "You have found another waypoint on the trail"
                        }
                        trailCheckInNotification(message, R.drawable.ic_trail_checkin, activeTrailID, false)
                    }
                    StoreTrailCheckinStatus.TRAIL_COMPLETE -> {
                        var message = Localiser.stringForIdentifier("TrailCompletionCompleted")
                        if (message == null) message = "You have completed the trail"
                        trailCheckInNotification(formatTrailMessage(message,
                                pageBundle,
                                activeTrailBundle,
                                trailLinkedPlaces.toList()),
                                R.drawable.ic_trail_complete,
                                activeTrailID,
                                true)

                        // Completing a trail makes any survey tied to this trail available.
                        SurveyBundleManager(context).updateSurveyAvailability(context, "trail", activeTrailID, true)
                    }
                }

                // Sent for both outcomes so listeners refresh progress views.
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(TRAIL_UPDATED_BROADCAST))
                return true
            }
        }

        return false
    }

    private fun formatTrailMessage(message: String,
                                   place: PageBundle,
                                   trail: TrailBundle,
                                   trailLinkedPlaces: List<String>): String {
        // Replaces the placeholder tokens; the position is 1-based, and a place not in the list
        // gives 0, since indexOf returns -1.
        return message
                .replace("%place%", place.getTitle())
                .replace("%trail%", trail.getTitle())
                .replace("%placeindex%", String.format("%d", trailLinkedPlaces.indexOf(place.bundleId) + 1))
                .replace("%placecount%", String.format("%d", trailLinkedPlaces.size))
    }

    // Badge methods
    private fun checkInToPlaceForTrail(place: PageBundle): Boolean {

        // Returns false without any notification when the user already holds this place's badge,
        // so a repeat visit does nothing.
        if (!this.checkInManager.userHasBadgeForPlace(place)) {
            this.checkInManager.awardUserBadgeForPlace(place)

            val badgeBundle: BadgesBundle = LanbeTroBundleManager.getSingletonBundle(
                context, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle

            // Notify user of earning this badge!
            val badgeGroup = badgeBundle.getBadgeGroupWithId(place.getBadgeGroups()[0])
            NotificationHelper.showBadgeAwardedNotification(context, place, badgeGroup)

            // keep a track of the unique check-ins
            this.checkInManager.checkInToday(place)

            // each place might have more than one related badge group

            for (badgeGroupId: String in place.getBadgeGroups()) {
                // A badge group id that does not resolve is skipped; the groups listed after it are
                // still checked.
                val badgeGroup = badgeBundle.getBadgeGroupWithId(badgeGroupId) ?: continue

                // should this user be awarded a new badge group?
                if (this.checkInManager.userHasAllBadgesInBadgeGroup(badgeGroup) && !this.checkInManager.userHasBadgeForBadgeGroup(badgeGroup)) {
                    this.checkInManager.awardUserBadgeForBadgeGroup(badgeGroup)
                    NotificationHelper.showBadgeGroupAwardedNotification(context, place, badgeGroup)
                }
            }

            // Counts fully collected groups across the whole bundle; if the bundle has no groups,
            // 0 equals 0 and the all-groups notification is shown.
            val completedGroups = badgeBundle.getBadgeGroups().count { this.checkInManager.userHasAllBadgesInBadgeGroup(it) }

            var allCompleted = completedGroups == badgeBundle.getBadgeGroups().size
            if (allCompleted) {
                NotificationHelper.showAllBadgeGroupsAwardedNotification(context)
            }

            return true
        }

        return false
    }

    private fun trailCheckInNotification(message: String,
                                         drawableResource: Int,
                                         trailId: String?,
                                         completed: Boolean) {
        Log.d("Trail check-in successful, creating notification: $message")
        // The cast requires the trail bundle to load; it does for callers in handleAutoCheckIn,
        // which have already loaded the same trail.
        val trailBundle = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null,
                TrailBundle::class.java) as TrailBundle
        NotificationHelper.showTrailCheckInNotification(context, trailBundle, message, completed, drawableResource)
    }

    /**
     * Gets the trail id for the active trail
     */
    fun activeTrail(): String? {
        // Returns null when no trail has been started or after stopTrail or resetTrail cleared it.
        return store().getString(PREF_ACTIVE_TRAIL, null)
    }

    /**
     * The preferences are looked up on every call; all methods share the same "TrailCompletion"
     * file.
     */
    private fun store(): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * The action string broadcast locally after a reset and after each non-badge auto
         * check-in.
         */
        val TRAIL_UPDATED_BROADCAST: String = "TRAIL_UPDATED_BROADCAST"
    }
}

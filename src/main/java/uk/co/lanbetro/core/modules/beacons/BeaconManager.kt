/*
 * Watches Estimote beacons to show configured notifications and to work out which place page the
 * user is in. setup must run before anything else because it fills the lateinit fields. After
 * that, updateAndStart downloads a configuration and calls startMonitoring, which registers one
 * monitoring region per beacon flagged monitor. Entering or leaving a region adds a range request,
 * and the ranging results go through detectedBeaconsUpdated. That method expires old requests,
 * fires notifications throttled by timestamps kept in SharedPreferences, updates currentPlaceId
 * and currentPlaceRegion, and broadcasts place changes locally. A region keeps being ranged while
 * at least one entry in rangeRequests refers to it.
 */
package uk.co.lanbetro.core.modules.beacons

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.LocalBroadcastManager

import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon as EstimoteBeacon
import com.estimote.coresdk.service.BeaconManager as EstimoteBeaconManager

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.cms.BeaconDownloader
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

/**
 * The Context given to setup is kept in a field of this process-wide object, which is why the lint
 * warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object BeaconManager {

    private val TAG = "BeaconManager"

    /**
     * Both action names are built from the Estimote manager's simple class name plus a suffix, so
     * receivers must register with these exact values rather than literal strings.
     */
    val BROADCAST_CURRENT_PLACE_CHANGED = EstimoteBeaconManager::class.java.getSimpleName() + "_CURRENT_PLACE_CHANGED"
    val BROADCAST_BEACONS_READY = EstimoteBeaconManager::class.java.getSimpleName() + "_BEACONS_READY"

    /**
     * Name of the SharedPreferences file that holds the last-fired timestamps, in milliseconds,
     * for notifications and places.
     */
    private const val PREFS = "beacons"
    private const val PREF_NOTIFICATION_TRIGGER_PREFIX = "trigger_notif_"
    private const val PREF_PLACE_TRIGGER_PREFIX = "trigger_place_"
    /**
     * Fixed notification IDs, one for beacon notifications and one for place notifications, so a
     * new notification of either kind replaces the one shown before it.
     */
    private const val NOTIFY_NOTIFICATION_ID = 2
    private const val NOTIFY_PLACE_ID = 3
    /**
     * Milliseconds (10 s) a non-constant range request may live before it is dropped on the next
     * ranging result.
     */
    private const val MAX_RANGING_TIME = 10 * 1000
    /**
     * Default place throttle in milliseconds (2 min), used only when the theme has no
     * min_place_trigger_interval.
     */
    private const val MIN_PLACE_TRIGGER_INTERVAL = 2 * 60 * 1000

    private lateinit var context: Context
    private lateinit var estimoteManager: EstimoteBeaconManager
    private lateinit var beaconDownloader: BeaconDownloader

    /**
     * Replaced as a whole by updateAndStart and read by startMonitoring and by the matching
     * helpers.
     */
    var configuration = BeaconsConfiguration()
    /**
     * Can hold several requests for the same region, because each region entry or exit appends a
     * new one.
     */
    private val rangeRequests = mutableListOf<BeaconRangeRequest>()
    /**
     * Stays null until the first service-ready callback; it holds region identifiers (beacon
     * internalIDs) so the next start can stop monitoring them.
     */
    private var currentRegionsBeingMonitored: List<String>? = null
    /**
     * Regions for which startRanging has been called, kept in step with rangeRequests so that each
     * region is started and stopped only once.
     */
    private val currentRangedRegions = mutableListOf<BeaconRegion>()
    var currentPlaceId: String? = null
    var currentPlaceRegion: BeaconRegion? = null
    var constantRanging = false
    private var rangingStarted: Date? = null

    /**
     * Reads the updater instance, key and URLs from the theme and wires the monitoring and ranging
     * listeners to this object.
     */
    fun setup(aContext: Context) {
        Log.d(TAG, "Initialising BeaconManager")

        context = aContext
        estimoteManager = EstimoteBeaconManager(context)

        val instance = Theme.getInstance().getString("modules.updater.instance")
        val key = Theme.getInstance().getString("modules.updater.key")
        val authUrl = Theme.getInstance().getString("modules.updater.auth_url")
        val beaconUrl = Theme.getInstance().getString("modules.updater.beacon_url")

        beaconDownloader = BeaconDownloader(context, instance, key, authUrl, beaconUrl)

        // Wire up Estimote beacon callbacks
        estimoteManager.setMonitoringListener(object : EstimoteBeaconManager.BeaconMonitoringListener {
            // While the updater module is enabled and its first update is still pending, entering
            // a region does nothing. Otherwise it adds a non-constant range request, which ranges
            // that region for about MAX_RANGING_TIME.
            override fun onEnteredRegion(region: BeaconRegion?, beacons: MutableList<EstimoteBeacon>?) {
                val prefs = PreferencesBundleRegistry(context)
                prefs.load()

                if (Theme.getInstance().getList("enabled_modules", String::class.java).contains("updater") &&
                        prefs.isFirstUpdateRequired()) {
                    // Do nothing until first update complete too
                } else {
                    if (region == null) return

                    Log.d(TAG, "Entered region ${region.proximityUUID}, ${region.major}, ${region.minor}")
                    val request = BeaconRangeRequest(region, false)
                    this@BeaconManager.addRangeRequest(request)
                }
            }

            // We left a monitored Beacon region.
            // If we are in a place, range the region again so an empty result clears the current place
            override fun onExitedRegion(region: BeaconRegion?) {
                // A new range request is added only when a current place is set, so that an empty
                // result for that region can clear it.
                if (region == null) return

                Log.d(TAG, "Exited region ${region.proximityUUID}, ${region.major}, ${region.minor}")

                if (currentPlaceRegion != null) {
                    val request = BeaconRangeRequest(region, false)
                    this@BeaconManager.addRangeRequest(request)
                }
            }
        })

        estimoteManager.setRangingListener(object : EstimoteBeaconManager.BeaconRangingListener {
            // Every ranging callback, including empty ones, goes to detectedBeaconsUpdated.
            override fun onBeaconsDiscovered(region: BeaconRegion?, list: MutableList<EstimoteBeacon>?) {
                detectedBeaconsUpdated(region, list)
            }
        })
    }

    /**
     * Disconnecting first means a repeated call reconnects and registers regions again from the
     * current configuration.
     */
    fun startMonitoring() {
        estimoteManager.disconnect()
        estimoteManager.connect(object : EstimoteBeaconManager.ServiceReadyCallback {
            override fun onServiceReady() {
                Log.d(TAG, "Connected to Estimote manager")

                // We just shove in one region for each beacon, which will also be returned
                // by ranging.
                // TODO: Consider telling ranging to range for a list of arbitrary Beacons rather than Regions?

                currentRegionsBeingMonitored?.forEach {
                    // Earlier regions are stopped by their identifier, so beacons dropped from a
                    // new configuration are no longer monitored.
                    estimoteManager.stopMonitoring(it)
                }

                val beacons = configuration.beacons.filter { it.monitor }
                // Each region is named after the beacon's internalID, which is the value kept in
                // currentRegionsBeingMonitored. UUID.fromString throws on a malformed
                // proximityUUID.
                val regions = beacons.map { BeaconRegion(it.internalID, UUID.fromString(it.proximityUUID), it.major, it.minor) }
                regions.forEach {
                    estimoteManager.startMonitoring(it)
                    Log.d(TAG, "Monitoring ${it.proximityUUID}, ${it.major}, ${it.minor}")
                }

                currentRegionsBeingMonitored = beacons.map { it.internalID }
                Log.d(TAG, "Now monitoring ${currentRegionsBeingMonitored!!.size} regions")
            }
        })
    }

    /**
     * The existing configuration and monitoring stay as they are when the download fails or the
     * configuration cannot be built; BEACONS_READY is only broadcast after monitoring restarts.
     */
    fun updateAndStart() {
        Log.d(TAG, "Attempting to update beacons")

        beaconDownloader.update { success ->
            if (success) {
                Log.d(TAG, "Creating beacons configuration")
                val config = beaconDownloader.createBeaconConfiguration()
                if (config != null) {
                    configuration = config
                    startMonitoring()
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_BEACONS_READY))
                } else {
                    Log.d(TAG, "Beacon monitoring not started as configuration could not be read")
                }
            } else {
                Log.d(TAG, "Beacon data could not be retrieved")
            }
        }
    }

    // Handle ranging updates
    fun detectedBeaconsUpdated(region: BeaconRegion?, currentDetectedBeacons: MutableList<EstimoteBeacon>?) {
        // An empty or null result means no beacons are in range for this region.
        if (currentDetectedBeacons == null || currentDetectedBeacons.size == 0) {
            // If the beacon which has just left the region was the one containing the current place,
            // then we should clear the current place (and notify the UI)
            if (region == currentPlaceRegion) {
                Log.d(TAG, "No longer in $currentPlaceId")
                currentPlaceId = null
                currentPlaceRegion = null
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
            }

            // Requests past their time end here too, so ranging asked for on a region exit stops.
            rangeRequests.filter { !it.constantRanging && System.currentTimeMillis() - it.started.time > MAX_RANGING_TIME }.forEach { removeRangeRequest(it) }

            Log.d(TAG, "Ranging returned no beacons")
        } else {
            // Expired requests are gathered first and removed afterwards, because removing from
            // rangeRequests inside its own forEach would throw ConcurrentModificationException.
            val toBeRemoved = mutableListOf<BeaconRangeRequest>()
            val potentialRegionsToStopRanging = mutableSetOf<BeaconRegion>()

            rangeRequests.forEach {
                // Expiry is checked on every ranging result (for an empty one above). Constant
                // requests never expire here.
                if (!it.constantRanging && System.currentTimeMillis() - it.started.time > MAX_RANGING_TIME) {
                    toBeRemoved += it
                    potentialRegionsToStopRanging += it.region
                }
            }

            rangeRequests.removeAll(toBeRemoved)
            // Ranging stops only for expired regions that no remaining request still refers to.
            stopRangingForRegionsIfDeleted(potentialRegionsToStopRanging)

            Log.d(TAG, "Ranging returned beacons")

            // All beacons in this result are matched against one shared timestamp.
            val rightNow = Date()
            var placeIdTriggered: String? = null
            var currentPlaceRegionUpdated: BeaconRegion? = null
            var haveTriggeredPlace = false

            val candidates = currentDetectedBeacons
                    .map {
                        // Each beacon is paired with the proximity band the Estimote library works
                        // out for it.
                        Pair(it, RegionUtils.computeProximity(it))
                    }

            candidates.forEach { pair ->
                val beacon = pair.first
                // IMMEDIATE, NEAR and FAR map across directly; any other value, such as an unknown
                // proximity, counts as ENTER.
                val notificationDistance = when (pair.second) {
                    Proximity.IMMEDIATE -> BeaconNotificationDistance.IMMEDIATE
                    Proximity.NEAR -> BeaconNotificationDistance.NEAR
                    Proximity.FAR -> BeaconNotificationDistance.FAR
                    else -> BeaconNotificationDistance.ENTER
                }
                val notifications = configuration.notificationsTriggeredBy(
                        beacon.proximityUUID.toString(),
                        beacon.major,
                        beacon.minor,
                        rightNow,
                        notificationDistance
                )

                Log.d(TAG, "Found beacon ${beacon.proximityUUID}, ${beacon.major}, ${beacon.minor} - with distance ${notificationDistance}, matching ${notifications.size} notifications")

                // Filter out notifications that have been triggered recently
                val filteredNotifications = notifications.filterNot {
                    // With no stored timestamp the value read is 0 (the epoch), so a notification
                    // that never fired is never treated as recent.
                    notificationTriggeredRecently(it)
                }

                // Trigger the notifications
                filteredNotifications.forEach {
                    // The timestamp is stored before the notification is shown, so it still counts
                    // as fired when triggerNotification returns early on a bad URL.
                    recordNotificationFired(it)
                    triggerNotification(it)
                }

                // Once a place notification fires in this result, later beacons are not checked
                // for places. Example: beacon A maps to place P1, fired a minute ago, and beacon B
                // maps to P2. A makes P1 the current place without firing, B is still checked and
                // may fire P2, but the current place stays P1.
                if (!haveTriggeredPlace) {
                    // Check beacons for a place until one place has been triggered
                    val page = placeTriggeredByBeacon(beacon.proximityUUID.toString(), beacon.major, beacon.minor)

                    // If we've found a place
                    if (page != null) {

                        // Only the first place found in a result becomes the current place; the
                        // change broadcast goes out only when it differs from the previous one.
                        if (placeIdTriggered == null) {
                            placeIdTriggered = page.bundleId

                            // and we weren't in that place already
                            if (currentPlaceId != placeIdTriggered) {

                                // notify the UI
                                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
                            }

                            // The stored region is the ranged region, not one built from the
                            // matching beacon.
                            currentPlaceRegionUpdated = region
                        }


                        // The place still becomes current when it is throttled; only its
                        // notification is held back.
                        if (!placeTriggeredRecently(page)) {

                            // let's trigger a notification that we're there
                            Log.d(TAG, "Triggering notification for place ${page.title}")
                            triggerPlace(page)
                            recordPlaceFired(page)
                            haveTriggeredPlace = true
                        }
                    }
                }
            }

            // When no detected beacon maps to a place, the current place becomes null and the UI is
            // told. The current place region is only replaced when a place was found.
            if (placeIdTriggered == null && currentPlaceId != null) {
                // Leaving every place is broadcast once, at the moment currentPlaceId goes from
                // set to null.
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
            }
            // Each non-empty result overwrites the current place, so a result without a place
            // beacon clears it.
            currentPlaceId = placeIdTriggered

            if (currentPlaceId != null) {
                currentPlaceRegion = currentPlaceRegionUpdated
            }

            Log.d(TAG, "Setting current place to $currentPlaceId")

            rangeRequests.forEach {
                if (it.region == region) {
                    // Callbacks run only for requests on this region that survived expiry, and
                    // they get the raw list of detected beacons.
                    it.requestCallback?.invoke(currentDetectedBeacons, region)
                }
            }
        }
    }

    private fun placeTriggeredRecently(place: PageBundle): Boolean {
        // A place that never fired reads as time 0, so it is never throttled.
        val date = Date(preferences().getLong(placePrefKey(place), 0))
        val minInterval: Int = if (Theme.getInstance().has("modules.beacons.min_place_trigger_interval")) {
            // The theme value is in seconds. Example: 300 gives 300000 ms, so a place fired 240000
            // ms ago is still treated as recent.
            Theme.getInstance().getInt("modules.beacons.min_place_trigger_interval") * 1000
        } else {
            MIN_PLACE_TRIGGER_INTERVAL
        }

        return (System.currentTimeMillis() - date.time) < minInterval
    }

    private fun notificationTriggeredRecently(notification: BeaconNotification): Boolean {
        val date = Date(preferences().getLong(notificationPrefKey(notification), 0))

        // There are two throttling modes: a rolling five-minute window, or once per calendar day.
        val allow = Theme.getInstance().getBoolean("modules.beacons.allow_trigger_every_5_mins")

        return if (allow) {
            // return true if within the last 5 mins
            (((Date().time - date.time) / 1000) < (5 * 60))
        } else {
            // Dates are compared as day strings in the default time zone. A notification fired at
            // 23:59 is allowed again at 00:01.
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            (formatter.format(date) == formatter.format(Date())).apply {
                if (this) {
                    Log.d(TAG, "Notification ${notification.notificationID} already fired today")
                } else {
                    Log.d(TAG, "Notification ${notification.notificationID} not fired today")
                }
            }
        }
    }

    private fun recordNotificationFired(notification: BeaconNotification) {
        // apply() writes asynchronously, while the in-memory preferences change at once, so a
        // later check in the same result sees the new value.
        preferences().edit().putLong(notificationPrefKey(notification), System.currentTimeMillis()).apply()
    }

    private fun recordPlaceFired(place: PageBundle) {
        preferences().edit().putLong(placePrefKey(place), System.currentTimeMillis()).apply()
    }

    /**
     * A notification whose URL cannot be parsed, or for which no intent can be built, is skipped
     * with nothing shown.
     */
    private fun triggerNotification(notification: BeaconNotification) {
        Log.d(TAG, "Triggered notification ${notification.notificationID}")

        val url = try {
            URI.create(notification.url)
        } catch (e: Throwable) {
            return
        }

        val intent = buildIntentFromUrl(context, url, null) ?: return

        val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(Theme.getInstance().getString("modules.beacons.notification_title"))
                .setContentText(notification.message)
                .setSound(Uri.parse("android.resource://${context.getPackageName()}/${R.raw.beatle}"))

        // The back stack puts PlaceActivity's parent activities before the target intent, so Back
        // from the notification target goes through them.
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(PlaceActivity::class.java)
        stackBuilder.addNextIntent(intent)

        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps its identity but
        // takes the new intent's extras.
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFY_NOTIFICATION_ID, builder.build())
    }

    private fun triggerPlace(place: PageBundle) {
        Log.d(TAG, "Triggered place ${place.bundleId}")

        // Unlike triggerNotification, this parse is not guarded, so a bundleId that is not valid
        // in a URI throws here.
        val url = URI.create("wt://place/${place.bundleId}")

        val intent = buildIntentFromUrl(context, url, null) ?: return
        // This extra marks that the page was opened from a beacon-triggered place notification.
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON", true)

        val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(Theme.getInstance().getString("modules.beacons.place_title"))
                .setContentText(
                        String.format(
                                Theme.getInstance().getString("modules.beacons.place_message"),
                                place.title
                        )
                )
                .setSound(Uri.parse("android.resource://${context.getPackageName()}/${R.raw.beatle}"))

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(PlaceActivity::class.java)
        stackBuilder.addNextIntent(intent)

        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFY_PLACE_ID, builder.build())
    }

    /**
     * Only the first configured beacon ID matching the UUID, major and minor is used, and of the
     * place bundles only the first with that beaconId is returned.
     */
    private fun placeTriggeredByBeacon(proximityUUID: String, major: Int, minor: Int): PageBundle? {
        val ids = configuration.beaconIdsMatching(proximityUUID, major, minor)
        val beaconId = ids.firstOrNull() ?: return null

        return LanbeTroBundleManager
                .getBundles(context, "PageBundles", "place", PageBundle::class.java)
                // Keep ones with the correct beaconId
                .firstOrNull { it.beaconId == beaconId }

    }

    /**
     * The request is always appended, but ranging starts only when the region (by the library's
     * equality) is not already ranged.
     */
    fun addRangeRequest(request: BeaconRangeRequest) {
        rangeRequests += request
        if (!currentRangedRegions.contains(request.region)) {
            estimoteManager.startRanging(request.region)
            currentRangedRegions += request.region
            Log.d(TAG, "Start ranging ${request.region}")
        }
    }

    fun removeRangeRequest(request: BeaconRangeRequest) {
        // The list's minusAssign removes only the first equal request; ranging stops only if no
        // request for the region remains.
        rangeRequests -= request
        stopRangingForRegionsIfDeleted(setOf(request.region))
    }

    /**
     * A region is stopped and forgotten only once no request in rangeRequests refers to it.
     */
    private fun stopRangingForRegionsIfDeleted(potentialRegionsToStopRanging: Set<BeaconRegion>) {
        potentialRegionsToStopRanging.forEach { potentiallyInactiveRegion ->
            if (!rangeRequests.any { it.region == potentiallyInactiveRegion }) {
                estimoteManager.stopRanging(potentiallyInactiveRegion)
                currentRangedRegions -= potentiallyInactiveRegion
                Log.d(TAG, "Stop ranging $potentiallyInactiveRegion")
            }
        }
    }

    /**
     * The prefix already ends in an underscore, so a notification with ID 7 gets the key
     * "trigger_notif__7". Changing this format makes every stored timestamp unreachable.
     */
    private fun notificationPrefKey(notification: BeaconNotification) = "${PREF_NOTIFICATION_TRIGGER_PREFIX}_${notification.notificationID}"

    private fun placePrefKey(place: PageBundle) = "${PREF_PLACE_TRIGGER_PREFIX}_${place.bundleId}"

    /**
     * Private-mode preferences, read on each call and shared by the place and notification
     * throttles.
     */
    private fun preferences() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

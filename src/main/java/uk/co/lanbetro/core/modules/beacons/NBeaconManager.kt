/*
 * Wraps the AltBeacon BeaconManager to monitor one beacon region and, while inside it, range
 * nearby beacons and pass them to named handlers. setup configures scanning and installs a range
 * notifier, while start and stop replace the RegionBootstrap that drives didEnterRegion and
 * didExitRegion. Each ranging cycle converts beacons to NBeacon, asks the database for matching
 * callbacks, records an execution, runs the handler registered under that callback's name, then
 * checks whether ranging should stop. Lifecycle events set a background flag so that continuous
 * ranging runs only in the foreground and resumes on return.
 */
package uk.co.lanbetro.core.modules.beacons

import android.app.Notification
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.os.RemoteException
import java.util.Date
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.powersave.BackgroundPowerSaver
import org.altbeacon.beacon.startup.BootstrapNotifier
import org.altbeacon.beacon.startup.RegionBootstrap
import trikita.log.Log
import uk.co.lanbetro.core.theme.Theme

class NBeaconManager(private val context: Context) : BootstrapNotifier, LifecycleObserver {

    private val beaconManager: BeaconManager
    private val backgroundPowerSaver: BackgroundPowerSaver
    private val db: NBeaconDatabase

    private var regionBootstrap: RegionBootstrap? = null
    /**
     * Set only by start and cleared by stop; setup builds a bootstrap without setting it.
     */
    private var monitoring: Boolean = false

    /**
     * Kept in memory only; didRange runs a database callback only when a handler with the same
     * name is present.
     */
    private var callbackHandlers: MutableMap<String, (NBeacon) -> Unit>
    /**
     * Null means not ranging; otherwise this is the start time measured against rangingTimeout.
     */
    private var rangingStarted: Date? = null
    var continuousRanging: Boolean = false
    private var isAppInBackground: Boolean = false
    /**
     * Set when a timeout stops continuous ranging in the background, so appEnteredForeground knows
     * to resume it.
     */
    var rangingBeforeEnteredBackground: Boolean = false

    init {
        this.beaconManager = BeaconManager.getInstanceForApplication(context)
        this.backgroundPowerSaver = BackgroundPowerSaver(context)
        this.db = NBeaconDatabase(context)
        this.callbackHandlers = mutableMapOf()
    }

    fun setup(foregroundServiceNotification: Notification, notificationId: Int) {
        // Scan settings and the parser are applied only while no consumer is bound, so a call made
        // after binding leaves them as they are and does not append the parser again.
        if (!beaconManager.isAnyConsumerBound) {
            this.beaconManager.foregroundScanPeriod = 5100L
            this.beaconManager.foregroundBetweenScanPeriod = 2000L
            this.beaconManager.backgroundScanPeriod = 5100L
            this.beaconManager.backgroundBetweenScanPeriod = 2000L
            this.beaconManager.setRegionStatePersistenceEnabled(false)
            this.beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
            this.beaconManager.enableForegroundServiceScanning(foregroundServiceNotification, notificationId)
        }

        // Clearing first keeps a single notifier, so repeated setup calls do not deliver each
        // ranging result more than once.
        beaconManager.removeAllRangeNotifiers()
        beaconManager.addRangeNotifier(object : RangeNotifier {
            override fun didRangeBeaconsInRegion(beacons: Collection<Beacon>, region: Region?) {
                this@NBeaconManager.didRangeBeacons(beacons, region)
            }
        })

        // Null major and minor leave those identifiers open, so any beacon with this UUID is in
        // the region.
        val region = Region(context.packageName, Identifier.parse("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"), null, null)

        // A bootstrap from an earlier setup or start is disabled, so only one monitors the region.
        this.regionBootstrap?.disable()
        this.regionBootstrap = RegionBootstrap(this, region)
    }

    fun start() {
        // While a registration is open, start is skipped; endRegistration(true) calls it
        // afterwards.
        if (isRegistering) {
            return
        }

        val callbacks = db.callbacks(null)
        if (callbacks.isEmpty()) {
            Log.d("No registered callbacks so not starting monitoring")
            return
        }

        // Any current bootstrap is disabled before a new one is built, so repeated start calls
        // leave just one.
        this.stop()

        val region = this.regionToMonitor()
        if (region != null) {
            this.monitoring = true
            this.regionBootstrap = RegionBootstrap(this, region)
            Log.d("Started monitoring to " + region.uniqueId)
        }
        else {
            Log.d("Could not determine region to monitor")
        }
    }

    fun stop() {
        if (this.regionBootstrap != null) {
            try {
                // A failure to disable is logged and ignored, so the reference is still cleared
                // below.
                this.regionBootstrap?.disable()
            }
            catch (e: Exception) {
                Log.d("Error disabling region bootstrap service")
            }
            this.monitoring = false
        }

        this.regionBootstrap = null
    }

    private fun regionToMonitor(): Region? {
        if (!Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            return null
        }

        // The list only decides whether a region is returned; the region is the same fixed one
        // setup builds, whatever the list holds.
        var monitorUUIDs = Theme.getInstance().getList("modules.beacons.monitor_uuids", String::class.java)
        if (monitorUUIDs.firstOrNull() == null)
            return null
        else
            return Region(context.packageName, Identifier.parse("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"), null, null)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @Throws(RemoteException::class)
    fun appEnteredForeground() {
        this.isAppInBackground = false
        // Resumes only ranging that a background timeout stopped; a forced stop on region exit
        // never sets the flag.
        if (this.monitoring && this.continuousRanging && this.rangingBeforeEnteredBackground) {
            val region = this.regionToMonitor()
            if (region != null) {
                this.startRanging(region)
                this.rangingBeforeEnteredBackground = false
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun appEnteredBackground() {
        this.isAppInBackground = true
        val region = this.regionToMonitor()
        if (region != null) {
            // With the background flag already set, the continuous-ranging exemption no longer
            // applies, so ranging past its timeout stops now.
            this.stopRangingIfNeeded(region, false)
        }
    }

    fun startRegistration() {
        // isRegistering lives in the companion object and is shared by every instance.
        isRegistering = true
    }

    fun endRegistration(shouldStart: Boolean) {
        isRegistering = false

        if (shouldStart) {
            this.start()
        }
    }

    fun registerBeacon(beacon: NBeacon) {
        // start rebuilds the bootstrap, so monitoring restarts after each registration unless a
        // registration is open.
        this.db.registerBeacon(beacon)
        this.start()
    }

    fun registerCallback(callback: BeaconCallback) {
        this.db.updateCallback(callback)
    }

    fun registerCallbackHandler(callbackName: String, handler: (NBeacon) -> Unit) {
        this.callbackHandlers[callbackName] = handler
    }

    fun clearBeacons() {
        db.clearRegisteredBeacons()
    }

    fun clearExecutions() {
        db.clearExecutions()
    }

    fun startRanging(region: Region) {
        this.rangingStarted = Date()
        this.beaconManager.startRangingBeaconsInRegion(region)
    }

    fun startRangingDefaultRegion() {
        if (this.rangingStarted != null) {
            return
        }

        val region = this.regionToMonitor()
        if (region != null) {
            this.startRanging(region)
        }
    }

    fun stopRangingIfNeeded(region: Region, force: Boolean) {
        // A forced stop ignores continuous ranging and the timeout, and does not mark ranging for
        // resumption.
        if (force) {
            this.rangingStarted = null
            this.beaconManager.stopRangingBeaconsInRegion(region)
            Log.d("Ranging stopped (force)")
            return
        }

        // Continuous ranging in the foreground never times out.
        if (this.continuousRanging && !this.isAppInBackground) {
            return
        }

        val rangingStarted = this.rangingStarted
        if (rangingStarted != null) {
            val now = Date()
            // Example: ranging started at 0 ms; a check at 9000 ms keeps ranging, one at 10200 ms
            // stops it.
            if (now.time - rangingStarted.time >= rangingTimeout) {
                this.rangingStarted = null
                this.beaconManager.stopRangingBeaconsInRegion(region)
                Log.d("Ranging stopped as timeout")

                if (this.isAppInBackground && this.continuousRanging) {
                    this.rangingBeforeEnteredBackground = true
                }
            }
        }
    }

    // BootstrapNotifier methods
    override fun getApplicationContext(): Context {
        return this.context
    }

    override fun didEnterRegion(region: Region?) {
        synchronized(this) {
            // Synchronized with didExitRegion; entering again while ranging keeps the original
            // start time.
            if (this.rangingStarted == null && region != null) {
                Log.d("Entered region")
                startRanging(region)
            }
        }
    }

    override fun didExitRegion(region: Region?) {
        synchronized(this) {
            if (region != null) {
                this.stopRangingIfNeeded(region, true)
            }
        }
    }

    override fun didDetermineStateForRegion(state: Int, region: Region?) {

    }

    private fun didRangeBeacons(beacons: Collection<Beacon>, region: Region?) {
        if (region != null) {
            val convertedBeacons = ArrayList<NBeacon>(beacons.size)
            for (beacon in beacons) {
                convertedBeacons.add(this.internalBeaconFromBeacon(beacon))
            }

            this.didRange(convertedBeacons, region)
        }
    }

    private fun internalBeaconFromBeacon(beacon: Beacon): NBeacon {
        var distanceRange: BeaconDistance
        // Example: a distance of 1.3 m gives NEAR; 40 m or more gives UNKNOWN.
        if (beacon.distance < 0.5) {
            distanceRange = BeaconDistance.IMMEDIATE
        }
        else if (beacon.distance < 2) {
            distanceRange = BeaconDistance.NEAR
        }
        else if (beacon.distance < 40) {
            distanceRange = BeaconDistance.FAR
        }
        else {
            distanceRange = BeaconDistance.UNKNOWN
        }

        val uuid = beacon.id1.toUuid().toString().toUpperCase()
        // Major, a space, then minor padded to two digits: major 7 and minor 3 give "7 03", minor
        // 123 gives "7 123".
        val internalID = String.format("%d %02d", beacon.id2.toInt(), beacon.id3.toInt())

        return NBeacon(internalID, uuid,
                beacon.id2.toInt(), beacon.id3.toInt(),
                distanceRange)
    }

    private fun didRange(beacons: List<NBeacon>, region: Region) {
        val now = Date()
        for (beacon in beacons) {
            // internalBeaconFromBeacon always fills all three, so these skips only satisfy the
            // nullable types.
            val major = beacon.major ?: continue
            val minor = beacon.minor ?: continue
            val distance = beacon.distance ?: continue

            val callbacks = db.matchingCallbacks(beacon.proximityUUID, major, minor, distance, now)
            for (callback in callbacks) {
                val handler = this.callbackHandlers[callback.name]
                if (handler != null) {
                    // The execution is recorded before the handler runs, and only for callbacks
                    // that have a handler.
                    db.addExecution(callback, beacon, now)
                    handler(beacon)
                }
            }
        }

        // Every ranging result ends with this check, which is how the timeout takes effect.
        this.stopRangingIfNeeded(region, false)
    }

    companion object {
        var isRegistering: Boolean = false
        const val rangingTimeout = 10000
    }
}

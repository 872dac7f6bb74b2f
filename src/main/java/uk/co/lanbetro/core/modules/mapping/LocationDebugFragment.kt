/*
 * Produces a diagnostic readout for GPS-triggered place alerts. Each tap of the update button
 * reads the app-wide last known location and picks the nearest place bundle that has no beacon id.
 * It then reports, in turn, whether that place is on the active trail (when the theme requires
 * it), whether the user is inside its trigger radius, and whether it was already visited today.
 * setupContentLayout must run before update, because it binds the lateinit text views that update
 * writes to.
 */
package uk.co.lanbetro.core.modules.mapping

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.app.BaseApplication
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class LocationDebugFragment : BaseFragment() {
    private lateinit var locationTextView: TextView
    private lateinit var nearestPlaceTextView: TextView
    private lateinit var placeToTriggerTextView: TextView
    private lateinit var triggeredTodayTextView: TextView

    override fun getContentLayout(): Int = R.layout.activity_location_debug

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // The !! throws if no view is passed, and it lets the following findViewById calls treat
        // contentView as non-null.
        locationTextView       = contentView!!.findViewById(R.id.txtLocation)
        nearestPlaceTextView   = contentView.findViewById(R.id.txtNearestPlace)
        placeToTriggerTextView = contentView.findViewById(R.id.txtPlaceToTrigger)
        triggeredTodayTextView = contentView.findViewById(R.id.txtTriggeredToday)

        val updateButton = contentView.findViewById<Button>(R.id.btnUpdate)
        updateButton.setOnClickListener { update() }
    }

    private fun update() {
        // A detached fragment has no context, so the tap is ignored; the bundle lookup and
        // CheckInManager below both need one.
        val context = context ?: return

        val lastKnownLocation = BaseApplication.mLastKnownLocation

        // On this path only the location text changes; the other three views keep whatever an
        // earlier tap wrote.
        if (lastKnownLocation == null) {
            locationTextView.text = "No location set"
            return
        }

        locationTextView.text = "Lat ${lastKnownLocation.latitude} lon ${lastKnownLocation.longitude}"

        // Bundles are reloaded on every tap; an empty list leaves nearestPlace null and ends at
        // the "No places" message.
        val bundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)

        // Find the nearest place
        var nearestPlace: PageBundle? = null
        val checkInManager = CheckInManager(context)

        for (bundle in bundles) {
            // Places with a beacon are skipped
            if (bundle.beaconId != null)
                continue

            // The first eligible bundle is taken without measuring. Later ones replace it only
            // when strictly closer, so ties keep the earlier one: distances 300, 120, 120 pick the
            // second bundle.
            if (nearestPlace == null) {
                nearestPlace = bundle
                continue
            }

            // Temporary locations which I can calculate distances from
            val location = Location("fake")
            location.latitude  = bundle.latitude
            location.longitude = bundle.longitude
            val nearestLocation = Location("fake")
            nearestLocation.latitude  = nearestPlace.latitude
            nearestLocation.longitude = nearestPlace.longitude

            // distanceTo gives metres as a Float, and both distances are recomputed for every
            // bundle in the loop.
            if (lastKnownLocation.distanceTo(location) < lastKnownLocation.distanceTo(nearestLocation)) {
                nearestPlace = bundle
            }
        }

        if (nearestPlace == null) {
            nearestPlaceTextView.text = "No places which are eligible for GPS trigger"
            placeToTriggerTextView.text = ""
            triggeredTodayTextView.text = ""
            return
        }

        // Once the nearest place is rejected here, no other place is tried, and the trigger text
        // views are cleared of whatever an earlier tap wrote.
        if (Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only")
            && !LocationService.isPlaceRelatedToActiveTrail(context, nearestPlace)) {
            nearestPlaceTextView.text = "${nearestPlace.title} is the nearest place but not on the active trail"
            placeToTriggerTextView.text = ""
            triggeredTodayTextView.text = ""
            return
        }

        // The winning place's distance is measured again here because the loop keeps only the
        // bundle, not its distance.
        val nearestLocation = Location("fake")
        nearestLocation.latitude  = nearestPlace.latitude
        nearestLocation.longitude = nearestPlace.longitude

        val nearestDistance = lastKnownLocation.distanceTo(nearestLocation)
        nearestPlaceTextView.text = "${nearestPlace.title}, ${nearestDistance}m away"

        // The comparison is strict: with a radius of 50 and a distance of exactly 50.0, the place
        // reports as too far away.
        if (nearestDistance < nearestPlace.triggerRadius) {
            placeToTriggerTextView.text = "This place would trigger"

            if (checkInManager.visitedToday(nearestPlace)) {
                // The value is divided by 1000 before being labelled in seconds; for example,
                // 90000 is shown as 90s.
                val sinceLastVisit = checkInManager.timeSinceLastVisit(nearestPlace) / 1000
                triggeredTodayTextView.text = "Already triggered today ${sinceLastVisit}s ago"
            } else {
                triggeredTodayTextView.text = "Should show notification"
            }

        } else {
            placeToTriggerTextView.text = "Place too far away to trigger (trigger distance ${nearestPlace.triggerRadius}, my distance ${nearestDistance})"
            triggeredTodayTextView.text = ""
        }
    }
}

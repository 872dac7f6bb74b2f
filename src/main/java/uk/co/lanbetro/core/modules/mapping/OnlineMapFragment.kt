/*
 * Hosts a MapView. Once the map is ready, it draws an optional trail route plus the pins chosen by
 * a filter, then fits the camera to them. The arguments decide the trail, route-only mode, the
 * starting badge-group filter, a waypoint to open and whether to show the completion message. Each
 * redraw clears the map and rebuilds markerActions, routePoints and pinPoints together, so marker
 * taps and camera fitting follow what is currently drawn. The filter dialog changes pinFilter and
 * triggers a redraw, and location updates move a single user marker.
 */
package uk.co.lanbetro.core.modules.mapping

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.map.MapPinDrawable
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * The map: pins for the places, filtered by badge group or swapped for the trails' start pins,
 * and, given a route, the trail's track and numbered waypoints. Tapping a place opens it, a trail
 * start pin opens the trail and a waypoint opens its WaypointInformationDialog. Messages such as
 * a completed trail show in the MapTransparentDialog over the map.
 */
class OnlineMapFragment : BaseFragment(), OnMapReadyCallback, WaypointInformationDialog.WaypointInformationDialogListener {

    companion object {
        /**
         * These are argument keys read in setupContentLayout and onMapReady. The route extra names
         * a TrailBundle id, and the waypoint extra is a zero-based index into the trail's
         * waypoints.
         */
        const val DEFAULT_FILTER_EXTRA = "DEFAULT_FILTER_EXTRA"
        const val ROUTE_BUNDLE_ID_EXTRA = "ROUTE_BUNDLE_ID_EXTRA"
        const val SHOW_ONLY_ROUTE_EXTRA = "SHOW_ONLY_ROUTE_EXTRA"
        const val SHOW_WAYPOINT_EXTRA = "SHOW_WAYPOINT_EXTRA"
        const val SHOW_TRAIL_COMPLETED_EXTRA = "SHOW_TRAIL_COMPLETED_EXTRA"

        /**
         * The padding is in dp around the fitted bounds and is converted to pixels through the
         * theme. USER_ZOOM is used only when there are no route or pin points to fit.
         */
        private const val CAMERA_PADDING_DP = 48
        private const val USER_ZOOM = 15f
    }

    /**
     * Which pins are shown besides the route: every place, one badge group's places, or the
     * trails' start pins.
     */
    private sealed class PinFilter {
        object All : PinFilter()
        class Group(val badgeGroup: BadgeGroup) : PinFilter()
        object Trails : PinFilter()
    }

    /**
     * Both stay null until setup and onMapReady have run, so every drawing and camera step returns
     * early before then.
     */
    private var mapView: MapView? = null
    private var map: GoogleMap? = null
    /**
     * This is assigned in setupContentLayout. showTrailCompleted depends on that having happened
     * before it is called.
     */
    private lateinit var mapDialog: MapTransparentDialog

    private var trail: TrailBundle? = null
    /**
     * This is true only when a trail was loaded and the argument asks for it. It hides the filter
     * button and skips every pin, leaving just the route.
     */
    private var showOnlyRoute = false
    private var pinFilter: PinFilter = PinFilter.All

    // What a tap on each marker does, and the points the camera fits
    private val markerActions = mutableMapOf<Marker, () -> Unit>()
    private val routePoints = mutableListOf<LatLng>()
    private val pinPoints = mutableListOf<LatLng>()
    /**
     * The reference is kept so that location updates move one marker instead of adding another.
     * drawMap resets it to null because map.clear removes the marker.
     */
    private var userMarker: Marker? = null

    override fun getContentLayout(): Int = R.layout.fragment_online_map

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        val contentView = contentView ?: return

        // With no route id, trail stays null. That means no route is drawn, the route-description
        // menu item is removed, and no waypoint or completion message is shown.
        trail = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null)?.let { routeId ->
            LanbeTroBundleManager.getBundle(context, routeId, TrailBundle.CONTAINER, null, TrailBundle::class.java)
        }
        showOnlyRoute = trail != null && getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)

        // A default filter names a badge group by its id
        val defaultFilter = getArgumentString(DEFAULT_FILTER_EXTRA, null)
        // An id that matches no badge group leaves the filter at All.
        val defaultGroup = getBadgeGroups().find { it.id == defaultFilter }
        if (defaultGroup != null) {
            pinFilter = PinFilter.Group(defaultGroup)
        }

        mapDialog = MapTransparentDialog(contentView)
        setHasOptionsMenu(true)

        val filterButton = contentView.findViewById<Button>(R.id.btn_map_filter)
        if (showOnlyRoute) {
            filterButton.visibility = View.GONE
        } else {
            filterButton.text = getString("map_filter_button")
            Theme.getInstance().themeButton(filterButton, null)
            filterButton.setOnClickListener { showFilterDialog() }
        }

        val mapView = contentView.findViewById<MapView>(R.id.map_view)
        this.mapView = mapView
        // The MapView receives onCreate with the saved state before getMapAsync. The resume, pause
        // and destroy overrides below forward the rest of its lifecycle.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.online_map, menu)
        // The route description is offered only while a trail is shown
        if (trail == null) {
            menu?.removeItem(R.id.action_route_description)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // This item remains in the menu only when trail was set, so the id passed is the shown
            // trail's bundle id.
            R.id.action_route_description -> startActivity(Intent(context, RouteDescriptionActivity::class.java)
                    .putExtra(RouteDescriptionFragment.EXTRA_ROUTE_ID, trail?.bundleId))
            R.id.action_location_debug -> startActivity(Intent(context, LocationDebugActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        mapView?.onDestroy()
        super.onDestroyView()
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map
        // Returning true consumes the tap for markers that have an action, which skips the map's
        // default handling. The user marker, and pin-only place markers, return false and keep
        // that default behaviour.
        map.setOnMarkerClickListener { marker ->
            val action = markerActions[marker]
            if (action != null) {
                action()
                true
            } else {
                false
            }
        }

        // The map is drawn before fitting so that routePoints and pinPoints are filled. This first
        // fit jumps without animation.
        drawMap()
        fitCamera(false)

        val trail = trail ?: return
        // A missing argument bundle or key gives -1, which opens no waypoint. Index 0 opens the
        // first waypoint.
        val waypointIndex = arguments?.getInt(SHOW_WAYPOINT_EXTRA, -1) ?: -1
        if (waypointIndex >= 0) {
            showWaypoint(trail, waypointIndex)
        }
        if (getArgumentBoolean(SHOW_TRAIL_COMPLETED_EXTRA, false)) {
            showTrailCompleted(trail)
        }
    }

    override fun locationUpdated() {
        super.locationUpdated()
        // Only the user marker moves on location changes; the camera is not refitted.
        showUserPosition()
    }

    // Drawing
    // ---------------------------------------------------------------------------------------------

    /**
     * Clears the map and draws the route and the pins the filter selects.
     */
    private fun drawMap() {
        val map = map ?: return
        val activity = activity ?: return

        // Clearing the map removes every marker. The action map, point lists and user-marker
        // reference are reset with it, because markers from the old map would never match a tap
        // again.
        map.clear()
        markerActions.clear()
        routePoints.clear()
        pinPoints.clear()
        userMarker = null

        // When a trail is set, its route is drawn whatever the filter is.
        trail?.let { drawTrail(map, activity, it) }

        // In route-only mode no pins are added, so pinPoints stays empty.
        if (!showOnlyRoute) {
            // The property is copied to a local val so that Kotlin can smart-cast it to
            // PinFilter.Group and read badgeGroup.
            val filter = pinFilter
            when (filter) {
                is PinFilter.All -> LanbeTroBundleManager.getBundles(activity, PageBundle.CONTAINER, PageBundle.TYPE_PLACE, PageBundle::class.java)
                        .filter { it.isIncludeInDefaultMap }
                        .forEach { addPlacePin(map, activity, it) }
                is PinFilter.Group -> filter.badgeGroup.places
                        .filter { it.isIncludeInDefaultMap }
                        .forEach { addPlacePin(map, activity, it) }
                is PinFilter.Trails -> LanbeTroBundleManager.getBundles(activity, TrailBundle.CONTAINER, null, TrailBundle::class.java)
                        .filter { it.isIncludeInDefaultMap && it.isLocationAvailable }
                        .forEach { addTrailStartPin(map, activity, it) }
            }
        }

        // This adds the user marker back, since map.clear removed it.
        showUserPosition()
    }

    private fun drawTrail(map: GoogleMap, activity: Activity, trail: TrailBundle) {
        // An empty track draws no line, but the waypoints below still add their positions to
        // routePoints.
        val track = trail.trackPoints.map { LatLng(it.latitude, it.longitude) }
        if (track.isNotEmpty()) {
            map.addPolyline(PolylineOptions().addAll(track))
            routePoints.addAll(track)
        }

        // Waypoints carry their number on the trail's waypoint pin
        val waypointPin = MediaLibrary.bitmapWithName(activity, trail.mediaLibraryWaypointPinName, true)
                ?: pinBitmap(activity, trail.pin)
        trail.wayPoints.forEachIndexed { index, waypoint ->
            val position = LatLng(waypoint.latitude, waypoint.longitude)
            // Labels are one-based, so waypoint index 0 shows "1" and index 4 shows "5".
            val marker = map.addMarker(MarkerOptions()
                    .position(position)
                    .title(trail.getWaypointTitle(index))
                    .icon(labelledPin(activity, waypointPin, "${index + 1}")))
            // Each lambda captures its own index, so every marker opens its own waypoint's dialog.
            markerActions[marker] = { showWaypoint(trail, index) }
            routePoints.add(position)
        }
    }

    private fun addPlacePin(map: GoogleMap, activity: Activity, place: PageBundle) {
        // A media-library pin is used as it is. Otherwise the drawable pin is rendered through
        // MapPinDrawable with an empty label.
        val icon = MediaLibrary.bitmapDescriptorWithName(activity, place.mediaLibraryPin, true)
                ?: labelledPin(activity, pinBitmap(activity, place.pinName), "")
        val marker = map.addMarker(MarkerOptions()
                .position(place.latLonPoint)
                .title(place.title)
                .icon(icon))
        // A pin-only place has no page to open
        if (!place.isPinOnly) {
            markerActions[marker] = { showPlace(place) }
        }
        // Pin-only places still count toward the camera fit even though tapping them does nothing.
        pinPoints.add(place.latLonPoint)
    }

    private fun addTrailStartPin(map: GoogleMap, activity: Activity, trail: TrailBundle) {
        val position = LatLng(trail.latitude, trail.longitude)
        val icon = MediaLibrary.bitmapDescriptorWithName(activity, trail.mediaLibraryTrailStartPinName, true)
                ?: labelledPin(activity, pinBitmap(activity, trail.pin), "")
        val marker = map.addMarker(MarkerOptions()
                .position(position)
                .title(trail.title)
                .icon(icon))
        markerActions[marker] = { handleUrl(activity, false, "wt://trail/${trail.bundleId}", null, null) }
        pinPoints.add(position)
    }

    /**
     * The user's position, as a marker that follows the location updates.
     */
    private fun showUserPosition() {
        val map = map ?: return
        val location = getLastLocation() ?: return
        val position = LatLng(location.latitude, location.longitude)

        val marker = userMarker
        // The marker is created on the first known location and only moved after that.
        if (marker == null) {
            userMarker = map.addMarker(MarkerOptions().position(position).title(getString("MapYouAreHere")))
        } else {
            marker.position = position
        }
    }

    /**
     * Fits the camera to the route, or else to the pins, or else centres on the user.
     */
    private fun fitCamera(animate: Boolean) {
        val map = map ?: return
        val context = context ?: return

        // Route points take priority over pins. For example, a route shown with ten place pins
        // fits only the route.
        val points = if (routePoints.isNotEmpty()) routePoints else pinPoints
        val update = if (points.isNotEmpty()) {
            val bounds = LatLngBounds.builder()
            points.forEach { bounds.include(it) }
            CameraUpdateFactory.newLatLngBounds(bounds.build(), Theme.getInstance().dpToPixels(context, CAMERA_PADDING_DP))
        } else {
            // With nothing to fit and no known location, the camera stays where it is.
            val location = getLastLocation() ?: return
            CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), USER_ZOOM)
        }

        if (animate) {
            map.animateCamera(update)
        } else {
            map.moveCamera(update)
        }
    }

    /**
     * A pin image from the drawable named by the content, or the generic pin.
     */
    private fun pinBitmap(context: Context, pinName: String?): Bitmap {
        var resourceId = Theme.getInstance().getDrawableResourceFromFilename(context, pinName)
        // A resource id of 0 means no drawable matched the name, so the generic pin is used
        // instead.
        if (resourceId == 0) {
            resourceId = R.drawable.pin_generic
        }
        return render(ContextCompat.getDrawable(context, resourceId)!!)
    }

    /**
     * The pin with its label, as MapPinDrawable draws it (modules.map.waypoint_* style the label).
     */
    private fun labelledPin(context: Context, pin: Bitmap, label: String): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(render(MapPinDrawable(context, pin, label, false)))
    }

    private fun render(drawable: Drawable): Bitmap {
        // The bitmap is sized to the drawable's intrinsic width and height, and ARGB_8888 keeps
        // the transparency around the pin shape.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    // Filter, places, waypoints and messages
    // ---------------------------------------------------------------------------------------------

    private fun showFilterDialog() {
        val activity = activity ?: return
        // The three callbacks map the dialog's choices to filters: trail start pins, every place,
        // or one chosen badge group.
        FilterDialogBuilder().build(activity, getBadgeGroups(),
                { showPins(PinFilter.Trails) },
                { showPins(PinFilter.All) },
                { badgeGroup, _ -> showPins(PinFilter.Group(badgeGroup)) })
                .show()
    }

    private fun showPins(filter: PinFilter) {
        // A new filter redraws everything and animates the camera to the new set of points.
        pinFilter = filter
        drawMap()
        fitCamera(true)
    }

    private fun showPlace(place: PageBundle) {
        val context = context ?: return
        val intent = Intent(context, PlaceActivity::class.java)
        intent.putExtra(RichContentFragment.EXTRA_PAGE_ID, place.bundleId)
        startActivity(intent)
    }

    /**
     * Opens the waypoint's dialog. Check-in is offered when this route is the active trail and
     * the waypoint's linked place is not checked in yet.
     */
    private fun showWaypoint(trail: TrailBundle, index: Int) {
        val activity = activity ?: return

        // A waypoint may have no linked place. In that case the dialog receives null and check-in
        // is not offered.
        val placeId = trail.getPlaceIdForWaypoint(index)
        val linkedPlace = if (placeId != null) {
            LanbeTroBundleManager.getBundle(activity, placeId, PageBundle.CONTAINER, PageBundle.TYPE_PLACE, PageBundle::class.java)
        } else null

        val dialog = WaypointInformationDialog(activity, null, trail.getWaypointTitle(index),
                trail.getWaypointDescription(index), linkedPlace, trail, getLastLocation(), index)
        dialog.setListener(this)

        val completionManager = TrailCompletionManager(activity)
        // Check-in needs all three conditions. For example, opening a waypoint of a trail that is
        // not the active one shows only its details.
        dialog.setCheckInAvailable(linkedPlace != null
                && completionManager.activeTrail() == trail.bundleId
                && !completionManager.isWaypointCompleted(index, trail.bundleId))
        dialog.show()
    }

    override fun onShowLinkedPlace(place: PageBundle?) {
        place?.let { showPlace(it) }
    }

    override fun onCheckInToPlace(place: PageBundle?) {
        val context = context ?: return
        place ?: return

        val completionManager = TrailCompletionManager(context)
        // handleAutoCheckIn reports whether the check-in counted. Only then is completion checked,
        // and only for the trail shown on this map.
        if (completionManager.handleAutoCheckIn(context, place)) {
            val trail = trail
            if (trail != null && completionManager.isTrailCompleted(trail.bundleId)) {
                showTrailCompleted(trail)
            }
        }
    }

    private fun showTrailCompleted(trail: TrailBundle) {
        // The dismiss callback is empty, so pressing OK just closes the message.
        mapDialog.show(trail.title, getString("MapTrailCompletedBody"), getString("BaseOK")) {}
    }
}

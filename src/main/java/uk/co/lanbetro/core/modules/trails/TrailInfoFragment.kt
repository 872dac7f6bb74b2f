/*
 * Shows one trail's banner, badge, title, distance, time and HTML description, all styled from
 * theme keys, with a button that starts or continues the trail. setupContentLayout loads
 * trailBundle from the fragment arguments before anything else, and every other method reads that
 * shared field. onResume switches the button text depending on whether this trail is the active
 * one in TrailCompletionManager. A button tap first checks whether alert at places is on, and may
 * offer to enable it. It then reaches showTrail, which marks the trail as started, broadcasts that
 * event and opens the map limited to this route.
 */
package uk.co.lanbetro.core.modules.trails

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.text.Html
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.CustomTypefaceSpan
import uk.co.lanbetro.core.theme.Theme

/**
 * Displays metadata for a trail.
 */
class TrailInfoFragment : BaseFragment() {

    /**
     * Argument key that retrieveTrailBundle reads the trail's bundle id from, so callers must put
     * the id into the fragment arguments under this key.
     */
    companion object {

        // Extras.
        val EXTRA_TRAIL_BUNDLE_ID = "EXTRA_TRAIL_BUNDLE_ID"
    }

    /**
     * Theme instance to read the theme file.
     */
    private val theme = Theme.getInstance()

    /**
     * The trail being displayed.
     */
    lateinit var trailBundle: TrailBundle

    /**
     * Button to start a trail.
     */
    private lateinit var startTrailButton: Button

    /**
     * {@inheritDoc}
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Must run before any view setup because each later step reads trailBundle, and with null
        // arguments the lateinit field stays unset and the first read throws.
        retrieveTrailBundle()

        // The non-null assertion throws if the fragment is not attached to an activity.
        activity!!.setTitle(theme.getString("modules.trails.info_title"))

        // Initialise the views.
        val imgTrailBanner = contentView?.findViewById<View>(R.id.img_trail_banner) as ImageView

        // Set the banner.
        val imagePaths = trailBundle.imagePaths
        // Only the first image path becomes the banner; with no images the view is hidden rather
        // than left blank.
        if (imagePaths.isNotEmpty()) {
            val banner = imagePaths.first()
            imgTrailBanner.setImageBitmap(BitmapFactory.decodeFile(banner.absolutePath))
        } else {
            imgTrailBanner.visibility = View.GONE
        }

        // Set the background of the header.
        val lltHeader = contentView.findViewById<LinearLayout>(R.id.llt_header)
        lltHeader?.setBackgroundColor(getColor("modules.trails.info_header_background_color"))

        // Set the badge image.
        if (!theme.getBoolean("modules.trails.info_header_hide_badge")) {
            val imgMask = contentView.findViewById<ImageView>(R.id.imgMask)
            val imgBadge = contentView.findViewById<ImageView>(R.id.img_trail_badge)
            val badgePath = trailBundle.badgePath
            imgBadge.setImageBitmap(BitmapFactory.decodeFile(badgePath.absolutePath))
            // SRC_IN paints the mask's opaque pixels in the header background colour, so the mask
            // blends with the header behind the badge.
            imgMask.setColorFilter(getColor("modules.trails.info_header_background_color"), PorterDuff.Mode.SRC_IN)
        } else {
            val lytBadge = contentView.findViewById<View>(R.id.lytBadge)
            lytBadge.visibility = View.GONE
        }

        // Set the title.
        val txtTitle = contentView.findViewById<TextView>(R.id.txt_trail_title)
        txtTitle.text = trailBundle.title
        theme.setFont("modules.trails.info_header_font", txtTitle)
        txtTitle.setTextColor(theme.getColor("modules.trails.info_header_text_color"))

        // Set the distance.
        val txtDistance = contentView.findViewById<TextView>(R.id.txt_distance)
        // Null and empty both hide the field, and the subheader font is applied only when the
        // theme defines that key, so the layout's default font is kept otherwise.
        if (trailBundle.distance == null || trailBundle.distance!!.isEmpty()) {
            txtDistance.visibility = View.GONE
        } else {
            txtDistance.text = trailBundle.distance
            if (theme.has("modules.trails.info_subheader_font")) {
                theme.setFont("modules.trails.info_subheader_font", txtDistance)
            }
        }

        // Set the time.
        val txtTime = contentView.findViewById<TextView>(R.id.txt_time)
        if (trailBundle.timeTaken == null || trailBundle.timeTaken!!.isEmpty()) {
            txtTime.visibility = View.GONE
        } else {
            txtTime.text = trailBundle.timeTaken
            if (theme.has("modules.trails.info_subheader_font")) {
                theme.setFont("modules.trails.info_subheader_font", txtTime)
            }
        }

        // Set the details.
        val txtDetails = contentView.findViewById<TextView>(R.id.txt_details)
        // On API 24 and above the description is parsed in legacy mode and may get theme font
        // spans; older devices use the single-argument parse and get no theme font.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val spanned = Html.fromHtml(trailBundle.description, Html.FROM_HTML_MODE_LEGACY)
            val spannable = SpannableString(spanned)
            if (theme.has("modules.trails.info_detail_font")) {
                val font = theme.getTypeface(context, "modules.trails.info_detail_font")
                val typefaceSpan = CustomTypefaceSpan(font)
                // Both spans cover the whole text from 0 to its length, so the theme face and size
                // apply over whatever styling the HTML produced.
                spannable.setSpan(typefaceSpan, 0, spannable.length, 0)
                val fontSize = theme.getFontSizeDp(context, "modules.trails.info_detail_font")
                val fontSizeSpan = AbsoluteSizeSpan(fontSize)
                spannable.setSpan(fontSizeSpan, 0, spannable.length, 0)
            }
            txtDetails.text = spannable
        }
        else {
            txtDetails.text = Html.fromHtml(trailBundle.description)
        }

        startTrailButton = contentView.findViewById<Button>(R.id.btn_start_trail)
        // The colour key is resolved against getRelatedSectionId, so the button colour follows the
        // trail's section or its first badge group.
        val buttonColorKey = theme.getColorKey(relatedSectionId, "modules.trails.info_action", true)
        if (theme.getBoolean("modules.trails.info_action_no_images")) {
            // Zero drawable ids are passed when the theme flag asks for a button without images.
            styleButton(startTrailButton, buttonColorKey, 0, 0)
        } else {
            styleButton(startTrailButton, buttonColorKey, R.drawable.button_start_trail, R.drawable.button_disclosure)
        }
        // When alerts are already on the trail opens directly; otherwise a dialog is shown, and
        // both of its buttons still end in showTrail.
        startTrailButton.setOnClickListener {
            if (isAlertAtPlacesOn)
                showTrail()
            else
                askUserToTurnOnAlertAtPlaces()
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        super.onResume()

        val trailCompletionManager = TrailCompletionManager(context!!)
        val activeTrail = trailCompletionManager.activeTrail()

        // Runs in onResume rather than at setup, so after returning from the map, where showTrail
        // made this trail active, the button reads continue instead of start.
        val startTrailTextKey = if (activeTrail == trailBundle.bundleId)
            "modules.trails.info_action_continue_text"
        else
            "modules.trails.info_action_start_text"
        startTrailButton.text = theme.getString(startTrailTextKey)
    }

    /**
     * {@inheritDoc}
     */
    override fun getRelatedSectionId(): String? {
        // An explicit section takes priority; otherwise the first badge group is used, and null is
        // returned when there are none.
        return if (trailBundle.section != null) trailBundle.section else trailBundle.badgeGroups.firstOrNull()
    }

    /**
     * {@inheritDoc}
     */
    override fun getContentLayout(): Int {
        return R.layout.activity_trail_intro
    }

    /**
     * Retrieves the trail bundle associated with the extras.
     */
    fun retrieveTrailBundle() {
        // With null arguments nothing is assigned, leaving trailBundle uninitialised.
        arguments?.let { arguments ->
            val trailBundleId = arguments.getString(EXTRA_TRAIL_BUNDLE_ID)
            // The non-null cast means a null result throws here instead of silently leaving the
            // field unset.
            trailBundle =
                LanbeTroBundleManager.getBundle(context, trailBundleId, "Trails", null, TrailBundle::class.java) as TrailBundle
        }
    }

    /**
     * @return Returns true if alert at places is on.
     */
    val isAlertAtPlacesOn: Boolean
        get() {
            // A new LocationHelper is built on every read, so the getter reflects the setting at
            // the moment of the tap.
            val locationHelper = LocationHelper(context, null)
            return locationHelper.isAlertAtPlacesOn
        }

    /**
     * Asks the user to turn on alert at places.
     */
    fun askUserToTurnOnAlertAtPlaces() {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setMessage(Localiser.stringForIdentifier("TrailInfoEnableAlerting"))
        // Declining still opens the trail, just without alerts; enabling turns alerts on first and
        // then opens it.
        alertBuilder.setNegativeButton("No") { _, _ -> showTrail() }
        alertBuilder.setPositiveButton("Enable") { _, _ -> enableAlertAtPlaces() }
        alertBuilder.show()
    }

    /**
     * Turns on alert at places for the user.
     */
    fun enableAlertAtPlaces() {
        // If the fragment has no activity, nothing is saved, no service starts and the trail is
        // not shown.
        activity?.let { activity ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // The preference is written asynchronously with apply before LocationService is
            // started.
            preferences.edit().putBoolean(getString(R.string.pref_check_alert_at_places), true).apply()

            activity.startService(Intent(activity, LocationService::class.java))

            showTrail()
        }
    }

    /**
     * Shows the trail.
     */
    fun showTrail() {
        context?.let { context ->
            if (theme.getBoolean("modules.trails.test_complete_notification")) {
                NotificationHelper.showTrailCheckInNotification(context, trailBundle, "TEST TRAIL COMPLETED", true, R.drawable.ic_trail_checkin)
            }

            val trailCompletionManager = TrailCompletionManager(context)
            // Starting and broadcasting happen only when this trail is not already active, so
            // continuing a trail neither restarts it nor sends a second TRAIL_STARTED_EVENT.
            if (trailBundle.bundleId != trailCompletionManager.activeTrail()) {
                trailCompletionManager.startTrail(trailBundle.bundleId)
                val intent = Intent(LocationService.TRAIL_STARTED_EVENT)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }

            // The map opens on every call, and the extras pass this bundle id and ask it to show
            // only this route.
            val intent = Intent(context, OnlineMapActivity::class.java)
            intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", trailBundle.bundleId)
            intent.putExtra("SHOW_ONLY_ROUTE_EXTRA", true)
            startActivity(intent)
        }
    }
}

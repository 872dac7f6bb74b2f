/*
 * Shows a list of place pages, filtered by the badge groups passed in the arguments and optionally
 * by one section, opens a place when its row is tapped, and lets the user cycle through sort
 * orders set by the theme. setupContentLayout loads and filters the places and starts a background
 * loop that refreshes distances. onCreateOptionsMenu then builds the list of sort orders and does
 * the first sort. sortPlaces relies on that menu state, so it must not run before the menu exists.
 * The section dialog and the menu both feed back into sortPlaces, which puts the result into the
 * adapter and mFilteredPlaces.
 */
package uk.co.lanbetro.core.modules.places

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import java.util.ArrayList
import java.util.Collections

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.AlphaComparator
import uk.co.lanbetro.core.activities.classes.DistanceComparator
import uk.co.lanbetro.core.activities.classes.RouteOrderComparator
import uk.co.lanbetro.core.adapters.PlacesListAdapter
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class PlacesListFragment : BaseFragment() {
    /**
     * Section id picked in the section dialog. Null means every section is shown.
     */
    private var mFilteredSection: String? = null
    /**
     * The sorted list that the adapter shows. Row clicks look up places by position in this list.
     */
    private var mFilteredPlaces: List<PageBundle>? = null
    /**
     * Places left after the badge and pin-only filters. Section filtering and sorting both start
     * from this list.
     */
    private var mAllPlaces: List<PageBundle>? = null

    private var mListAdapter: PlacesListAdapter? = null

    private var mFilterBySectionMenuItem: MenuItem? = null

    /**
     * Kept index-aligned with mAvailableSortOrderMenuItems. Entry i is the order for menu item i,
     * and mCurrentSortOrder indexes both lists.
     */
    private var mAvailableSortOrder: MutableList<SortOrder>? = null
    private var mAvailableSortOrderMenuItems: ArrayList<MenuItem>? = null
    private var mCurrentSortOrder: Int = 0

    /**
     * Replaced with lastLocation in setupContentLayout. The distance loop then compares each new
     * fix against this value.
     */
    private var mReferenceLocation: Location? = Location("refloc")
    /**
     * Created on the UI thread, so the runnables the distance loop posts here touch the list and
     * adapter on that thread.
     */
    private var dstHandler: Handler? = null

    override fun getContentLayout(): Int {
        return R.layout.activity_places_list
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return

        this.setHasOptionsMenu(true)

        // A title from the arguments takes precedence over the theme's default place title.
        val title = arguments?.getString(EXTRA_TITLE, null)
        if (title != null) {
            activity!!.title = title
        } else {
            activity!!.title = Theme.getInstance().getString("modules.page.place_title")
        }

        val listView = contentView.findViewById<ListView>(R.id.elementList)
        listView.dividerHeight = 0
        listView.setDivider(null)

        // The order of these steps matters: filterPlacesByBadges reads mAllPlaces, so the bundles
        // must be loaded first.
        mAllPlaces = LanbeTroBundleManager.getBundles(activity, "PageBundles", "place", PageBundle::class.java)
        mAllPlaces = filterPlacesByBadges()
        mAllPlaces = mAllPlaces?.filter { !it.isPinOnly }

        mFilteredPlaces = filterPlacesBySection()
        mListAdapter = PlacesListAdapter(activity!!, mAllPlaces)
        mReferenceLocation = this.lastLocation
        mListAdapter!!.setReferenceLocation(mReferenceLocation)
        listView.adapter = mListAdapter
        Theme.getInstance().applyColorToView("general.ui_screen_background_color", listView)
        listView.cacheColorHint = Color.WHITE

        listView.setOnItemClickListener { _, _, position, _ ->
            val pageBundle = mFilteredPlaces?.getOrNull(position)
            if (pageBundle != null) {
                val intent = Intent(activity, PlaceActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageBundle.bundleId)
                startActivity(intent)
            }
        }

        // The theme can turn off distance display. Then no refresh loop is started.
        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            dstHandler = Handler()
            // Every few seconds, refresh distances (and re-sort if sorting by distance) once the
            // location has moved further than its accuracy.
            val dstThread = Thread(Runnable {
                // The loop stops once the fragment is detached or its activity is finishing. That
                // check runs before each 5-second sleep.
                while (true) {
                    val activity = activity
                    if (activity == null || activity.isFinishing) {
                        break
                    }

                    try {
                        Thread.sleep(5000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    this@PlacesListFragment.dstHandler!!.post {
                        val loc = this@PlacesListFragment.lastLocation
                        // Refreshes only when the fix has moved further than its own accuracy plus
                        // 2 metres. For example, with 10 m accuracy, a 15 m move passes (15 > 12)
                        // but an 11 m move does not.
                        if (loc != null && mReferenceLocation != null && loc != mReferenceLocation && loc.distanceTo(mReferenceLocation!!) > loc.accuracy + 2) {
                            // Sorts mFilteredPlaces, the list the adapter shows and item clicks
                            // index into (mAllPlaces itself while no section filter is active).
                            // Without a built menu or any available order nothing is re-sorted.
                            if (mAvailableSortOrder?.getOrNull(mCurrentSortOrder) == SortOrder.DISTANCE) {
                                Collections.sort(mFilteredPlaces!!, DistanceComparator(loc))
                            }

                            mListAdapter!!.notifyDataSetChanged()

                            // Updating the reference means later moves are measured from the last
                            // refresh, not from the starting location.
                            mReferenceLocation = loc
                        }
                    }

                }
            })

            dstThread.start()
        }

    }

    /**
     * Without EXTRA_BADGES the list comes back unchanged. Otherwise a place is kept if any of its
     * badge groups is in the list. The break stops a place with two matching groups, such as
     * ["a","b"] against ["a","b"], from being added twice.
     */
    private fun filterPlacesByBadges(): List<PageBundle>? {
        val myBadges = arguments?.getStringArrayList(PlacesListFragment.EXTRA_BADGES) ?: return mAllPlaces

        val placesForBadges = ArrayList<PageBundle>()
        for (place in mAllPlaces!!) {
            for (badgeGroupId in place.badgeGroups) {
                if (myBadges.contains(badgeGroupId)) {
                    placesForBadges.add(place)
                    break
                }
            }
        }

        return placesForBadges
    }

    /**
     * Returns mAllPlaces itself when no section is chosen, so sorting that result reorders
     * mAllPlaces in place.
     */
    private fun filterPlacesBySection(): List<PageBundle>? {
        val sectionName = mFilteredSection ?: return mAllPlaces

        return mAllPlaces?.filter { it.section == sectionName }
        
    }

    /**
     * Redraws the rows on return to the fragment, so distances reflect any location change made
     * while paused.
     */
    override fun onResume() {
        super.onResume()

        mListAdapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.activity_places_list, menu)

        // All sort items start hidden. sortPlaces later shows only the item for the current order,
        // so with no available order none can be tapped.
        menu!!.findItem(R.id.action_sort_abc).isVisible = false
        menu.findItem(R.id.action_sort_distance).isVisible = false
        menu.findItem(R.id.action_sort_route).isVisible = false
        mFilterBySectionMenuItem = menu.findItem(R.id.action_section_filter)

        // The section filter is offered only when partial sync is enabled in the theme.
        if (!Theme.getInstance().getBoolean("modules.partial_sync.enabled")) {
            mFilterBySectionMenuItem!!.isVisible = false
        }

        mAvailableSortOrder = ArrayList()
        mAvailableSortOrderMenuItems = ArrayList()

        // The theme's list sets both which orders exist and the order they cycle in, and its first
        // entry is the initial sort. Without the key the default is distance, then alphabetical.
        // Unknown names are ignored.
        val availableSortOrders: List<String> = if (Theme.getInstance().has("modules.places.sort_by")) Theme.getInstance().getList("modules.places.sort_by", String::class.java)!! else listOf("dist", "abc")

        for (sortType in availableSortOrders) {

            when (sortType) {
                "route" -> {
                    mAvailableSortOrder!!.add(SortOrder.ROUTE)
                    mAvailableSortOrderMenuItems!!.add(menu.findItem(R.id.action_sort_route))
                }
                "abc" -> {
                    mAvailableSortOrder!!.add(SortOrder.ALPHA)
                    mAvailableSortOrderMenuItems!!.add(menu.findItem(R.id.action_sort_abc))
                }
                "dist" -> {
                    // Distance sorting is offered only if a location is already known when the
                    // menu is built.
                    if (this.lastLocation != null) {
                        mAvailableSortOrder!!.add(SortOrder.DISTANCE)
                        mAvailableSortOrderMenuItems!!.add(menu.findItem(R.id.action_sort_distance))
                    }
                }
            }
        }

        val menuItemCount = menu.size()
        // Tints every menu icon with the theme's nav button colour.
        for (i in 0 until menuItemCount) {
            val menuItem = menu.getItem(i)
            val menuItemIcon = menuItem.icon
            menuItemIcon?.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_IN)
        }
        // Initial sort. It must follow the loop above because sortPlaces reads both sort-order
        // lists.
        sortPlaces()

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_sort_abc, R.id.action_sort_distance, R.id.action_sort_route -> {
                // Any sort item advances to the next order and wraps around. With orders
                // [DISTANCE, ALPHA], index 0 becomes 1 (ALPHA), and the next tap returns to 0.
                // With a single order, the index stays at 0.
                mCurrentSortOrder = (mCurrentSortOrder + 1) % mAvailableSortOrder!!.size
                sortPlaces()
                return true
            }
            R.id.action_section_filter -> {
                showSectionFilter()
                return true
            }
            else -> return super.onOptionsItemSelected(item) 
        }
    }

    /**
     * Filters by section, sorts with the current order, and hands the list to the adapter. It then
     * shows only the current order's menu item, toasts the order's name, and records the list for
     * row clicks.
     */
    private fun sortPlaces() {
        val filteredList = this.filterPlacesBySection() ?: return

        // No order is available when the theme offers only distance and no location is known yet;
        // the list is then shown unsorted.
        val sortBy = mAvailableSortOrder!!.getOrNull(mCurrentSortOrder)

        when (sortBy) {
            SortOrder.ALPHA -> Collections.sort(filteredList, AlphaComparator())
            SortOrder.DISTANCE -> Collections.sort(filteredList, DistanceComparator(this.lastLocation))
            SortOrder.ROUTE -> Collections.sort(filteredList, RouteOrderComparator())
        }

        mListAdapter?.updatePlaces(filteredList)

        // Only the current order's item stays visible, so tapping it shows the next order through
        // onOptionsItemSelected.
        for (i in mAvailableSortOrderMenuItems!!.indices) {
            val item = mAvailableSortOrderMenuItems!![i]
            item.setVisible(i == mCurrentSortOrder)
        }

        var message: String? = null
        when (sortBy) {
            SortOrder.ALPHA -> message = Localiser.stringForIdentifier("PlacesListOrderedAlpha")
            SortOrder.DISTANCE -> message = Localiser.stringForIdentifier("PlacesListOrderedDist")
            SortOrder.ROUTE -> message = Localiser.stringForIdentifier("PlacesListOrderedRoute")
        }

        val localContext = context
        if (message != null && localContext != null) {
            val toast = Toast.makeText(localContext, message, Toast.LENGTH_SHORT)
            toast.show()
        }

        // Assigned after sorting so that click positions match what the adapter displays.
        mFilteredPlaces = filteredList
    }

    /**
     * Section ids and names come from two separate theme lists that are matched by position. Both
     * need the same length, because the tapped row indexes into both.
     */
    private fun showSectionFilter() {
        val localContext = context ?: return

        val sectionIds = Theme.getInstance().getList("modules.partial_sync.section_ids", String::class.java)
        val sectionNames = Theme.getInstance().getList("modules.partial_sync.section_names", String::class.java)

        val arrayAdapter = ArrayAdapter<String>(localContext, android.R.layout.select_dialog_singlechoice)
        for (sectionName in sectionNames) {
            arrayAdapter.add(sectionName)
        }

        // Picking a row filters to that section's id and uses its name as the title. The negative
        // button clears the filter.
        AlertDialog.Builder(localContext).setTitle("Shows places in...")
                .setAdapter(arrayAdapter) { _, which -> changeSelectedFilter(sectionIds[which], sectionNames[which]) }
                .setNegativeButton("Show All Places") { _, _ -> changeSelectedFilter(null, null) }
                .show()
    }

    /**
     * Re-sorts using the new section, then swaps the filter icon to show whether a filter is
     * active.
     */
    private fun changeSelectedFilter(sectionId: String?, sectionName: String?) {
        this.mFilteredSection = sectionId
        this.sortPlaces()

        if (this.mFilteredSection == null) {
            mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter)
        } else {
            mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter_on)
        }
        // The new drawable has no tint yet, so the theme colour is applied again.
        mFilterBySectionMenuItem?.icon?.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_IN)
        // Clearing the filter passes a null name, which restores the EXTRA_TITLE given in the
        // arguments, or else the default place title.
        activity!!.setTitle(if (sectionName != null) sectionName else arguments?.getString(EXTRA_TITLE, null) ?: Theme.getInstance().getString("modules.page.place_title"))
    }

    /**
     * Passes each new fix to the adapter so displayed distances update. Re-sorting is left to the
     * periodic loop.
     */
    override fun locationUpdated() {
        super.locationUpdated()

        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            mListAdapter!!.setReferenceLocation(this.lastLocation)
            mListAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Argument keys for the optional title and the list of badge group ids.
     */
    companion object {
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_BADGES = "EXTRA_BADGES"
    }

    /**
     * The orders the menu can cycle through. Theme names map to them as "abc", "dist" and "route".
     */
    enum class SortOrder {
        ALPHA,
        DISTANCE,
        ROUTE
    }
}

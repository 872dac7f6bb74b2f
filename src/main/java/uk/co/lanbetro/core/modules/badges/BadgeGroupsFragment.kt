/*
 * Shows the badge groups from the "BadgeGroups" bundle in a grid, and tapping one opens
 * BadgesActivity with that group's id. setupContentLayout builds the adapter, and it must run
 * before onResume, because onResume and the receiver both use mAdapter with !!. While the fragment
 * is resumed, each "BROADCAST_PLACE_ENTERED" local broadcast reloads the filtered list into the
 * adapter. The options menu exists only when the theme configures an intro message or badge group
 * reset. The intro is shown automatically once, tracked by an AppPreferences flag.
 */
package uk.co.lanbetro.core.modules.badges

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.adapters.BadgeGridAdapter
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class BadgeGroupsFragment: BaseFragment() {

    private var mGridView: GridView? = null
    private var mAdapter: BadgeGridAdapter? = null

    override fun getContentLayout(): Int {
        return R.layout.activity_badges_grid
    }

    override fun setupContentLayout(contentView: View, savedInstanceState: Bundle?) {

        activity!!.title = Theme.getInstance().getString("modules.badges.title")

        mGridView = contentView.findViewById(R.id.badges_grid) as GridView

        // The adapter starts with the current filtered list. Later refreshes replace it through
        // setBadges.
        mAdapter = BadgeGridAdapter(activity, filteredBadgeGroups, Theme.getInstance().getBoolean("modules.badges.disable_checkin_count"))
        mAdapter!!.setCircular(Theme.getInstance().getBoolean("modules.badges.circular"))
        mGridView!!.adapter = mAdapter

        Theme.getInstance().applyColorToView("general.ui_screen_background_color", mGridView)
        mGridView!!.cacheColorHint = Color.WHITE
        mGridView!!.setSelector(ColorDrawable(Color.TRANSPARENT))

        // filteredBadgeGroups is a getter, so each click rebuilds the filtered, sorted list and
        // takes position i from it.
        mGridView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val intent = Intent(activity, BadgesActivity::class.java)
            intent.putExtra(BADGE_ID_KEY, filteredBadgeGroups[i].id)
            startActivity(intent)
        }

        // The menu is turned on if either feature is configured. onCreateOptionsMenu then removes
        // the item of whichever feature is not configured.
        if (Theme.getInstance().has("modules.badges.message_on_first_show") ||
                Theme.getInstance().getBoolean("modules.badges.badge_group_reset")) {
            setHasOptionsMenu(true)
        }

        // The hidden field is shown only under this theme flag. Its editor action sends the same
        // local broadcast this fragment registers for, with the typed text under "BEACON_ID".
        if (Theme.getInstance().getBoolean("modules.beacons.fake_beacon_trigger")) {
            val beaconTrigger = contentView.findViewById<EditText>(R.id.txtBeaconId)!!
            beaconTrigger.visibility = View.VISIBLE
            beaconTrigger.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    val beaconId = beaconTrigger.text.toString()
                    context?.let {
                        LocalBroadcastManager.getInstance(it).sendBroadcast(
                                Intent("BROADCAST_PLACE_ENTERED").apply {
                                    putExtra("BEACON_ID", beaconId)
                                }
                        )
                    }
                    // Returning true consumes every editor action, whatever actionId or event
                    // arrives.
                    return true
                }
            })
        }
    }

    /**
     * The list is reloaded before the intro check and the receiver registration. The receiver is
     * unregistered in onPause, so broadcasts refresh the grid only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        refreshBadges()
        mAdapter!!.notifyDataSetChanged()
        showIntroIfNeeded()
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(beaconBroadcastReceiver, IntentFilter("BROADCAST_PLACE_ENTERED"))
        }
    }

    override fun onPause() {
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(beaconBroadcastReceiver)
        }
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.activity_badgegroups, menu)
        //remove intro menu item if not used
        if (!Theme.getInstance().has("modules.badges.message_on_first_show")) {
            menu?.removeItem(R.id.action_show_intro)
        }

        //remove reset menu item if not used
        if (!Theme.getInstance().getBoolean("modules.badges.badge_group_reset")) {
            menu?.removeItem(R.id.action_reset_badge_groups)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handled items return true. Unknown ids and a null item go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when (item.itemId) {
                R.id.action_show_intro -> {
                    showIntro()
                }
                R.id.action_reset_badge_groups -> {
                    showResetBadgeGroups()
                }
                else -> {
                    return super.onOptionsItemSelected(item)
                }
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The preference is set after the dialog is shown, so the automatic intro appears at most
     * once. The menu item can still show it again later.
     */
    private fun showIntroIfNeeded() {

        val prefs = AppPreferences(context!!)
        if (Theme.getInstance().has("modules.badges.message_on_first_show") && !prefs.shownBadgesIntro) {
            showIntro()
            prefs.shownBadgesIntro = true
        }
    }

    /**
     * The reset screen opens only if at least one group from getBadgeGroups() holds one or more of
     * the user's badges. Otherwise a dialog says none are available.
     */
    private fun showResetBadgeGroups() {
        context?.let { context ->
            val checkInManager = CheckInManager(context)
            val badgeGroups = getBadgeGroups()

            val achievedBadgeGroups = badgeGroups.filter { bg ->
                checkInManager.numberOfBadgesUserHasInBadgeGroup(bg) > 0
            }

            if (achievedBadgeGroups.count() > 0) {
                startActivity(Intent(context, BadgeGroupsResetActivity::class.java))
            } else {
                AlertDialog.Builder(context).also {
                    it.setMessage(Theme.getInstance().getString("modules.badges.badge_group_reset_none_available"))
                    it.setNeutralButton(getString("BaseOK"), null)
                    it.show()
                }
            }
        }
    }

    /**
     * The intent's extras are ignored. Any matching broadcast simply reloads and redraws the whole
     * list.
     */
    private val beaconBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshBadges()
            mAdapter!!.notifyDataSetChanged()
        }
    }

    private fun showIntro() {
        val title = Theme.getInstance().getString("modules.badges.title")
        val message = Theme.getInstance().getString("modules.badges.message_on_first_show")

        AlertDialog.Builder(context).also{
            it.setTitle(title)
            it.setMessage(message)
            it.setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
            it.show()
        }
    }

    /**
     * Each access reads the bundle again. Hidden groups and groups with zero places are dropped.
     */
    private val filteredBadgeGroups: List<BadgeGroup>
        get() {
            val bundle = LanbeTroBundleManager.getSingletonBundle(activity, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle

            return bundle.badgeGroups
                    .filter { !it.isHideOnBadgeGroupsScreen && it.numberOfPlaces > 0 }
                    // groups without an explicit order are sorted by label
                    .sortedWith(Comparator { one, two ->
                        if (one.order == 0 && two.order == 0) {
                            one.label.compareTo(two.label, true)
                        } else {
                            Integer.compare(one.order, two.order)
                        }
                    })
        }

    /**
     * This needs setupContentLayout to have created mAdapter. Callers then call
     * notifyDataSetChanged.
     */
    private fun refreshBadges() {
        mAdapter!!.setBadges(filteredBadgeGroups)
    }

    companion object {
        /**
         * The intent extra key BadgesActivity receives the tapped group's id under.
         */
        const val BADGE_ID_KEY = "BADGE_ID"
    }
}

/*
 * Loads the hunt named by the HUNT_ID_EXTRA argument into a field that every later callback reads.
 * While that field is null, each callback returns early. Items are unlocked through the hunt
 * bundle's own unlock state. onBeaconFound records each new unlock, refreshes the grid and checks
 * for the reward, while taps and cell drawing read the same state through isItemUnlocked.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.TreasureHuntBundle
import uk.co.lanbetro.core.model.TreasureHuntItem
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.beacons.Beacon
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * A treasure hunt: its instructions and a grid of its items, locked until the user comes near
 * the item's beacon. BaseActivity ranges the beacons this fragment asks for and reports them to
 * onBeaconFound.
 */
class TreasureHuntFragment : BaseFragment() {

    companion object {
        /**
         * Argument key for the hunt's bundle id, read through getArgumentString.
         */
        val HUNT_ID_EXTRA = "HUNT_ID_EXTRA"
    }

    /**
     * Stays null when the bundle cannot be loaded, which turns beacon and tap handling into
     * no-ops.
     */
    private var hunt: TreasureHuntBundle? = null
    private var itemsAdapter: ItemsAdapter? = null

    override fun getContentLayout(): Int = R.layout.fragment_treasure_hunt

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        val contentView = contentView ?: return
        val theme = Theme.getInstance()

        // A missing bundle returns before any view is filled, leaving the screen unpopulated.
        val hunt = LanbeTroBundleManager.getBundle(context, getArgumentString(HUNT_ID_EXTRA, null),
                TreasureHuntBundle.CONTAINER, TreasureHuntBundle.TYPE, TreasureHuntBundle::class.java) ?: return
        this.hunt = hunt

        val title = contentView.findViewById<TextView>(R.id.txt_hunt_title)
        title.text = hunt.title
        theme.applyToTextView(title, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")

        val instructions = contentView.findViewById<TextView>(R.id.txt_hunt_instructions)
        instructions.text = hunt.instructions
        theme.applyToTextView(instructions, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

        val adapter = ItemsAdapter(hunt)
        itemsAdapter = adapter
        val grid = contentView.findViewById<GridView>(R.id.grid_hunt_items)
        grid.adapter = adapter
        // The position indexes hunt.items, the list the adapter draws from.
        grid.setOnItemClickListener { _, _, position, _ -> itemTapped(hunt.items[position]) }
    }

    override fun onResume() {
        super.onResume()
        // Ranging restarts so that BaseActivity takes in this fragment's beacons.
        (activity as? BaseActivity)?.startBeaconFinder()
    }

    /**
     * The configured beacons that belong to this hunt's items.
     */
    override fun getBeaconsToFind(): List<Beacon> {
        val hunt = hunt ?: return emptyList()
        // Only configured beacons whose internalID some item names are kept. For example, items
        // naming beacons A and B give just the configured beacons A and B, and the list is empty
        // when no hunt is loaded.
        return BeaconManager.configuration.beacons.filter { beacon ->
            hunt.items.any { it.beacon == beacon.internalID }
        }
    }

    /**
     * A beacon in near or immediate range unlocks its item; when that was the last locked item,
     * the hunt's reward becomes available.
     */
    override fun onBeaconFound(beacon: Beacon?, near: Boolean) {
        val hunt = hunt ?: return
        // Far sightings are ignored; only near or immediate ones count.
        if (beacon == null || !near) return

        // find takes the first item naming this beacon; a beacon no item names is ignored.
        val item = hunt.items.find { it.beacon == beacon.internalID } ?: return
        // Repeat sightings of an unlocked item return here, so the grid is not redrawn and the
        // reward is not checked again.
        if (hunt.isItemUnlocked(item)) return

        hunt.unlockItem(item)
        // The grid is redrawn so the unlocked cell loses its lock and dimming.
        itemsAdapter?.notifyDataSetChanged()

        val rewardId = hunt.rewardId
        // The reward check follows each new unlock, so it fires when the last item opens. A hunt
        // without a rewardId never grants one.
        if (rewardId != null && hunt.areAllItemsUnlocked()) {
            // The reward bundle's id comes from the theme; if no bundle is found, nothing is made
            // available.
            val rewardBundle = LanbeTroBundleManager.getBundle(context, Theme.getInstance().getString("modules.rewards.bundle"),
                    RewardBundle.CONTAINER, null, RewardBundle::class.java)
            rewardBundle?.makeRewardAvailable(rewardId)
        }
    }

    /**
     * An unlocked item opens its url; a locked one does nothing.
     */
    private fun itemTapped(item: TreasureHuntItem) {
        val activity = activity ?: return
        val hunt = hunt ?: return
        // Locked items ignore taps; the unlocked state is read again at tap time.
        if (hunt.isItemUnlocked(item)) {
            handleUrl(activity, false, item.url, null, null)
        }
    }

    /**
     * One square cell per item: its image and name, dimmed under a lock while locked.
     */
    private class ItemsAdapter(private val hunt: TreasureHuntBundle) : BaseAdapter() {
        /**
         * One loader serves every cell of the grid.
         */
        private val imageLoader = SDImageLoader()

        override fun getCount(): Int = hunt.items.size

        override fun getItem(position: Int): Any = hunt.items[position]

        /**
         * Items have no ids of their own, so the position serves as the id.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled cell is reused, so each field below must be set for every position,
            // including visibility and alpha.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_treasure_hunt, parent, false)
            val item = hunt.items[position]
            val unlocked = hunt.isItemUnlocked(item)

            val image = view.findViewById<ImageView>(R.id.img_hunt_item)
            val imageFile = hunt.getImagePath(item.imageName)
            // A missing image file shows the placeholder, so a recycled cell never keeps another
            // item's picture.
            if (imageFile.exists()) {
                imageLoader.load(imageFile.absolutePath, image)
            } else {
                image.setImageResource(R.drawable.placeholder_image)
            }
            // Locked items are drawn at 30% opacity under the lock icon.
            image.alpha = if (unlocked) 1f else 0.3f

            view.findViewById<ImageView>(R.id.img_hunt_item_lock).visibility = if (unlocked) View.GONE else View.VISIBLE
            view.findViewById<TextView>(R.id.txt_hunt_item_name).text = item.itemName

            return view
        }
    }
}

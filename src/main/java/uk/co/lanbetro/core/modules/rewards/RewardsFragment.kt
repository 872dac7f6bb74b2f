/*
 * Shows a reward bundle as a sectioned list, split into rewards linked to a trail and standalone
 * offers. setupContentLayout attaches one SectionedRecyclerViewAdapter to the list and reads the
 * hide flag from Theme. onResume then rebuilds every section, so each return to the foreground
 * re-reads rewards and trail progress. setupSections keeps valid rewards, sorts each group by
 * name, switches between list and empty view, and adds a trail section (unless hidden) and an
 * offers section. Row taps hand a position back to a lambda that indexes the same list, and
 * rewardSelected opens the description screen with the bundle and reward ids.
 */
package uk.co.lanbetro.core.modules.rewards

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class RewardsFragment : BaseFragment() {

    /**
     * Both views are lateinit and assigned only in setupContentLayout when an activity is
     * attached; setupSections reads them, so it relies on that setup having run.
     */
    private lateinit var recyclerView : RecyclerView
    private lateinit var emptyView : View
    /**
     * A single adapter lives for the whole fragment; its sections are emptied and re-added rather
     * than the adapter being replaced.
     */
    private val sectionAdapter = SectionedRecyclerViewAdapter()
    /**
     * Filled in setupSections and sent as an extra in rewardSelected, so a tap is only handled
     * after sections have been built once.
     */
    private lateinit var rewardBundleId : String
    /**
     * Read once at layout setup; when true the trail section is never added and trail rewards
     * cannot keep the empty view hidden.
     */
    private var hideTrailRewards : Boolean = false

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        activity?.let {
            it.title = Theme.getInstance().getString("modules.rewards.title")
            recyclerView =  contentView!!.findViewById(R.id.rcv_list) as RecyclerView
            emptyView = contentView.findViewById(R.id.llt_no_rewards)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = sectionAdapter
            hideTrailRewards = Theme.getInstance().getBoolean("modules.rewards.hide_trail_rewards")
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here, not in setup, means completion counts and reward availability are read
        // fresh every time the fragment resumes.
        setupSections()
        // The adapter's sections were all swapped, so a full refresh is needed rather than
        // item-level notifications.
        sectionAdapter.notifyDataSetChanged()
    }

    private fun setupSections() {
        // Without a context nothing is rebuilt and the previous sections stay on screen.
        val context = this.context ?: return

        // Clearing first stops repeated resumes from stacking duplicate sections.
        sectionAdapter.removeAllSections()

        rewardBundleId = Theme.getInstance().getString("modules.rewards.bundle")
        val trailCompletionManager = TrailCompletionManager(context)
        val rewardBundle = LanbeTroBundleManager.getBundle(context, Theme.getInstance().getString("modules.rewards.bundle"), RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java)!!
        // A valid reward lands in exactly one list: the trail list if it has a linked trail bundle
        // id, the offers list otherwise.
        val availableTrailRewards = rewardBundle.rewards.filter { it.linkedTrailBundleId != null && it.isValid() }.sortedBy { it.name }
        val offers = rewardBundle.rewards.filter { it.linkedTrailBundleId == null && it.isValid() }.sortedBy { it.name }

        // The empty view and the list are always opposites: one is visible, the other gone. Trail
        // rewards count only while their section is shown, so with hideTrailRewards on and no
        // offers the empty view shows.
        val nothingToShow = (availableTrailRewards.isEmpty() || hideTrailRewards) && offers.isEmpty()
        emptyView.visibility = if (nothingToShow) View.VISIBLE else View.GONE
        recyclerView.visibility = if (nothingToShow) View.GONE else View.VISIBLE

        // Feeds the trail header text: 1 gives "1 trail completed", 0 gives "0 trails completed",
        // 3 gives "3 trails completed".
        val trailsCompletedQty  = trailCompletionManager.numberOfCompletedTrails()

        if (!hideTrailRewards) {
            // The lambda indexes availableTrailRewards, the same list handed to the section, so a
            // section-relative position maps back to the reward shown in that row.
            sectionAdapter.addSection(ListSection(trailCompletionManager, "Trail Rewards",  availableTrailRewards, rewardBundle, { rewardSelected(availableTrailRewards[it]) }, if (trailsCompletedQty == 1) "1 trail completed" else "$trailsCompletedQty trails completed"))
        }
        // Offers gets no detail, so its header hides the count line; the section is added even
        // when empty, and the empty view handles the all-empty case.
        sectionAdapter.addSection(ListSection(trailCompletionManager, "Offers",  offers, rewardBundle, { rewardSelected(offers[it]) } ))
    }

    private fun rewardSelected(reward : Reward) {

        // Only the bundle key and reward id travel as extras, not the reward object.
        val intent = Intent(context, RewardDescriptionActivity::class.java)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, rewardBundleId)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, reward.rewardId)
        startActivity(intent)
    }

    /**
     * One section type serves both groups; row appearance is chosen per reward from
     * linkedTrailBundleId rather than from which section it sits in.
     */
    class ListSection(private val trailCompletionManager : TrailCompletionManager, val heading : String, val list : List<Reward>, private val rewardBundle : RewardBundle, private val itemSelected : (position : Int) -> Unit, val detail: String? = null) :
            StatelessSection(R.layout.rewards_list_header, R.layout.rewards_list_item) {
        override fun getContentItemsTotal(): Int {
            return list.size
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            holder as ItemViewHolder

            val reward = list[position]
            val rewardImageFile = reward.imagePath()
            if (rewardImageFile != null) {
                // The badge file is decoded on the main thread each time a row is bound.
                holder.rewardBadge.setImageBitmap(BitmapFactory.decodeFile(rewardImageFile.absolutePath))
                holder.rewardBadge.visibility = View.VISIBLE
            } else {
                holder.rewardBadge.visibility = View.GONE
            }
            holder.rewardName.text = reward.name
            // A trail reward that is available shows the see-reward indicator; an offer shows the
            // see-offer indicator; an unavailable trail reward shows neither and gets the progress
            // line below.
            holder.seeRewardIndicator.visibility = if (reward.linkedTrailBundleId != null && rewardBundle.isRewardAvailable(reward.rewardId)) View.VISIBLE else View.GONE
            holder.seeOfferIndicator.visibility = if (reward.linkedTrailBundleId != null) View.GONE else View.VISIBLE

            // Shows progress only for trail rewards whose reward isn't available yet. The check
            // reads the indicator's visibility set just above, so that line must run first. For
            // example, a completion amount of 0.456 shows as "45% complete", because toInt()
            // truncates rather than rounds.
            if (reward.linkedTrailBundleId != null && holder.seeRewardIndicator.visibility != View.VISIBLE) {
                holder.percentComplete.text = (trailCompletionManager.trailCompletionAmount(reward.linkedTrailBundleId)*100).toInt().toString() + "% complete"
                holder.percentComplete.visibility = View.VISIBLE
            } else {
                holder.percentComplete.visibility = View.GONE
            }
            // position is relative to this section, matching the index the fragment's lambdas use
            // on their own lists.
            holder.rootView.setOnClickListener { itemSelected(position) }
        }

        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
            return ItemViewHolder(view!!)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            holder as HeaderViewHolder

            holder.heading.text = heading
            // Only the trail section passes a detail string; a null detail hides the line so no
            // stale text shows.
            if (detail != null) {
                holder.numberCompleted.text = detail
                holder.numberCompleted.visibility = View.VISIBLE
            } else {
                holder.numberCompleted.visibility = View.GONE
            }
        }

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
            return HeaderViewHolder(view!!)
        }
    }

    /**
     * Looks up the row's views once and applies theme font sizes and colours at creation, so
     * binding only sets content and visibility.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val rewardBadge: ImageView = view.findViewById(R.id.img_reward_badge) as ImageView
        val rewardName: TextView = view.findViewById(R.id.txt_name) as TextView
        val percentComplete: TextView = view.findViewById(R.id.txt_percent_complete) as TextView
        val seeRewardIndicator: TextView = view.findViewById(R.id.img_see_reward) as TextView
        val seeOfferIndicator: TextView = view.findViewById(R.id.img_see_offer) as TextView

        init {
            percentComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.percent_complete_font"))
            percentComplete.setTextColor(Theme.getInstance().getColor("modules.rewards.percent_complete_color"))
            seeRewardIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.see_offer_reward_font"))
            seeRewardIndicator.setTextColor(Theme.getInstance().getColor("modules.rewards.see_offer_reward_color"))
            seeOfferIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.see_offer_reward_font"))
            seeOfferIndicator.setTextColor(Theme.getInstance().getColor("modules.rewards.see_offer_reward_color"))
        }
    }

    /**
     * Like the item holder, styles the heading and count line from Theme once when the header view
     * is created.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView = view.findViewById(R.id.txt_heading) as TextView
        val numberCompleted: TextView = view.findViewById(R.id.txt_number_completed) as TextView

        init {
            heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.header_font"))
            heading.setTextColor(Theme.getInstance().getColor("modules.rewards.header_color"))
            numberCompleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.trails_completed_font"))
            numberCompleted.setTextColor(Theme.getInstance().getColor("modules.rewards.trails_completed_color"))
        }
    }

    /**
     * This layout must contain rcv_list and llt_no_rewards, which setupContentLayout looks up by
     * id.
     */
    override fun getContentLayout(): Int {
        return R.layout.activity_rewards
    }

}

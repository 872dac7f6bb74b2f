/*
 * Shows one reward from a reward bundle and lets the user redeem it. setupContentLayout calls
 * setupData first, which loads the bundle and the reward from the fragment arguments. Every later
 * method reads those two lateinit fields. The redeem button's label comes from the reward's
 * availability and redeemability, and each tap goes through redeemRewardStep1. That step asks for
 * confirmation on once-only rewards, redeems other available rewards directly, or points the user
 * to the linked trail. redeemRewardStep2 records the redemption and swaps the redeem container for
 * the code container, and onResume refreshes the trail progress text.
 */
package uk.co.lanbetro.core.modules.rewards

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.RewardUsage
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme

class RewardDescriptionFragment : BaseFragment() {

    /**
     * Argument keys read by setupData; both strings must be present in the fragment arguments.
     */
    companion object {
        val EXTRA_REWARD_BUNDLE_ID = "REWARD_BUNDLE_ID"
        val EXTRA_REWARD_ID = "REWARD_ID"
    }

    override fun getContentLayout() = R.layout.activity_reward_description

    private lateinit var rewardBundle: RewardBundle
    private lateinit var reward: Reward
    private lateinit var redeemContainer: ViewGroup
    private lateinit var codeContainer: ViewGroup
    private lateinit var completeStatus: TextView

    /**
     * setupData must run before anything else here, because every later line reads reward or
     * rewardBundle, and reading a lateinit field before it is assigned throws.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        setupData()

        (contentView?.findViewById<View>(R.id.llt_header) as ViewGroup).setBackgroundColor(Theme.getInstance().getColor("modules.rewards.banner_color"))

        redeemContainer = contentView?.findViewById<View>(R.id.llt_redeem_container) as ViewGroup
        codeContainer = contentView.findViewById<View>(R.id.llt_code_container) as ViewGroup
        // The code container stays hidden until redeemRewardStep2 shows it, even though txt_code
        // is filled in below.
        codeContainer.visibility = View.GONE

        (contentView.findViewById<View>(R.id.img_reward_badge) as ImageView).setImageBitmap(BitmapFactory.decodeFile(reward.imagePath()?.absolutePath))
        (contentView.findViewById<View>(R.id.txt_reward_title) as TextView).text = reward.name
        // Kept as a field so onResume can fill it in. It is hidden only when the linked id is
        // null, while the trail button check below also treats an empty id as having no trail.
        completeStatus = contentView.findViewById<View>(R.id.txt_complete) as TextView
        if (reward.linkedTrailBundleId == null) {
            completeStatus.visibility = View.GONE
        }
        (contentView.findViewById<View>(R.id.txt_details) as TextView).text = reward.description
        (contentView.findViewById<View>(R.id.txt_code) as TextView).text = reward.displayCode

        val trailBtn = contentView.findViewById<View>(R.id.btn_seetrail) as Button
        if (reward.linkedTrailBundleId != null && reward.linkedTrailBundleId != "") {
            trailBtn.setOnClickListener { showTrail() }
            styleButton(trailBtn, "modules.rewards.redeem", R.drawable.button_start_trail, R.drawable.button_disclosure)
        } else {
            trailBtn.visibility = View.GONE
        }

        val redeemBtn = contentView.findViewById<View>(R.id.btn_redeem) as Button
        // The disclosure image is the default end image; it becomes 0 only for an available reward
        // that can no longer be redeemed.
        var endImageId = R.drawable.button_disclosure
        // Label cases: available and redeemable gives RewardRedeemNow, available but not
        // redeemable gives RewardRedeemAlreadyRedeemed, unavailable with customAwarder gives
        // RedeemRewardLocked, and anything else gives RewardNotAvailable.
        when {
            rewardBundle.isRewardAvailable(reward.rewardId) -> if (rewardBundle.isRewardRedeemable(reward.rewardId)) {
                redeemBtn.text = Localiser.stringForIdentifier("RewardRedeemNow")
            } else {
                redeemBtn.text = Localiser.stringForIdentifier("RewardRedeemAlreadyRedeemed")
                endImageId = 0
            }
            reward.customAwarder -> redeemBtn.text = Localiser.stringForIdentifier("RedeemRewardLocked")
            else -> redeemBtn.text = Localiser.stringForIdentifier("RewardNotAvailable")
        }
        styleButton(redeemBtn, "modules.rewards.redeem", R.drawable.button_vouchers_unlocked, endImageId)

        // The listener is attached in every case; redeemRewardStep1 checks the bundle's state
        // again on each tap.
        redeemBtn.setOnClickListener { redeemRewardStep1() }
    }

    /**
     * Counts are recomputed on every resume, so returning from the trail screen shows fresh
     * progress, for example "3 / 10". context!! throws if the fragment is not attached.
     */
    override fun onResume() {
        super.onResume()

        if (reward.linkedTrailBundleId != null) {
            val trailCompletionManager = TrailCompletionManager(context!!)
            completeStatus.text = "" + trailCompletionManager.trailNumberCompletedPlaces(reward.linkedTrailBundleId) + " / " + trailCompletionManager.trailNumberTotalPlaces(reward.linkedTrailBundleId)
        }

    }

    /**
     * Reached from both the trail button and the "Show Trail" dialog button.
     */
    private fun showTrail() {
        val trailInfoIntent = Intent(context, TrailInfoActivity::class.java)
        trailInfoIntent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, reward.linkedTrailBundleId)
        startActivity(trailInfoIntent)
    }

    private fun redeemRewardStep1() {

        // If the fragment is detached, the tap does nothing.
        val context = context ?: return

        when {
            // A ONCE reward shows the confirmation dialog only while it is still redeemable, and
            // does nothing otherwise. Any other usage goes straight to redeemRewardStep2 without a
            // redeemability check.
            rewardBundle.isRewardAvailable(reward.rewardId) -> when {
                reward.usage == RewardUsage.ONCE -> if (rewardBundle.isRewardRedeemable(reward.rewardId)) {
                    AlertDialog.Builder(context)
                            .setTitle("Redeem Reward")
                            .setMessage("You can only redeem this once. Only do so when with a member of staff.")
                            .setPositiveButton("Redeem Now") { _, _ ->
                                redeemRewardStep2()
                            }
                            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                            .show()
                }
                else -> redeemRewardStep2()
            }
            // A custom-awarded reward without a linked trail has nothing to show
            reward.customAwarder && reward.linkedTrailBundleId == null -> return
            else -> {
                // With no trail bundle for the linked id (none, empty or unknown) there is no trail
                // to point to, so the tap is ignored.
                val trail = LanbeTroBundleManager.getBundle(context, reward.linkedTrailBundleId, "Trails", null, TrailBundle::class.java) ?: return
                // Names the linked trail's title and offers to open it.
                AlertDialog.Builder(context)
                        .setTitle("Redeem Reward")
                        .setMessage("You need to complete the trail '" + trail.title  + "' before this reward is available.")
                        .setPositiveButton("Show Trail") { _, _ ->
                            showTrail()
                        }
                        .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                        .show()
            }
        }

    }

    /**
     * Records the redemption in the bundle, then reveals the code. The button label set in
     * setupContentLayout is not updated here.
     */
    private fun redeemRewardStep2() {

        rewardBundle.redeemReward(reward.rewardId)

        redeemContainer.visibility = View.GONE
        codeContainer.visibility = View.VISIBLE

    }

    /**
     * The arguments are required. Without them both fields stay unassigned, and the next read
     * throws. The !! throws if no bundle matches bundleId, and first throws if no reward in the
     * bundle has rewardId.
     */
    private fun setupData() {
        val arguments = arguments
        if (arguments != null) {
            val bundleId = arguments.getString(EXTRA_REWARD_BUNDLE_ID)
            val rewardId = arguments.getString(EXTRA_REWARD_ID)
            this.rewardBundle = LanbeTroBundleManager.getBundle(context, bundleId, RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java)!!
            this.reward = rewardBundle.rewards.first { it.rewardId == rewardId }
        }

    }
}

/*
 * Loads a bundle's rewards from its metadata and keeps award and redemption state as two string
 * sets in the RewardPrefs shared preferences. loadBundle must succeed before any query, because
 * rewards is lateinit and every lookup reads it; it also links each reward back to this bundle so
 * image paths resolve. makeRewardAvailable and redeemReward add ids to those sets, which
 * isRewardAvailable and isRewardRedeemable later read.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.google.gson.Gson
import org.json.JSONObject
import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class RewardBundle(context: Context?, bundleId: String?, container: String?) : LanbeTroBundle(context, bundleId, container, true) {

    val TAG = "RewardBundle"
    private val PREFS = "RewardPrefs"
    private val PREF_AVAILABLE_REWARDS = "AvailableRewards"
    private val PREF_REDEEMED_REWARDS = "RedeemedRewards"

    lateinit var rewards: Rewards

    override fun loadBundle() {
        val jsonObject: JSONObject = try {
            SDMetaLoader.load(localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(TAG, "Could not load reward bundle $bundleId")
            // On a load failure rewards stays unset, so later queries on this bundle throw until a
            // load succeeds.
            return
        }

        rewards = Gson().fromJson(jsonObject.getJSONArray("rewards").toString(), object : TypeToken<Rewards?>() {}.type)
        // Each reward needs this back-reference before imagePath can return a file.
        for (reward in rewards) reward.inBundle = this
    }

    fun makeRewardAvailable(rewardId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copy the stored set; the instance returned by SharedPreferences must not be modified
        val toAdd = LinkedHashSet<String>(prefs.getStringSet(PREF_AVAILABLE_REWARDS, LinkedHashSet<String>()))
        toAdd.add(rewardId)
        prefs.edit().putStringSet(PREF_AVAILABLE_REWARDS, toAdd).apply()

        // The analytics event is sent on every call, even when the id was already stored.
        AnalyticsManager.event(AnalyticsEvent("RewardAttained", rewardId))
    }

    fun isRewardAvailable(rewardId: String) : Boolean {
        // With duplicate ids the first reward in the list wins; an unknown id counts as
        // unavailable.
        val reward: Reward? = rewards.filter { it -> (it.rewardId == rewardId) }.firstOrNull()
        if (reward == null) return false;
        // Rewards with no linked trail and no custom awarder are always available; all others need
        // makeRewardAvailable to have stored their id.
        if (reward.linkedTrailBundleId == null && !reward.customAwarder) return true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rewardIds = prefs.getStringSet(PREF_AVAILABLE_REWARDS, LinkedHashSet<String>())
        return rewardIds.contains(rewardId)
    }

    fun isRewardRedeemable(rewardId: String) : Boolean {
        val reward: Reward? = rewards.filter { it -> (it.rewardId == rewardId) }.firstOrNull()
        if (reward == null) return false
        // Unlimited rewards stay redeemable whatever the history; a once reward stops being
        // redeemable after redeemReward stores its id.
        if (reward.usage == RewardUsage.UNLIMITED) return true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rewardIds = prefs.getStringSet(PREF_REDEEMED_REWARDS, LinkedHashSet<String>())
        return !rewardIds.contains(rewardId)
    }

    fun redeemReward(rewardId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copy the stored set; the instance returned by SharedPreferences must not be modified
        val toAdd = LinkedHashSet<String>(prefs.getStringSet(PREF_REDEEMED_REWARDS, LinkedHashSet<String>()))
        toAdd.add(rewardId)
        prefs.edit().putStringSet(PREF_REDEEMED_REWARDS, toAdd).apply()
    }

    fun rewardForTrail(trail: TrailBundle) : Reward? {
        // Returns the first reward whose linked trail id equals the trail's bundle id, or null if
        // none matches.
        return rewards.filter { it -> (it.linkedTrailBundleId == trail.bundleId) }.firstOrNull()
    }

    companion object {
        val CONTAINER = "Rewards"
        val TYPE = "reward"
    }
}

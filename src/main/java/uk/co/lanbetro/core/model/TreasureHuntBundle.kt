/*
 * Parses a treasure hunt's JSON metadata into a title, instructions, an optional reward id and a
 * list of items. It records which items are unlocked as flags in a private preferences file.
 * loadBundle must succeed before the item methods run, because items is lateinit and bundleId is
 * replaced by the JSON id. Unlocking an item also sends an analytics event.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONObject

import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class TreasureHuntBundle(context: Context?, bundleId: String?, container: String?)
	: LanbeTroBundle(context, bundleId, container, true) {

	/**
	 * Bundle type/extension
	 */
	companion object {
		val CONTAINER = "TreasureHunts"
		val TYPE = "hunt"
	}

	/**
	 * Bundle info
	 */
	var title: String? = null
	var instructions: String? = null
	lateinit var items: MutableList<TreasureHuntItem>
	var rewardId: String? = null

	/**
	 * Log tag and preferences name
	 */
	private val TAG = "TreasureHuntBundle"
	private val PREF = "TreasureHunt"

	/**
	 * Load bundle from directory
	 */
	override fun loadBundle() {

		// Read metadata
		val treasureHuntObj: JSONObject
		try {
			treasureHuntObj = SDMetaLoader.load(localizedPathToBundle)
		}
		catch (e: Exception) {
			Log.e(TAG, "Could not load treasure hunt bundle $bundleId")
			return
		}

		// Read bundle info
		bundleId = treasureHuntObj.getString("id")
		title = treasureHuntObj.getString("title")
		instructions = treasureHuntObj.getString("instructions")
		// A missing reward and a JSON null reward both give a null rewardId.
		rewardId = if (treasureHuntObj.has("reward") && !treasureHuntObj.isNull("reward")) {
			treasureHuntObj.getString("reward")
		} else null
		items = mutableListOf()
		val itemsArray = treasureHuntObj.getJSONArray("items")
		// getString throws when a key is missing, and nothing here catches it.
		for (i in 0..itemsArray.length()-1) {
			val itemObj = itemsArray.getJSONObject(i)
			val itemId = itemObj.getString("id")
			val itemName = itemObj.getString("name")
			val itemImage = itemObj.getString("image")
			val itemUrl = itemObj.getString("url")
			// A missing or null beacon becomes null.
			val itemBeacon = if (!itemObj.isNull("beacon")) itemObj.getString("beacon") else null
			var item = TreasureHuntItem(itemId, itemName, itemImage, itemUrl, itemBeacon)
			items.add(item)
		}

		// This is reached only after every field has parsed. A failed load leaves mError as it
		// was.
		mError = false
	}

	fun isItemUnlocked(item: TreasureHuntItem): Boolean {
		return preferences().getBoolean(itemKey(item), false)
	}

	fun unlockItem(item: TreasureHuntItem) {
		preferences().edit().putBoolean(itemKey(item), true).apply()
		val event = AnalyticsEvent("HuntItemUnlocked", item.itemId, null)
		AnalyticsManager.event(event)
	}

	/**
	 * Check if all items have been unlocked
	 */
	fun areAllItemsUnlocked(): Boolean {
		val unlockedCount = items.filter { item ->
			isItemUnlocked(item)
		}.size
		// With no items, 0 equals 0, so an empty hunt counts as fully unlocked.
		return unlockedCount == items.size
	}

	/**
	 * Preference key name for unlocked status of the item
	 */
	private fun itemKey(item: TreasureHuntItem): String {
		// For example, bundle hunt1 with item a gives the key hunt1_a.
		return bundleId + "_" + item.itemId
	}

	/**
	 * Preference key-value store used for treasure hunt statuses
	 */
	private fun preferences(): SharedPreferences {
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
	}

	/**
	 * Clear all stored treasure hunt statuses
	 */
	fun reset() {
		// Every hunt shares the TreasureHunt file, so this clears all hunts' flags, not only this
		// one's.
		preferences().edit().clear().apply()
	}
}

/*
 * Reads the survey bundle's JSON text from its localized path and parses it with Gson into the
 * Survey kept in data. If reading fails, it logs and returns early.
 */
package uk.co.lanbetro.core.model

import android.content.Context

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

import trikita.log.Log

import uk.co.lanbetro.core.activities.classes.SDMetaLoader

class SurveyBundle(context: Context?, bundleId: String?, container: String?)
	: LanbeTroBundle(context, bundleId, container, true) {

	/**
	 * Bundle type/extension
	 */
	companion object {
		const val TYPE = "survey"
		const val CONTAINER = "Surveys"
	}

	/**
	 * Bundle data
	 */
	var data: Survey? = null
	val tag = "SurveyBundle"

	/**
	 * Load bundle from directory
	 */
	override fun loadBundle() {

		// Load file
		var jsonStr = ""
		try {
			jsonStr = SDMetaLoader.loadString(localizedPathToBundle)
		}
		catch (e: Exception) {
			Log.e(tag, "Could not load survey bundle $bundleId")
			// Returning here leaves data null. SurveyBundleManager then skips this survey when
			// checking unlock rules.
			return
		}

		// Parse survey
		val gson = Gson()
		data = gson.fromJson<Survey>(jsonStr)
	}
}

/*
 * Loads a content theme's meta JSON through SDMetaLoader from the bundle's localized path, then
 * copies its id, title, description, subtitle and image into properties. If the file cannot be
 * loaded, the error is logged and the properties stay as they were.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log

import org.json.JSONObject

import uk.co.lanbetro.core.activities.classes.SDMetaLoader

/**
 * Represents an Audio Trails Content Theme Bundle.
 */
class ContentThemeBundle(
    context: Context?,
    bundleId: String?,
    container: String?
) : LanbeTroBundle(context, bundleId, container, true) {
    // Constants
    private val TAG = "ContentThemeBundle"

    var title: String? = null
    var description: String? = null
    var subtitle: String? = null
    var image: String? = null

    public override fun loadBundle() {
        // Read in the SD meta file.
        val sdMeta: JSONObject
        sdMeta = try {
            SDMetaLoader.load(getLocalizedPathToBundle())
        } catch (e: Exception) {
            val errorMsg = "Could not load content theme bundle $bundleId"
            Log.e(TAG, errorMsg)
            return
        }

        // Extract the relevant fields from the SD meta file.

        this.bundleId = sdMeta.getString("id")
        this.title = sdMeta.getString("title")
        this.description = sdMeta.getString("description")
        this.subtitle = sdMeta.getString("subtitle")
        this.image = sdMeta.getString("image")
        // Reached only when the file loaded and all five keys were present, because getString
        // throws for any missing key.
        this.mError = false
    }

    companion object {
        // Constants
        val CONTAINER = "Themes"
        val TYPE = "theme"
    }
}

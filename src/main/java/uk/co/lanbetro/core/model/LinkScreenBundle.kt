/*
 * Parses a link screen's meta JSON into home screen groups of linked image items and a list of
 * news feeds. setupWithoutLoadingBundle gives both lists empty values. loadBundle reads the file
 * via SDMetaLoader, then rebuilds groups first and feeds second from the JSON arrays. Any JSON
 * error stops parsing, is logged, and leaves mError untouched.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log

import java.io.File

import org.json.JSONException
import org.json.JSONObject

import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.home.Feed
import uk.co.lanbetro.core.modules.home.HomeScreenGroup
import uk.co.lanbetro.core.modules.home.HomeScreenItem

/**
 * Represents an Audio Trails Link Screen Bundle.
 */
class LinkScreenBundle(context: Context?, bundleId: String?, container: String?) :
    LanbeTroBundle(context, bundleId, container, true) {
    // Constants
    val TAG = "LinkScreenBundle"

    var title: String = ""
    lateinit var groups: MutableList<HomeScreenGroup>
    lateinit var feeds: MutableList<Feed>

    /**
     * Once this has run, groups and feeds hold empty lists, so reading them does not throw before
     * loadBundle fills them.
     */
    override fun setupWithoutLoadingBundle() {
        super.setupWithoutLoadingBundle()
        groups = ArrayList<HomeScreenGroup>()
        feeds = ArrayList<Feed>()
    }

    public override fun loadBundle() {
        // Read in the SD meta file.
        val sdMeta: JSONObject
        sdMeta = try {
            SDMetaLoader.load(getLocalizedPathToBundle())
        } catch (e: Exception) {
            val errorMsg = "Could not load link screen bundle $bundleId"
            Log.e(TAG, errorMsg)
            return
        }

        // Extract the groups from the SD meta file.
        try {
            // Each load starts a fresh list, so repeated loads replace groups instead of appending
            // to them. If a later key is missing, the groups parsed before it remain.
            groups = ArrayList<HomeScreenGroup>()
            val groupObjs = sdMeta.getJSONArray("groups")
            for (i in 0 until groupObjs.length()) {
                val groupObj = groupObjs.getJSONObject(i)
                val groupTitle = groupObj.getString("title")
                val content = ArrayList<HomeScreenItem>()
                val itemObjs = groupObj.getJSONArray("items")
                var itemObj: JSONObject
                for (j in 0 until itemObjs.length()) {
                    itemObj = itemObjs.getJSONObject(j)
                    // Image names are relative to the images folder of the bundle content; for
                    // example, content at /b with image a.png gives /b/images/a.png.
                    val imageDirPath = File(pathToBundleContent, "images")
                    val imagePath = File(imageDirPath, itemObj.getString("image"))
                    val imagePathAbs = imagePath.absolutePath
                    val description = itemObj.getString("description")
                    val lanbeTroUrlPath = itemObj.getString("link")
                    val groupItem = HomeScreenItem(imagePathAbs, description, lanbeTroUrlPath)
                    content.add(groupItem)
                }
                // Items keep their JSON order and are converted to an array for HomeScreenGroup.
                val group = HomeScreenGroup(groupTitle, content.toTypedArray())
                groups.add(group)
            }

            // Extract the feeds from the SD meta file.
            feeds = ArrayList<Feed>()
            val feedObjs = sdMeta.getJSONArray("feeds")
            for (i in 0 until feedObjs.length()) {
                val feedObj = feedObjs.getJSONObject(i)
                val feedId = feedObj.getString("id")
                val title = feedObj.getString("title")
                // Every feed must carry all three URL keys and limit, since getString and getInt
                // throw JSONException if one is absent.
                val rss10Url = feedObj.getString("rss1.0")
                val rss09Url = feedObj.getString("rss0.9")
                val atom10Url = feedObj.getString("atom1.0")
                val limit = feedObj.getInt("limit")
                val feed = Feed(feedId, title, rss10Url, rss09Url, atom10Url, limit)
                feeds.add(feed)
            }
            // Cleared only after both arrays have been parsed completely.
            this.mError = false
        } catch (e: JSONException) {
            val errorMsg = "Error loading link screen bundle $bundleId: $e"
            Log.e(TAG, errorMsg)
        }
    }

    companion object {
        // Constants
        val CONTAINER = "LinkScreens"
        val TYPE = "linkscreen"
    }
}

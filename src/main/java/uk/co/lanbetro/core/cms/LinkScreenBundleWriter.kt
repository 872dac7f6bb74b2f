/*
 * Writes a link screen bundle's metadata as JSON to a metadata.json file under LinkScreens, the
 * bundle id and the inherited language, after making sure the contents and images directories
 * exist. The JSON holds the bundle title, a groups array whose entries each hold an items array of
 * image, description and link, and a separate feeds array. The method returns the bundle, language
 * and images paths so the caller can place files next to the metadata.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.LinkScreenBundle

class LinkScreenBundleWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {
    fun writeBundle(linkScreenBundle: LinkScreenBundle): Map<PathType, String> {
        // For bundleId "abc" and language "en" this gives LinkScreens/abc/en/metadata.json and
        // LinkScreens/abc/en/contents/images.
        val bundlePath: String = "LinkScreens/" + linkScreenBundle.bundleId
        val enBasePath = bundlePath + "/" + language
        val metadataPath = enBasePath + "/metadata.json"
        val contentsPath = enBasePath + "/contents"
        val imagesPath = contentsPath + "/images"

        // The list puts the parent contents directory before the nested images directory, so each
        // directory is handled after its parent.
        for (createPath in arrayListOf(contentsPath, imagesPath)) {
            createDirectoryIfNeededAtPath(createPath)
        }

        val jsonData = JSONObject()
        // On a JSONException only the stack trace is printed, and the object with whatever keys
        // were added before the failure is still written below.
        try {
            jsonData.put("title", linkScreenBundle.title)

            val jsonGroups = JSONArray()
            for (group in linkScreenBundle.groups) {
                val jsonGroup = JSONObject()
                jsonGroup.put("title", group.title)

                val jsonItems = JSONArray()
                for (item in group.items) {
                    val jsonItem = JSONObject()
                    jsonItem.put("image", item.imagePath)
                    jsonItem.put("description", item.description)
                    jsonItem.put("link", item.uriString)
                    jsonItems.put(jsonItem)
                }
                jsonGroup.put("items", jsonItems)
                jsonGroups.put(jsonGroup)
            }
            jsonData.put("groups", jsonGroups)

            val jsonFeeds = JSONArray()
            for (feed in linkScreenBundle.feeds) {
                val jsonFeed = JSONObject()
                jsonFeed.put("id", feed.feedIdentifier)
                jsonFeed.put("title", feed.title)
                // These feed keys contain dots, so readers must treat them as literal key names.
                jsonFeed.put("rss1.0", feed.rss10)
                jsonFeed.put("rss0.9", feed.rss09)
                jsonFeed.put("atom1.0", feed.atom10)
                jsonFeed.put("limit", feed.limit)
                jsonFeeds.put(jsonFeed)
            }
            jsonData.put("feeds", jsonFeeds)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        fileManager.writeToFile(jsonData, metadataPath)

        // Only Base, EnBase and Images are returned; neither the metadata path nor the contents
        // path is in the map.
        return object : HashMap<PathType, String>() {
            init {
                put(PathType.Base, bundlePath)
                put(PathType.EnBase, enBasePath)
                put(PathType.Images, imagesPath)
            }
        }
    }
}

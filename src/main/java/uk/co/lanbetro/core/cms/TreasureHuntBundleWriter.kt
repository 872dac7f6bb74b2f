/*
 * Writes a treasure hunt bundle's metadata.json under TreasureHunts/<bundleId>/<language> after
 * making its contents and images folders, then returns the same three PathType paths as the theme
 * writer. Each hunt item becomes one object in an items array.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.TreasureHuntBundle

class TreasureHuntBundleWriter(aFileManager : FileManager) : BundleWriter(aFileManager) {
	override fun getBundlesRootPath() = "TreasureHunts"

	fun writeBundle(treasureHuntBundle: TreasureHuntBundle) : Map<PathType, String> {
		val bundlePath = "$bundlesRootPath/${treasureHuntBundle.bundleId}"
		val languagePath = "$bundlePath/$language"
		val metadataPath = "$languagePath/metadata.json"
		val contentsPath = "$languagePath/contents"
		val imagesPath = "$contentsPath/images"

		for (path in arrayListOf(contentsPath, imagesPath)) {
			createDirectoryIfNeededAtPath(path)
		}

		val metadata = JSONObject()
		try {
			metadata.put("id", treasureHuntBundle.bundleId)
			metadata.put("title", treasureHuntBundle.title)
			metadata.put("instructions", treasureHuntBundle.instructions)

			// The reward key is left out entirely when the hunt has no reward.
			if (treasureHuntBundle.rewardId != null) {
				metadata.put("reward", treasureHuntBundle.rewardId)
			}

			val itemData = JSONArray()
			for (item in treasureHuntBundle.items) {
				val itemMetadata = JSONObject()

				itemMetadata.put("id", item.itemId)
				itemMetadata.put("name", item.itemName)
				itemMetadata.put("image", item.imageName)
				itemMetadata.put("url", item.url)
				// Items without a beacon get no beacon key.
				if (item.beacon != null) {
					itemMetadata.put("beacon", item.beacon)
				}

				itemData.put(itemMetadata)
			}

			metadata.put("items", itemData)
		} catch (e : JSONException) {
			e.printStackTrace()
		}

		fileManager.writeToFile(metadata, metadataPath)

		return hashMapOf(PathType.Base to bundlePath, PathType.EnBase to languagePath, PathType.Images to imagesPath)
	}
}

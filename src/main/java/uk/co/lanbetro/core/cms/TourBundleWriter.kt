/*
 * Writes a theme bundle's metadata.json under Themes/<bundleId>/<language> after making its
 * contents and images folders, then returns those folder paths keyed by PathType for later writes.
 * The language, file manager and directory helper come from BundleWriter.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.ContentThemeBundle

class TourBundleWriter(aFileManager : FileManager) : BundleWriter(aFileManager) {
	override fun getBundlesRootPath() = "Themes"

	fun writeBundle(tourBundle: ContentThemeBundle) : Map<PathType, String> {
		val bundlePath = "$bundlesRootPath/${tourBundle.bundleId}"
		// With bundleId 7 and language en, this path is Themes/7/en.
		val languagePath = "$bundlePath/$language"
		val metadataPath = "$languagePath/metadata.json"
		val contentsPath = "$languagePath/contents"
		val imagesPath = "$contentsPath/images"

		// The contents folder is listed before images, which sits inside it.
		for (path in arrayListOf(contentsPath, imagesPath)) {
			createDirectoryIfNeededAtPath(path)
		}

		val metadata = JSONObject()
		try {
			metadata.put("id", tourBundle.bundleId)
			metadata.put("title", tourBundle.title)
			metadata.put("description", tourBundle.description)
			metadata.put("image", tourBundle.image)
			metadata.put("subtitle", tourBundle.subtitle)
		} catch (e : JSONException) {
			e.printStackTrace()
		}

		fileManager.writeToFile(metadata, metadataPath)

		return hashMapOf(PathType.Base to bundlePath, PathType.EnBase to languagePath, PathType.Images to imagesPath)
	}
}

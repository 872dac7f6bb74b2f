/*
 * Serialises a list of rewards with Gson into a metadata.json file under the Rewards root, wrapped
 * in an object under the "rewards" key, and returns the bundle's key paths.
 */
package uk.co.lanbetro.core.cms

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.model.Reward

class RewardWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {
    override fun getBundlesRootPath() = "Rewards"

    fun writeBundle(rewards: List<Reward>): Map<PathType, String> {
        // The bundle name is fixed, so every call targets the same Rewards/reward1 path.
        val bundlePath = bundlesRootPath + "/reward1"
        val enBasePath = bundlePath + "/" + language
        val metadataPath = enBasePath + "/metadata.json"
        val contentsPath = enBasePath + "/contents"

        for (createPath in arrayListOf(contentsPath)) {
            createDirectoryIfNeededAtPath(createPath)
        }

        val gson = Gson()
        // Gson yields a JSON array string, which is parsed back into a JSONArray so that it can
        // sit under the "rewards" key; no exception from that parse is caught here.
        val json = gson.toJson(rewards)

        val obj = JSONObject()
        obj.put("rewards", JSONArray(json))

        fileManager.writeToFile(obj, metadataPath)

        return object : HashMap<PathType, String>() {
            init {
                put(PathType.Base, bundlePath)
                put(PathType.EnBase, enBasePath)
                // Images maps to the contents directory, because no separate images directory is
                // created.
                put(PathType.Images, contentsPath)
            }
        }
    }
}

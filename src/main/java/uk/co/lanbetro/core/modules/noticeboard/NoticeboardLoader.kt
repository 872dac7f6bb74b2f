/*
 * Parses noticeboard JSON into a Noticeboard with Gson, either from a raw string or from a
 * JSONObject.
 */
package uk.co.lanbetro.core.modules.noticeboard

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import org.json.JSONObject

class NoticeboardLoader {
    companion object {
        fun load(data: String): Noticeboard? {
            val gson = Gson()
            return gson.fromJson<Noticeboard>(data)
        }

        fun load(json: JSONObject): Noticeboard? {
            val gson = Gson()
            // The JSONObject path converts the object back to text, and returns null when Gson
            // throws.
            return try {
                gson.fromJson<Noticeboard>(json.toString())
            } catch (ignore: Exception){
                null
            }
        }
    }
}

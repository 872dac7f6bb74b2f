/*
 * Keeps a copy of the beacon JSON in the app's cache directory and refreshes it through a chain of
 * Volley requests. update runs authorize, which stores a token; downloadIfNeeded then fetches the
 * server's last-updated date and compares it with the cache file's modification time; download
 * runs only when the cache is older. Every step reports through a boolean callback. authToken is
 * shared state, so authorize must succeed before the other requests. createBeaconConfiguration
 * builds a configuration from the cached file, or returns null when none exists.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import java.io.File
import java.util.Date
import org.json.JSONObject
import uk.co.lanbetro.core.modules.beacons.BeaconsConfiguration

class BeaconDownloader(aContext: Context, private val appInstance: String, private val appKey: String, private val authUrl: String, private val beaconUrl: String) {
    /**
     * Takes the application context, so cacheDir is the app-wide cache whatever context is passed
     * in.
     */
    private val context: Context = aContext.applicationContext
    /**
     * With NoCache, Volley keeps no response cache, so each request goes to the network.
     */
    private val requestQueue: RequestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()))
    private val TAG = BeaconDownloader::class.java.simpleName
    /**
     * Set only by a successful authorize and null before that; later requests pass it on as it is.
     */
    private var authToken: String? = null

    init {
        requestQueue.start()
    }
    
    fun update(callback: (aSuccess: Boolean) -> Unit) {
        // If authorization fails, the callback gets false and nothing is downloaded.
        authorize { if (it) { downloadIfNeeded { callback(it) } } else { callback (it) } }
    }

    fun authorize(callback: (aSuccess: Boolean) -> Unit) {
        Log.d(TAG, "Authorizing")

        val params = JSONObject()
        params.put("instance", appInstance)
        params.put("key", appKey)

        val authRequest = JsonObjectRequest(Request.Method.POST, authUrl,params,
            { jsonObject: JSONObject? ->
                if (jsonObject != null) {
                    authToken = jsonObject.getJSONObject("data").getString("token")
                    callback(true)
                } else {
                    Log.d(TAG, "No valid JSON data")
                    callback(false)
                }
            }, {
                Log.d(TAG, "Error authorizing")
                callback(false)
            }
        )

        requestQueue.add(authRequest)
    }

    fun downloadIfNeeded(callback: (aSuccess: Boolean) -> Unit) {
        Log.d(TAG, "Determining when beacons last updated")

        val params = JSONObject()
        params.put("user", "1")

        val headRequest = LastUpdatedVolleyRequest(beaconUrl, authToken, params,
            { dataDate -> if (cachedDataTooOld(dataDate)) { download(dataDate, callback) } else { Log.d(TAG, "No need to download as data current"); callback (true) } },
            { Log.d(TAG, "Error determining date of beacons data"); callback(false) }
        )

        requestQueue.add(headRequest)
    }

    fun download(dataDate: Date, callback: (aSuccess: Boolean) -> Unit) {
        Log.d(TAG, "Downloading beacons data")

        val params = JSONObject()
        params.put("user", "1")

        val postRequest = AuthorizedJsonObjectRequest(authToken, Request.Method.POST, beaconUrl, params,
            { beaconDataDownloaded(dataDate, it, callback) },
            { Log.d(TAG, "Error download beacons data");
                // When the download fails, an older cached file still counts as success, because
                // createBeaconConfiguration can read it.
                if (cachedDataExists()) {
                    callback(true)
                } else {
                    Log.d(TAG, "No cached data for beacons exists");
                    callback(false)
                }
            }
        )

        requestQueue.add(postRequest)
    }

    fun beaconDataDownloaded(dataDate: Date, response: JSONObject, callback: (aSuccess: Boolean) -> Unit) {
        val jsonData = response.getJSONObject("data").toString()

        // writeText replaces the whole file, keeping only the response's data object.
        cachedPath().writeText(jsonData)

        // The file's modification time records the date of the downloaded data
        cachedPath().setLastModified(dataDate.time)

        callback(true)
    }

    fun cachedDataExists(): Boolean {
        return cachedPath().exists()
    }

    fun cachedDataTooOld(headDate: Date): Boolean {
        if (!cachedPath().exists()) return true
        // A file modified at 1000 ms with a head date of 2000 ms returns true. Equal times return
        // false, so a file stamped with the same date is not downloaded again.
        return (cachedPath().lastModified() < headDate.time)
    }

    fun cachedPath(): File {
        // One fixed file name, shared by every instance.
        return File(context.cacheDir, "beacons.json")
    }

    fun createBeaconConfiguration(): BeaconsConfiguration? {
        if (!cachedDataExists()) return null
        val content = JSONObject(cachedPath().readText())
        val config = BeaconsConfiguration()
        config.setupFromJSON(content)
        return config
    }
}

/*
 * Serves the noticeboard from a cache file in app storage, or from a bundled asset when there is
 * no cache, and refreshes that cache from a remote server. loadNoticeboard starts tryUpdate and
 * then returns the stored copy. tryUpdate authorizes, asks the server when the data last changed,
 * and compares that time with the cache file's modification time. A download happens only when
 * there is no cache file or the remote time is later. The completion callback receives the
 * resulting noticeboard, whether it came from a fresh download, and any network error.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.content.Context
import com.android.volley.VolleyError
import org.json.JSONObject
import java.io.File
import java.util.Date
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader

class NoticeboardManager(context: Context, private val noticeboardURL: String) {
    /**
     * The application context is kept so the manager does not hold on to an Activity past its
     * lifetime.
     */
    private val context = context.applicationContext
    /**
     * The same name is used both for the cache file in filesDir and for the bundled asset.
     */
    private val bundledNoticeboardName = "noticeboard.json"
    private val theme = Theme.getInstance()
    private val bundleDownloader = RemoteBundleDownloader(
            theme.getString("modules.updater.instance"),
            theme.getString("modules.updater.key"),
            theme.getString("modules.updater.auth_url"),
            theme.getString("modules.updater.download_url"),
            "")

    /**
     * Returns the cached or bundled noticeboard, read after the update has been started;
     * completion separately reports the outcome of that update.
     */
    fun loadNoticeboard(completion: (noticeboard: Noticeboard?, updated: Boolean, error: VolleyError?) -> Unit): Noticeboard? {

        tryUpdate(completion)

        return NoticeboardLoader.load(storedNoticeboardJson())
    }

    private fun tryUpdate(completion: (noticeboard: Noticeboard?, updated: Boolean, error: VolleyError?) -> Unit){
        // Captured before the network calls, so the comparison uses the cache's age at the moment
        // the check began.
        val cachedNoticeboardUpdated = fileLastUpdated(cachedFile())
        bundleDownloader.authorize(object: RemoteBundleDownloader.AuthorizeListener {

            override fun authorizeCompleted(authorized: Boolean, authMessage: String?, authError: VolleyError?) {
                if (authorized) {
                    bundleDownloader.checkForWhenLastUpdated(
                            noticeboardURL,
                            object: RemoteBundleDownloader.DataLastUpdatedListener {
                                override fun dataLastUpdated(date: Date?, lastUpdatedMessage: String?, lastUpdatedError: VolleyError?) {
                                    if (date != null) {
                                        // The cached copy is at least as recent as the remote one, so no download is needed
                                        if (cachedNoticeboardUpdated != null && (date <= cachedNoticeboardUpdated)) {
                                            completion(NoticeboardLoader.load(cachedFile().readText()),false, null)
                                        } else {
                                            bundleDownloader.download(noticeboardURL,
                                                    object: RemoteBundleDownloader.DownloadListener {
                                                        override fun dataDownloaded(json: JSONObject?, downloadMessage: String?, downloadError: VolleyError?) {
                                                            if (json != null) {
                                                                // Only a download that parses is written to the
                                                                // cache, so a response that fails to parse leaves
                                                                // the old copy in place.
                                                                val parsedNoticeboard = NoticeboardLoader.load(json)
                                                                parsedNoticeboard?.let {
                                                                    // Writing the file also sets its modification time,
                                                                    // which the next date check compares against. For
                                                                    // example, a remote time T checked against a cache
                                                                    // written after T skips the download.
                                                                    cachedFile().writeText(
                                                                            json.toString()
                                                                    )
                                                                }
                                                                    completion(parsedNoticeboard,true, null)
                                                            } else {
                                                                // A null response reports no noticeboard and passes
                                                                // the download error on.
                                                                completion(null, false, downloadError)
                                                            }
                                                        }
                                                    })
                                        }
                                    } else {
                                        // With no remote date available, the cached copy (or the
                                        // bundled one) is reported with the lookup error.
                                        completion(NoticeboardLoader.load(storedNoticeboardJson()),  false, lastUpdatedError)
                                    }
                                }
                            }
                    )
                }
            }
        })
    }

    /**
     * Returns null for a missing file, which makes tryUpdate download.
     */
    private fun fileLastUpdated(file: File): Date? {
        return if (file.exists()) {
            Date(file.lastModified())
        } else {
            null
        }
    }

    private fun cachedFile(): File {
        return File(context.filesDir, bundledNoticeboardName)
    }

    private fun storedNoticeboardJson(): String {
        // Prefers the downloaded cache over the asset shipped with the app.
        return if (cachedFile().exists()) cachedFile().readText() else bundledNoticeboardJson()
    }

    private fun bundledNoticeboardJson(): String {
        return AssetReader.readFileAsString(context, bundledNoticeboardName)
    }
}

/*
 * Downloads a list of assets one at a time into local files and reports progress and the final
 * outcome to a listener. downloadContent queues assets keyed by their destination file and starts
 * the chain. Each step takes the first pending entry. If the file already exists, a HEAD request
 * compares the server's Last-Modified header with the file; otherwise the file is fetched. Every
 * callback marks the asset completed or failed and starts the next step. When no entry is pending,
 * the failed files are saved to shared preferences, the app version is stored and the listener is
 * told whether everything succeeded.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import trikita.log.Log
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class StreamingContentDownloader(context: Context, private val fileManager: FileManager, private val listener: StreamingContentDownloaderListener) {
    /**
     * The application context is kept so that the downloader, which outlives callbacks, does not
     * hold an activity.
     */
    private val context: Context = context.applicationContext

    /**
     * The map is keyed by destination file, so two assets with the same path collapse into the
     * later one. It is built as a LinkedHashMap, which keeps downloads in the order they were
     * queued.
     */
    private val assetsQueue: MutableMap<File, DownloadableAsset>
    private val service: StreamingContentDownloadService

    fun downloadContent(assets: List<DownloadableAsset>) {
        // Assets whose URL ends with any extension from the theme's ignore list are skipped, so
        // with ".mp4" listed, ".../intro.mp4" is never queued.
        val ignoreExtensions = if (Theme.getInstance().has("modules.updater.ignore_extensions")) {
            Theme.getInstance().getList("modules.updater.ignore_extensions", String::class.java)
        } else {
            emptyList()
        }

        // Null, empty and literal "null" URLs are dropped here; the later !! on url depends on
        // this.
        val assetsWithUrl = assets.filter { asset ->
            asset.url != null && asset.url != "" && asset.url != "null"
        }

        val downloads = assetsWithUrl.filter() { asset ->
            !ignoreExtensions.any() { extension -> asset.url!!.endsWith(extension) }
        }

        for (download in downloads) {
            addDownloadToQueue(download)
        }

        // With nothing queued, this goes straight to completion and the listener still gets
        // downloadsFinished.
        startNextDownload()
    }

    private fun addDownloadToQueue(asset: DownloadableAsset) {
        val file = fileManager.fileFromRelativePath(asset.path)
        assetsQueue[file] = asset
    }

    private fun startNextDownload() {
        // Pending means neither completed nor failed. Each callback sets one of those flags, so
        // the pending set shrinks by one per step; with 3 queued and 1 done, the progress message
        // shows 2.
        val queue = assetsQueue.filterValues { asset -> !asset.isDownloadCompleted && !asset.isDownloadFailed }

        if (queue.isEmpty()) {
            allDownloadsCompleted()
        } else {
            // If no localised text exists, the bare "%d" format shows just the count.
            val progressString = Localiser.stringForIdentifier("DownloaderMediaFilesRemaining") ?: "%d"
            listener.progress(String.format(progressString, queue.size))

            val first = queue.entries.first()
            val url = first.value.url!!
            val destination = first.key

            if (destination.exists()) {
                enqueueFileLastUpdated(url, destination)
            } else {
                enqueueDownload(url, destination)
            }
        }
    }

    private fun allDownloadsCompleted() {
        // The failed destination files are stored as JSON, replacing any earlier list; apply
        // writes asynchronously.
        val errors = assetsQueue.filterValues { asset -> asset.isDownloadFailed }
        val gson = Gson()
        val mappedErrors = errors.keys
        val json = gson.toJson(mappedErrors)

        val asyncPrefs = context.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE)
        val prefsEditor = asyncPrefs.edit()
        prefsEditor.putString(FAILED_ASSETS_PREF, json)
        prefsEditor.apply()

        // The app version is stored even when some assets failed.
        AppUpdatedHelper(context).storeCurrentAppVersion()

        listener.downloadsFinished(errors.isEmpty())
    }

    private fun enqueueFileLastUpdated(url: String, destination: File) {
        service.determineFileLastUpdated(url).enqueue(object: Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                downloadFailed(url, destination)
            }

            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                // Both values are milliseconds. A local file at 1000 and a server date of 2000
                // triggers a fresh download; an equal or newer local file counts as completed
                // without any transfer. A missing header marks the asset failed, even though a
                // local copy exists.
                val lastModifiedDate = response.headers().getDate("Last-Modified")
                if (lastModifiedDate != null) {
                    val fileLastModified = destination.lastModified()

                    if (fileLastModified < lastModifiedDate.time) {
                        enqueueDownload(url, destination)
                    } else {
                        downloadCompleted(url, destination)
                    }
                } else {
                    downloadFailed(url, destination)
                }
            }
        })
    }

    private fun enqueueDownload(url: String, destination: File) {
        service.downloadFileWithDynamicUrlAsync(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                // The disk write runs on the AsyncTask background thread, and its completion
                // callback continues the chain from onPostExecute.
                StreamingResponseWriter(response, destination) { succeeded ->
                    if (succeeded) {
                        downloadCompleted(url, destination)
                    } else {
                        downloadFailed(url, destination)
                    }
                }.execute()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                downloadFailed(url, destination)
            }
        })
    }

    private fun downloadFailed(url: String, destination: File) {
        Log.d("Failed to download resource: $url")
        // The lookup is by destination, so a file missing from the map just moves on to the next
        // step.
        assetsQueue[destination]?.isDownloadFailed = true
        startNextDownload()
    }

    private fun downloadCompleted(url: String, destination: File) {
        assetsQueue[destination]?.isDownloadCompleted = true
        startNextDownload()
    }

    private class StreamingResponseWriter(private val response: retrofit2.Response<ResponseBody>, private val destination: File, private val onComplete: (Boolean) -> Unit) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * The flag is set in doInBackground and read in onPostExecute, after the background work
         * has finished.
         */
        var error = false

        override fun doInBackground(vararg params: Void?): Void? {
            if (!writeResponseBodyToDisk()) {
                error = true
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            onComplete(!error)
        }

        private fun writeResponseBodyToDisk(): Boolean {
            // With no body, it returns false before opening the destination, so an existing local
            // file is left untouched.
            val body = response.body() ?: return false
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                // The body is copied in chunks of 4096 bytes, and only the bytes actually read are
                // written each time.
                val fileReader = ByteArray(4096)
                inputStream = body.byteStream()
                outputStream = FileOutputStream(destination)

                while (true) {
                    val read = inputStream.read(fileReader)

                    if (read == -1) { break }

                    outputStream.write(fileReader, 0, read)
                }

                outputStream.flush()

                return true
            } catch (e: IOException) {
                error = true
                // A truncated file would otherwise count as complete on the next run.
                destination.delete()
                return false
            } finally {
                // Both streams are closed on success and on failure.
                inputStream?.close()
                outputStream?.close()
            }
        }
    }

    /**
     * progress is called before each step with the remaining count, and downloadsFinished once the
     * pending set is empty.
     */
    interface StreamingContentDownloaderListener {
        fun downloadsFinished(success: Boolean)

        fun progress(message: String)
    }

    companion object {
        private val FAILED_ASSETS_PREFS = "FAILED_ASSETS_PREFS"
        private val FAILED_ASSETS_PREF: String = "FAILED_ASSETS"
    }

    init {
        assetsQueue = LinkedHashMap()

        // Retrofit requires a base URL, but the @Url parameters take a full URL, which replaces it
        // for absolute addresses.
        val baseUrl = "https://cms.example"
        service = Retrofit.Builder().baseUrl(baseUrl).build().create(StreamingContentDownloadService::class.java)
    }
}

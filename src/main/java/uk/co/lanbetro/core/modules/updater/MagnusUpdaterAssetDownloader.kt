/*
 * Removes stored resources that partial sync marks for deletion, then downloads the remaining
 * queued resources one at a time through Volley. start() builds the queue and calls
 * downloadNextResource(), which takes the head and passes it to downloadResource(). Each success
 * or error callback calls downloadNextResource() again, so only one request is in flight. Files
 * are written off the UI thread, optionally cropped to a 100x100 icon, and recorded in the
 * database. The listener hears progress per resource and a final completion with the failure
 * count.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.InputStreamVolleyRequest
import uk.co.lanbetro.core.storage.StorageManager

class MagnusUpdaterAssetDownloader(val context: Context, internal val db: MagnusUpdaterDatabase, internal val fileManager: FileManager, var listener: MagnusUpdaterAssetUpdaterListener? = null) {

    // Assets to download:
    private var resourcesToDownload: MutableList<MagnusDbResource>? = null
    /**
     * Fixed when start() runs while the queue shrinks, so it serves as the progress total.
     */
    private var totalResourcesToDownload: Int = 0
    /**
     * Counts both empty responses and request errors, and is passed to updateCompleted.
     */
    internal var failures = 0
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context)
    private val partialSync = PartialSync(context)

    fun start() {
        // Deletion runs before the download queue is read from the database.
        deleteResources(db.resourcesToPotentiallyDelete().filter { partialSync.shouldDelete(it) })
        resourcesToDownload = db.resourcesToDownload().filter { partialSync.canDownload(it) }?.toMutableList()
        totalResourcesToDownload = resourcesToDownload?.count() ?: 0
        downloadNextResource()
    }

    private fun deleteResources(resourcesToDelete: List<MagnusDbResource>) {
        // Nothing is deleted or reset when no storage directory is returned.
        StorageManager.getDir(context)?.let { storageDir ->
            resourcesToDelete.forEach { resource ->
                resource.path?.let { filePath ->
                    File(filePath).deleteRecursively()
                }
                // Queued again, so the file comes back when its section is chosen again.
                db.markResourceAsToDownloaded(resource, 0)
            }
        }

    }

    internal fun downloadNextResource() {
        // Stays a no-op until start() has built the queue.
        resourcesToDownload?.let { resources ->
            if (resources.isNotEmpty()) {
                // The item is removed before its progress is reported, so with 5 queued the first
                // report reads 4 of 5.
                downloadResource(resources.removeAt(0))
            } else {
                // Reports success as true whatever the failure count; an empty queue completes
                // straight from start().
                listener?.updateCompleted(true, failures)
            }
        }
    }

    private fun downloadResource(resource: MagnusDbResource) {
        resourcesToDownload?.let { resources ->
            resource.url?.let { url ->
                listener?.updateProgress(URI(url).path.split("/").last(), resources.size, totalResourcesToDownload)
                val request = InputStreamVolleyRequest(Request.Method.GET, url, Response.Listener { bytes ->
                    launch (UI) {
                        // Writing and cropping run on CommonPool; awaiting on UI means the next
                        // request starts only after the file and database are updated.
                        async (CommonPool) {
                            if (bytes != null) {
                                fileManager.writeToAbsolutePath(bytes, resource.path).let { path ->
                                    // Crop the image to icon.
                                    if (resource.action == MagnusDbAction.DOWNLOAD_THEN_CROP_TO_ICON.action) {
                                        cropImageToIcon(path)
                                    }
                                }
                                db.markResourceAsDownloaded(resource, bytes.size.toLong())
                            } else {
                                failures += 1
                            }
                        }.await()

                        downloadNextResource()
                    }
                }, Response.ErrorListener {
                    // A failed request is counted and skipped so the rest of the queue still
                    // downloads.
                    failures += 1
                    downloadNextResource()
                })
                requestQueue.add(request)
            }
        }
    }

    internal fun cropImageToIcon(path: String) {
        val source = BitmapFactory.decodeFile(path)
        // A file that does not decode as a bitmap is left as downloaded.
        source?.let { bmp ->
            val target = ThumbnailUtils.extractThumbnail(bmp, 100, 100,  ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
            // extractThumbnail centre-crops and scales to 100x100, recycling the source bitmap.
            target?.let { thumbnail ->
                FileOutputStream(File(path)).use { fos ->
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 80, fos)
                    fos.flush()
                }
                thumbnail.recycle()
            }
        }
    }
}

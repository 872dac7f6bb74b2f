/*
 * Holds a process-wide media bundle and looks up its image files, with two caches. setup must run
 * first: until it has run, mediaBundle is null and every lookup returns null. It loads the stored
 * page bundle with a fixed id, or writes an empty one. Image files are decoded and rescaled for
 * the screen density. The results are cached by name, as plain bitmaps or as Google Maps
 * BitmapDescriptors.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.DisplayMetrics
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.storage.StorageManager
import java.io.File

object MediaLibrary {
    private val bundleId = "pagemedia__"
    var mediaBundle: PageBundle? = null

    /**
     * The two caches are independent and keyed only by name, so scale plays no part in the key.
     */
    private val cache: MutableMap<String, BitmapDescriptor> = mutableMapOf()
    private val bitmapCache: MutableMap<String, Bitmap> = mutableMapOf()

    fun setup(context: Context, dummyOnly: Boolean) {
        // With dummyOnly true, no stored bundle is loaded and a fresh empty bundle is always
        // written.
        val bundle = if (!dummyOnly) {
            LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "page", PageBundle::class.java)
        } else null

        mediaBundle = if (bundle != null) {
            bundle
        } else {
            // No stored media bundle: write an empty one
            val storageDirPath = StorageManager.getDir(context)!!.absolutePath
            val fileManager = BundleFileManager(context, storageDirPath)
            val bundleWriter = PageBundleWriter(fileManager)
            val newBundle = PageBundle(context, bundleId, 0, 0, false)
            newBundle.type = PageBundle.PAGE_TYPE_PAGE
            newBundle.setTitle("Media Library")
            bundleWriter.writeBundle(newBundle, listOf(), listOf())
            newBundle
        }
    }

    fun urlStringToName(urlString: String?): String? {
        if (urlString == null) {
            return null
        }

        val index = urlString.lastIndexOf("/") + 1
        val name = urlString.substring(index)

        return name.replace("/", "_")
                .replace(":", "_")
                .replace(" ", "_")
    }

    fun pathForImageNamed(name: String): File? {
        return mediaBundle?.let { bundle ->
            val imageFile = bundle.getImagePath(name).absolutePath

            // A path that already ends in .png, .jpg or .gif is returned without an existence
            // check. Otherwise "logo" tries logo.png, then logo.jpg, then logo.gif, and the first
            // that exists is returned, or null if none do.
            with(listOf("png", "jpg", "gif")) {
                if (this.any { imageFile.endsWith(".$it") }) {
                    File(imageFile)
                } else {
                    this
                            .map { File("$imageFile.$it") }
                            .find { it.exists() }
                }
            }
        }
    }

    private fun readBitmap(activity: Activity, name: String, bakedScale: Int? = null): Bitmap? {
        return pathForImageNamed(name)?.let {
            val image = BitmapFactory.decodeFile(it.absolutePath) ?: return null

            val realMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(realMetrics)

            val width = image.width
            val height = image.height
            // The scale is the display's scaledDensity divided by bakedScale, or by 1 when no
            // bakedScale is given. A scaledDensity of 3.0 with bakedScale 2 gives 1.5, so a 100x50
            // image becomes 150x75.
            val widthScale = realMetrics.scaledDensity / (bakedScale ?: 1)
            val heightScale = realMetrics.scaledDensity / (bakedScale ?: 1)

            val matrix = Matrix()
            matrix.postScale(widthScale, heightScale)

            // Passing true applies bitmap filtering, which smooths the resized pixels.
            Bitmap.createBitmap(image, 0, 0, width, height, matrix, true)
        }
    }

    fun bitmapDescriptorWithName(activity: Activity, name: String?, allowCache: Boolean, scale: Int? = null): BitmapDescriptor? {
        if (name == null) {
            return null
        }

        // With allowCache false the lookup is skipped, but the fresh result is still stored below.
        // A later cached call for the same name returns that result, even if it asks for a
        // different scale.
        if (allowCache) {
            val cachedDescriptor = cache[name]
            if (cachedDescriptor != null) {
                return cachedDescriptor
            }
        }

        readBitmap(activity, name, scale)?.let { bitmap ->
            return BitmapDescriptorFactory.fromBitmap(bitmap).also {
                cache[name] = it
            }
        }

        return null
    }

    fun bitmapWithName(activity: Activity, name: String?, allowCache: Boolean, scale: Int? = null): Bitmap? {
        if (name == null) {
            return null
        }

        if (allowCache) {
            val cachedBitmap = bitmapCache[name]
            if (cachedBitmap != null) {
                return cachedBitmap
            }
        }

        // A failed read is not cached, so the next call tries the file again.
        var bitmap = readBitmap(activity, name, scale)
        bitmap?.let {
            bitmapCache[name] = it
        }

        return bitmap
    }
}

/*
 * Holds one resource row with every field nullable, so a row with missing columns can still be
 * parsed. createFrom fills it from a DownloadableAsset: it joins the asset path under a base
 * directory, maps the content type to a lowercase name and copies the other fields. action and
 * section stay null.
 */
package uk.co.lanbetro.core.modules.updater

import uk.co.lanbetro.core.cms.DownloadableAsset
import java.io.File
import java.util.Date

class MagnusDbResource {

    var path: String? = null
    var magnusId: String? = null
    var type: String? = null
    var size: Long? = null
    var url: String? = null
    var lastUpdated: Date? = null
    var parent: String? = null
    var action: String? = null
    var section: String? = null

    companion object {

        fun createFrom(asset: DownloadableAsset, path: String): MagnusDbResource {
            return MagnusDbResource().apply {
                // File(base, child) joins the two, so base "/data" and asset path "img/a.png" give
                // "/data/img/a.png".
                this.path = File(path, asset.getPath()).toString()
                magnusId = asset.getResourceId()
                // The when has no else branch, so a new ContentType value will not compile until
                // it is mapped here.
                type = when (asset.getContentType()) {
                    DownloadableAsset.ContentType.Image -> "image"
                    DownloadableAsset.ContentType.TopGalleryImage -> "gallery"
                    DownloadableAsset.ContentType.Audio -> "audio"
                    DownloadableAsset.ContentType.Video -> "video"
                    DownloadableAsset.ContentType.KML -> "kml"
                    DownloadableAsset.ContentType.Icon -> "icon"
                    DownloadableAsset.ContentType.Trail -> "trail"
                    DownloadableAsset.ContentType.Page -> "page"
                    DownloadableAsset.ContentType.Document -> "document"
                }
                size = asset.getSize()
                lastUpdated = asset.getLastUpdated()
                parent = asset.getParent()
                url = asset.getUrl()
            }
        }

    }

}

/*
 * Models one item of a content body: fromJson builds it from CMS JSON and toHtml turns it back
 * into an HTML fragment. fromJson maps the JSON "type" string to a BodyItemType and translates the
 * "data" field through Localiser. For media types it wraps the resulting URL in DownloadableAsset
 * records with a path-safe file name. toHtml reads those assets back by position, so it depends on
 * the order fromJson sets, with the before image first for a fader. Items without assets carry
 * their payload in data or info instead.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONObject
import uk.co.lanbetro.core.localisation.Localiser

/**
 * fromJson fills info only for COLLAPSE items, with translated revealHeader and hideHeader
 * entries.
 */
class BundleBodyItem (
    val type: BodyItemType,
    val data: String,
    val assets: List<DownloadableAsset>,
    val caption: String?,
    val info: MutableMap<String, String> = mutableMapOf()
    ) {

    /**
     * Builds markup whose asset paths are relative to images/, audio/, video/ or documents/. It
     * returns null for any item with no assets, which covers every YouTube, HTML and collapse item
     * fromJson creates, and for types without a template here.
     */
    fun toHtml(): String? {
        if (this.assets.isEmpty()) {
            return null
        }
        val html: String?
        when (this.type) {
            BodyItemType.FADER -> {
                val imageBefore = this.assets[0]
                val imageAfter = this.assets[1]
                // Only the fader wraps its caption in its own div, and only when a caption is
                // present; audio and document captions are inserted bare.
                val caption = this.caption?.let { "<div class='fader-caption'>${it}</div>" } ?: ""
                html = "<div class='two-image-fader'><div class='fader-images'><img src='images/${imageBefore.relativePath}'><img src='images/${imageAfter.relativePath}'></div>${caption}</div>"
            }
            BodyItemType.AUDIO -> {
                html = "<div class='app-audio'><audio src='audio/${this.assets[0].relativePath}' controls></audio>${this.caption ?: ""}</div>"
            }
            BodyItemType.VIDEO -> {
                // Single quotes become &apos; because the alt attribute is itself delimited by
                // single quotes.
                val altText = this.assets[0].caption?.let{"alt='${it.replace("\'","&apos;")}'"} ?: ""
                html = "<div class='app-video'><video src='video/${this.assets[0].relativePath}' ${altText} controls></video></div>"
            }
            BodyItemType.DOCUMENT -> {
                html = "<div class='app-document'><a href='documents/${this.assets[0].relativePath}'>${this.caption ?: ""}</a> - ${this.data}</div>"
            }
            else -> {
                return null
            }
        }
        return html
    }

    companion object {

        /**
         * Reads "type" and "data" with getString, so a missing key throws JSONException. Media
         * types use the translated data as the download URL, while YouTube, HTML, collapse and
         * unsupported items keep the untranslated data string.
         */
        fun fromJson(itemBodyData: JSONObject): BundleBodyItem {
            val itemData = itemBodyData.getString("data")
            val data = Localiser.translate(itemData)
            val type = typeFromString(itemBodyData.getString("type"))
            when (type) {
                BodyItemType.IMAGE -> {
                    val assets = listOf(DownloadableAsset(filenameFromUrlString(data), data, DownloadableAsset.ContentType.Image))
                    val caption = captionFromJSON(itemBodyData)
                    return BundleBodyItem(type, "", assets, caption)
                }
                BodyItemType.VIDEO -> {
                    val assets = listOf(DownloadableAsset(filenameFromUrlString(data), data, DownloadableAsset.ContentType.Video))
                    val caption = captionFromJSON(itemBodyData)
                    return BundleBodyItem(type, "", assets, caption)
                }
                BodyItemType.AUDIO -> {
                    val assets = listOf(DownloadableAsset(filenameFromUrlString(data), data, DownloadableAsset.ContentType.Audio))
                    val caption = captionFromJSON(itemBodyData)
                    return BundleBodyItem(type, "", assets, caption)
                }
                BodyItemType.FADER -> {
                    // For a fader, the translated data is itself a JSON object whose before and
                    // after keys hold the two image URLs.
                    val faderImageData = JSONObject(data)
                    val imageBefore = faderImageData.getString("before")
                    val fileBefore = DownloadableAsset(filenameFromUrlString(imageBefore), imageBefore, DownloadableAsset.ContentType.Image)
                    val imageAfter = faderImageData.getString("after")
                    val fileAfter = DownloadableAsset(filenameFromUrlString(imageAfter), imageAfter, DownloadableAsset.ContentType.Image)

                    val assets = listOf(fileBefore, fileAfter)
                    val caption = captionFromJSON(itemBodyData)
                    return BundleBodyItem(type, "", assets, caption)
                }
                BodyItemType.YOUTUBE -> {
                    // Keeps only the text after the last '=', so "watch?v=abc123" gives "abc123";
                    // a string without '=' is kept whole.
                    val youTubeId = itemData.substringAfterLast("=")
                    val assets = emptyList<DownloadableAsset>()
                    return BundleBodyItem(type, youTubeId, assets, null)
                }
                BodyItemType.HTML -> {
                    val assets = emptyList<DownloadableAsset>()
                    return BundleBodyItem(type, itemData, assets, null)
                }
                BodyItemType.COLLAPSE -> {
                    val assets = emptyList<DownloadableAsset>()
                    val result = BundleBodyItem(type, itemData, assets, null)
                    result.info["revealHeader"] = Localiser.translate(itemBodyData.getString("revealHeader"))
                    result.info["hideHeader"] = Localiser.translate(itemBodyData.getString("hideHeader"))
                    return result
                }
                else -> {
                    val assets = emptyList<DownloadableAsset>()
                    return BundleBodyItem(type, itemData, assets, null)
                }
            }
        }

        /**
         * The video type name is the plural "videos". Any other or differently cased name becomes
         * UNSUPPORTED, which fromJson still stores with its data but toHtml renders as null.
         */
        private fun typeFromString(typeString: String): BodyItemType {
            when (typeString) {
                "image" -> return BodyItemType.IMAGE
                "videos" -> return BodyItemType.VIDEO
                "fader" -> return BodyItemType.FADER
                "audio" -> return BodyItemType.AUDIO
                "youtube" -> return BodyItemType.YOUTUBE
                "html" -> return BodyItemType.HTML
                "collapse" -> return BodyItemType.COLLAPSE
                else -> return BodyItemType.UNSUPPORTED
            }
        }

        /**
         * Prefers properties.title when a non-null properties object exists, otherwise the
         * top-level caption. A null field or an exact empty string yields null; anything else is
         * trimmed and translated.
         */
        private fun captionFromJSON(itemBodyData: JSONObject): String? {
            val captionString: String? = if (itemBodyData.isNull("properties")) {
                if (itemBodyData.isNull("caption")) {
                    return null
                } else {
                    itemBodyData.getString("caption")
                }
            } else {
                val properties = itemBodyData.getJSONObject("properties")
                if (properties.isNull("title")) {
                    return null
                } else {
                    properties.getString("title")
                }
            }
            return if (captionString == "") {
                null
            } else {
                Localiser.translate(captionString!!.trim())
            }
        }

        private fun filenameFromUrlString(urlString: String): String {
            return urlString.replace(":", "___").replace("/", "_")
        }
    }
}

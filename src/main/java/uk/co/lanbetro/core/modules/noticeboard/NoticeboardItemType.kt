/*
 * Gson maps the JSON strings "event" and "news" to these constants.
 */
package uk.co.lanbetro.core.modules.noticeboard

import com.google.gson.annotations.SerializedName

enum class NoticeboardItemType {
    @SerializedName("event")
    EVENT,
    @SerializedName("news")
    NEWS
}

/*
 * One noticeboard entry; image, summary, end date and url may be null.
 */
package uk.co.lanbetro.core.modules.noticeboard

import java.util.Date

data class NoticeboardItem(
    val id: String,
    val image: String?,
    val title: String,
    val summary: String?,
    val start: Date,
    val end: Date?,
    val type: NoticeboardItemType,
    val url: String?
)

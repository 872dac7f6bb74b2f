package uk.co.lanbetro.core.modules.noticeboard

/**
 * The noticeboard as assets/noticeboard.json and the CMS serve it: {"items": [...]}, events and
 * news together, each told apart by its "type".
 */
data class Noticeboard(
    val items: List<NoticeboardItem>
)

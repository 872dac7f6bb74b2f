/*
 * Expands bracketed shortcodes in CMS HTML into buttons and links. Each Shortcode holds a regex
 * plus either a fixed replacement string or a function of the captured groups. expandShortcodes
 * applies them in list order, each one to the output of the previous.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import uk.co.lanbetro.core.model.TrailCompletionManager

class HtmlShortcodeGenerator(context: Context) {

    /**
     * "[[button red Go]]" becomes "<button class='red'>Go</button>"; $1 and $2 are group
     * references, escaped so Kotlin does not read them as templates.
     */
    private val shortcodeRegex: MutableList<Shortcode> = mutableListOf(
        Shortcode("""\[\[button\s(.+?)\s(.+?)\]\]""", "<button class='\$1'>\$2</button>", null)
    )

    init {
        // The replacer reads trail state at expansion time, building a TrailCompletionManager from
        // the captured context on each match.
        this.shortcodeRegex.add(Shortcode("""\[\[trailbuttons\s(.+?)\]\]""",null, { ids ->
            if (ids.size != 1) {
                "No trail bundle ID provided"
            }
            else {
                val contentId = ids[0]
                val trailManager = TrailCompletionManager(context)
                val buttons = mutableListOf<String>()
                // An active trail gets continue and reset links, and any other trail gets a start
                // link. A completed trail also gets a souvenir link.
                if (trailManager.activeTrail() == contentId) {
                    buttons.add("<a href='wt://trail/${contentId}' class='app-button'>Continue Adventure</a>")
                    buttons.add("<a href='wt://action-trail-reset/${contentId}' class='app-button'>Reset Adventure</a>")
                }
                else {
                    buttons.add("<a href='wt://trail/${contentId}' class='app-button'>Start Adventure</a>")
                }

                if (trailManager.isTrailCompleted(contentId)) {
                    buttons.add("<a href='wt://souvenir/${contentId}' class='app-button'>Souvenir Selfie</a>")
                }
                buttons.joinToString("\n")
            }
        }))
    }

    fun expandShortcodes(html: String): String {
        var workingHtml = html
        shortcodeRegex.forEach { shortcode ->
            val replacement = shortcode.replacementString
            if (replacement != null) {
                workingHtml = shortcode.regex.replace(workingHtml, replacement)
            }
            else {
                workingHtml = shortcode.regex.replace(workingHtml) { result ->
                    val params = result.groupValues.drop(1)
                    // A shortcode with neither a replacement string nor a replacer removes the
                    // match.
                    shortcode.replacer?.let { it(params) } ?: ""
                }
            }
        }
        return workingHtml
    }
}

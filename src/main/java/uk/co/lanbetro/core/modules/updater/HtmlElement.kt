/*
 * Renders one piece of HTML from a tag, inner content and a ready-made attribute string. An empty
 * tag means the content is output unchanged.
 */
package uk.co.lanbetro.core.modules.updater

import java.net.URL

class HtmlElement(val tag: String, val content: String, val attributes: String) {

    companion object {

        fun p(text: String): HtmlElement {
            return HtmlElement("p", text, "")
        }

        fun raw(text: String): HtmlElement {
            return HtmlElement("", text, "")
        }

        fun link(url: URL, title: String): HtmlElement {
            return HtmlElement("a", title, "href='$url'")
        }
    }

    /**
     * A space always follows the tag, so p("Hi") gives <p >Hi</p>.
     */
    fun string(): String {
        return if (tag == "") {
            content
        }
        else {
            "<$tag $attributes>$content</$tag>"
        }
    }

}

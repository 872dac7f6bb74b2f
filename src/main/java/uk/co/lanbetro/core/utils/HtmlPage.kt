/*
 * Collects HTML fragments in one buffer in call order, and page() wraps them in a fixed styled
 * shell; the caller must pair startOrderedList and endOrderedList itself.
 */
package uk.co.lanbetro.core.utils

/**
 * Utility class to build simple HTML pages.
 */
class HtmlPage() {
	private val mBody = StringBuilder()

	/**
	 * Only these two escapes are undone, so "&lt;b&gt;" becomes "<b>" while other entities stay as
	 * they are.
	 */
	private fun decodeLinks(html: String): String {
		return html.replace("&lt;", "<").replace("&gt;", ">")

	}

	fun addParagraph(html: String) {
		mBody.append("<p>${decodeLinks(html)}</p>")
	}

	fun startOrderedList() {
		mBody.append("<ol>")
	}

	fun endOrderedList() {
		mBody.append("</ol>")
	}

	fun addListItem(html: String) {
		mBody.append("<li>${decodeLinks(html)}</li>")
	}

	fun addHorizontalLine() {
		mBody.append("<hr/>")
	}

	fun addHtml(html: String) {
		mBody.append(decodeLinks(html))
	}

	fun page(): String {
		return "<html><head><style>body{font:17px helvetica;}ol li{-webkit-margin-after:1em;}</style></head><body>$mBody</body></html>"
	}
}

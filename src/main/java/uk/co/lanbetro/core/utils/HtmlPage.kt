package uk.co.lanbetro.core.utils

/**
 * Utility class to build simple HTML pages.
 */
class HtmlPage() {
	private val mBody = StringBuilder()

	private fun decodeLinks(html: String): String {
		return html.replace("", "<").replace("", ">")

	}

	fun addParagraph(html: String) {
		mBody.append("${decodeLinks(html)}")
	}

	fun startOrderedList() {
		mBody.append("")
	}

	fun endOrderedList() {
		mBody.append("")
	}

	fun addListItem(html: String) {
		mBody.append("${decodeLinks(html)}")
	}

	fun addHorizontalLine() {
		mBody.append("")
	}

	fun addHtml(html: String) {
		mBody.append(decodeLinks(html))
	}

	fun page(): String {
		return "<html><head><style>body{font:17px helvetica;}ol li{-webkit-margin-after:1em;}</style></head><body>$mBody</body></html>"
	}
}

/*
 * Loads .strings-style key/value text from an asset, a file or a string into one table. Lookups
 * are served from that table once any load has run.
 */
package uk.co.lanbetro.core.localisation

import android.content.Context
import trikita.log.Log
import uk.co.lanbetro.core.utils.AssetReader
import java.io.File
import java.io.FileNotFoundException

class FileLanguageProvider : LanguageProvider {
	private val stringTable : MutableMap<String, String> = mutableMapOf()
	private var isLoaded = false

	fun loadFromAssetPath(context: Context, assetPath: String) {
		// A null from AssetReader becomes a FileNotFoundException, which Localiser catches to skip
		// that file.
		val content = AssetReader.readFileAsString(context, assetPath) ?: throw FileNotFoundException(assetPath)
		loadFromString(content)
	}

	fun loadFromPath(path: String) {
		val content = File(path).readText()
		loadFromString(content)
	}

	/**
	 * Parses lines shaped like "key" = "value"; and turns a literal backslash-n into a newline and
	 * a backslash-quote into a quote.
	 * Other lines are ignored.
	 */
	fun loadFromString(string: String) {
		val escapedNewline = "\\n"
		val lines = string.lines()

		for (line in lines) {
			val trimmed = line.trim()
			if (trimmed.startsWith("\"") && trimmed.endsWith("\";")) {
				try {
					val firstEnd = trimmed.indexOf("\"", 1)
					val key = trimmed.substring(1, firstEnd)
					val secondStart = trimmed.indexOf("\"", firstEnd + 1)
					// The value runs from after the third quote to just before the closing
					// quote-semicolon. For "a" = "x\"y"; the value is x\"y, which is unescaped
					// below to x"y.
					val value = trimmed.substring(secondStart + 1, trimmed.length - 2)
					val withReplacements = value.replace(escapedNewline, "\n").replace("\\\"", "\"")
					stringTable[key] = withReplacements
				} catch (e: Exception) {
					Log.d("Unexpected string in strings table")
				}
			}
		}

		// This flag is set even when no line matched. Repeated loads merge into the table, with
		// later keys overwriting earlier ones.
		isLoaded = true
	}

	override fun stringForIdentifier(identifier: String) : String? {
		return stringTable[identifier]
	}

	override fun isAvailable() : Boolean {
		return isLoaded
	}
}

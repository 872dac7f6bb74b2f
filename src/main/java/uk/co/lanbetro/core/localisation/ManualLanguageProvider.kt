/*
 * Holds an in-memory table filled by add calls, where a repeated key replaces its earlier value.
 * It always reports itself available.
 */
package uk.co.lanbetro.core.localisation

class ManualLanguageProvider : LanguageProvider {
	private val table : MutableMap<String, String> = mutableMapOf()

	fun add(key: String, value: String) {
		table[key] = value
	}

	override fun stringForIdentifier(identifier: String): String? {
		return table[identifier]
	}

	override fun isAvailable() : Boolean {
		return true
	}
}

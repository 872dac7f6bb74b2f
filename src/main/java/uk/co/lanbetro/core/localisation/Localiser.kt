package uk.co.lanbetro.core.localisation

import android.content.Context
import android.preference.DialogPreference
import android.preference.PreferenceGroup
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.json.JSONException
import org.json.JSONObject
import trikita.log.Log
import uk.co.lanbetro.core.modules.language.LanguageSelector
import uk.co.lanbetro.core.modules.settings.SpannedSummaryListPreference
import java.io.File
import java.io.FileNotFoundException

/**
 * This is a global object, any call to stringForIdentifier() will return our current idea of what a
 * string identifier means, electable by setupCurrentLanguage()
 */
object Localiser {
	private val providers : MutableList<LanguageProvider> = mutableListOf()
	private val prefs = "Localiser"
	private val prefLanguage = "language"
	var languageChanged = false
	/**
	 * Matches {$identifier$} and captures the identifier in group 1.
	 */
	private val translationRegex = Regex("\\{\\$([\\w_]+)\\$\\}")

	private val defaultLanguage = "en"
	var currentLanguage = defaultLanguage

	fun setupCurrentLanguageFromSystem(context: Context) {
		val languageSelector = LanguageSelector(context)
		val currentLanguage = languageSelector.currentLanguage
		setupCurrentLanguage(context, currentLanguage, "")
	}

	fun isDefaultLanguage(): Boolean {
		return (currentLanguage == defaultLanguage)
	}

	/**
	 * Rebuilds the provider list from scratch, so later-added files override earlier ones, and the
	 * system provider is lowest priority.
	 */
	private fun setupCurrentLanguage(context: Context, languageIdentifier: String, territoryIdentifier: String) {
		currentLanguage = languageIdentifier
		providers.clear()

		providers.add(SystemLanguageProvider(context))

		// Now add files in priority order. We'll add English prefixed base ones first, then the app ones, then any downloaded ones.
		val files: MutableList<String> = mutableListOf(
			"base_$defaultLanguage.strings",
			"app_$defaultLanguage.strings",
			"+app_$defaultLanguage.strings",
			"base_$languageIdentifier.strings",
			"base_${languageIdentifier}_$territoryIdentifier.strings",
			"app_$languageIdentifier.strings",
			"app_${languageIdentifier}_$territoryIdentifier.strings",
			"+app_$languageIdentifier.strings",
			"+app_${languageIdentifier}_$territoryIdentifier.strings"
		)
		// Any missing file is skipped with a warning; other exceptions propagate.
		for (file in files) {
			try {
				val newProvider = FileLanguageProvider()
				if (file.startsWith("+")) {
					// File in the base path.
					val basePath = basePathForDownloadedLanguages(context)
					// A leading "+" marks a downloaded file in filesDir rather than an asset.
					val path = File(basePath, file.substring(1))
					newProvider.loadFromPath(path.absolutePath)
				} else {
					newProvider.loadFromAssetPath(context, file)
				}

				addProvider(newProvider)
			} catch (e : FileNotFoundException) {
				Log.w("Could not load localisation for provider: $file")
			}
		}

		val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
		val existingLanguage = sharedPreferences.getString(prefLanguage, null)
		// Only a change from a previously stored language counts; the first run never sets
		// languageChanged.
		if (existingLanguage != null && existingLanguage != languageIdentifier) {
			languageChanged = true
		}
		sharedPreferences.edit().putString(prefLanguage, languageIdentifier).apply()

		// TODO: maybe we should have support for overrides at this point too?
	}

	fun addProvider(provider: LanguageProvider) {
		// Unavailable providers are silently dropped.
		if (!provider.isAvailable()) return
		providers.add(provider)
	}

	private fun basePathForDownloadedLanguages(context: Context) : File {
		return context.filesDir
	}

	// Goes through all views in a root view that have 'translate' in a tag and use the
	// existing text as a string identifier.
	// The tag is removed having being processed.
	fun translateUi(root: ViewGroup) {
		// Collected first, so clearing tags does not disturb the tree walk.
		val viewsToTranslate = viewsByTag(root, "translate")
		for (viewToTranslate in viewsToTranslate) {
			// Button extends TextView, so both branches do the same.
			if (viewToTranslate is Button) {
				val text = viewToTranslate.text.toString()
				val translated = stringForIdentifier(text)
				viewToTranslate.text = translated
			} else if (viewToTranslate is TextView) {
				val text = viewToTranslate.text.toString()
				val translated = stringForIdentifier(text)
				viewToTranslate.text = translated
			}

			// Clearing the tag stops a second call from translating already translated text.
			viewToTranslate.tag = null
		}
	}

	fun translatePreferenceScreen(root: PreferenceGroup) {
		for (index in 0 until root.preferenceCount) {
			val preference = root.getPreference(index)
			if (preference.title != null) {
				preference.title = stringForIdentifier(preference.title.toString())
			}

			if (preference.summary != null) {
				preference.summary = stringForIdentifier(preference.summary.toString())
			}

			if (preference is DialogPreference && preference.dialogTitle != null) {
				preference.dialogTitle = stringForIdentifier(preference.dialogTitle.toString())
			}

			if (preference is SpannedSummaryListPreference) {
				preference.entries = preference.entries.map {
					stringForIdentifier(it.toString())
				}.toTypedArray()
			}

			if (preference is PreferenceGroup) {
				translatePreferenceScreen(preference)
			}
		}
	}

	private fun viewsByTag(root: ViewGroup, tag: String): List<View> {
		val result: MutableList<View> = mutableListOf()

		for (index in 0 until root.childCount) {
			val childView = root.getChildAt(index)

			// Children are searched before the group itself is checked.
			if (childView is ViewGroup) {
				result.addAll(viewsByTag(childView, tag))
			}

			val viewTag = childView.tag ?: continue
			if ((viewTag is String) && (viewTag == tag)) {
				result.add(childView)
			}
		}

		return result
	}

	// Takes a string that may contain identifiers like {$identifier$} and makes a string with the
	// current language's version of things substituted in.
	fun translate(string: String): String {
		// Use a map to remove duplicates.
		val identifiersToReplace = mutableMapOf<String, String>()

		// The map ensures each distinct identifier is looked up once; e.g. "{$a$} {$a$}" replaces
		// both with one lookup.
		for (result in translationRegex.findAll(string)) {
			// Group 0 plus one capture group gives size 2.
			if (result.groupValues.size != 2) continue

			val identifier = result.groupValues[1]
			val translation = stringForIdentifier(identifier)

			// Only do a replace if we actually found one.
			if (translation != null) {
				// Unknown identifiers are left as {$id$} in the output.
				identifiersToReplace["{\$$identifier$}"] = translation
			}
		}

		var mutableString = string
		for (replacement in identifiersToReplace) {
			mutableString = mutableString.replace(replacement.key, replacement.value)
		}

		return mutableString
	}

	/**
	 * Returns only the first identifier found in the string, or null if none.
	 */
	fun rawIdentifierFrom(string: String?): String? {
		if (string == null) return null

		val match = translationRegex.find(string)
		if (match != null) return match.groupValues[1]

		return null
	}

	// Note: we should consider logging misses to allow users to see how their UI stacks up.
	fun stringForIdentifier(identifier: String) : String? {
		// The first hit wins and the last provider is highest priority.
		// If any rejected hit is an empty string, an empty string is returned instead of the identifier.

		var lastEmptyHit = false
		// Walks from the newest provider back to the oldest.
		for (index in providers.size-1 downTo 0) {
			val provider = providers[index]
			val hit = provider.stringForIdentifier(identifier)

			// A hit equal to the identifier is treated as no translation.
			if ((hit == null) || (hit == identifier)) continue // Continue to next
			if (hit == "") {
				lastEmptyHit = true
				continue
			}

			return replaceAppleFormatSpecifiers(hit)
		}

		// An empty hit is used only when no provider gave a real value; otherwise the identifier
		// itself is returned.
		if (lastEmptyHit) return ""
		return identifier
	}

	// Maps iOS-style format specifiers to their Java equivalents.
	private fun replaceAppleFormatSpecifiers(string: String?): String? {
		if (string == null) return null

		// E.g. "%@ has %ld" becomes "%s has %d".
		return string.replace("%@", "%s")
			.replace("%ld", "%d")
			.replace("%lu", "%d")
	}

	@Throws(JSONException::class)
	fun updateLocalisationData(context: Context, json: JSONObject, language: String) {
		val filename = "app_$language.strings"
		// Writes into the same filesDir file that setupCurrentLanguage reads as
		// "+app_<language>.strings".
		val path = File(basePathForDownloadedLanguages(context), filename)

		val result = mutableListOf<String>()
		val keys = json.keys()
		while (keys.hasNext()) {
			val key = keys.next()
			val value = json.get(key)
			// Non-string values such as numbers or nested objects are skipped.
			if (value !is String) continue

			val stringValue = json.getString(key)
			// Quotes become \" and newlines become \n, which FileLanguageProvider turns back.
			result.add("\"$key\" = \"${stringValue.replace("\"", "\\\"").replace("\n", "\\n")}\";")
		}
		path.writeText(result.joinToString("\n"))
	}
}

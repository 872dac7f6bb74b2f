package uk.co.lanbetro.core.localisation

import android.content.Context

/**
 * Resolves identifiers as the app's Android string resources. Localiser adds it first, so it is
 * the lowest-priority provider.
 */
class SystemLanguageProvider(context: Context) : LanguageProvider {
	/**
	 * The application context is held, so this provider never keeps an activity alive.
	 */
	private val context: Context = context.applicationContext

	override fun isAvailable(): Boolean {
		// String resources are built into the app, so this provider can always answer.
		return true
	}

	override fun stringForIdentifier(identifier: String): String? {
		// getIdentifier gives 0 when there is no string resource of that name.
		val resourceId = context.resources.getIdentifier(identifier, "string", context.packageName)
		// A null result lets a higher-priority provider, or the caller, decide what to show.
		if (resourceId == 0) return null
		return context.getString(resourceId)
	}
}

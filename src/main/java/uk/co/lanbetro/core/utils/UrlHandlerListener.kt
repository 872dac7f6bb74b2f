package uk.co.lanbetro.core.utils

import android.content.Intent

/**
 * Interface for an object that wants to handle an intent created from an in-app URL.
 */
interface UrlHandlerListener {
	/**
	 * Callback when an Activity intent is created. Return true if you've handled the intent
	 * yourself, false to keep with the default behaviour of using `Activity.startActivity()`.
	 */
	fun handleUrlOpenIntent(intent: Intent): Boolean
}

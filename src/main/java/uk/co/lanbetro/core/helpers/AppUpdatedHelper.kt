/*
 * Detects a changed app version by comparing the installed version code with one saved in private
 * shared preferences. Callers ask isAppUpdated, then call storeCurrentAppVersion to mark that
 * version as seen.
 */
package uk.co.lanbetro.core.helpers

import android.content.Context
import android.os.Build

class AppUpdatedHelper(context: Context) {

	private val context = context.applicationContext

	private val prefs = "AppUpdatedHelper"
	private val prefLastInstalledVersion = "lastInstalledVersion"

	/**
	 * Returns true if the app has been updated since last time {@link #storeCurrentAppVersion()}
	 * was called.
	 */
	fun isAppUpdated(): Boolean {
		// When nothing is stored yet, as on a first run, the app counts as updated.
		val lastInstalledVersion = lastInstalledVersion() ?: return true
		val appVersion = appVersion()
		// The versions are compared as strings, so a downgrade also counts as updated.
		return (lastInstalledVersion != appVersion)
	}

	private fun appVersion(): String {
		val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			packageInfo.longVersionCode.toString()
		} else {
			packageInfo.versionCode.toString()
		}
	}

	fun storeCurrentAppVersion() {
		context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
			.edit()
			.putString(prefLastInstalledVersion, appVersion())
			.apply()
	}

	private fun lastInstalledVersion(): String? {
		return context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
			.getString(prefLastInstalledVersion, null)
	}
}

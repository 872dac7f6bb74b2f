/*
 * Stores the chosen language code in a private preferences file and shows a dialog of languages
 * that the theme configures. Reading the current language falls back to the device locale's
 * language when nothing, or an empty string, is stored. Writing it saves the code and then has
 * Localiser set up the language again. A tap in the dialog sets the language, clears the bundle
 * cache, dismisses the dialog and then runs the optional completion. The dialog offers a Cancel
 * button only when a language is already stored.
 */
package uk.co.lanbetro.core.modules.language

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.theme.Theme
import java.util.Locale

class LanguageSelector(aContext: Context) {

    val LANGUAGE_PREFS = "language"
    val CURRENT_LANG_PREF = "current_language"
    val context: Context

    /**
     * For example, a stored "" or no stored value reads as the device language, such as "fr", but
     * nothing is written back.
     */
    var currentLanguage: String
        get() {
            var selection = preferences().getString(CURRENT_LANG_PREF, null)
            if (selection == null || selection == "") {
                selection = Locale.getDefault().language
            }
            return selection
        }
        set(value) {
            // apply updates the in-memory preferences at once, so Localiser, called next, can
            // already read the new value.
            preferences().edit().putString(CURRENT_LANG_PREF, value).apply()
            Localiser.setupCurrentLanguageFromSystem(context)
        }

    /* Returns true only when the language selector is available and a language has already
    been stored in the preferences.
     */
   fun languageSet(): Boolean {
        if (!languageSelectorAvailable()) {
            return false
        }
        // Unlike the currentLanguage getter, this counts a stored empty string as set, because
        // only null returns false.
        val selection = preferences().getString(CURRENT_LANG_PREF, null)
        return selection != null
    }

    fun languageSelectorAvailable(): Boolean {
        if (!Theme.getInstance().getBoolean("modules.language_selector.enabled")) {
            return false
        }
        // If the device language is "en" and the hide value is "en", the selector is unavailable
        // even when it is enabled.
        return Locale.getDefault().language !=
                Theme.getInstance().getString("modules.language_selector.hide_if_device_language")
    }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(LANGUAGE_PREFS, Context.MODE_PRIVATE)
    }

    init {
        // Keeping the application context means this object holds no reference to any activity.
        context = aContext.applicationContext
    }

    fun presentUi(activity: Activity, completion: (() -> Unit)? = null) {
        // The names and ids lists must be index-aligned, since the tapped position picks the id
        // from the ids list.
        val languages: List<String> = Theme.getInstance().getList("modules.language_selector" +
                ".language_names", String::class.java)
        // Back presses and outside touches can't dismiss the dialog, so a first-time user must
        // pick a language.
        val builder = AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(Theme.getInstance().getString("modules.language_selector.instructions"))
                .setItems(languages.toTypedArray<CharSequence>()) { dialogInterface: DialogInterface, which: Int ->
            currentLanguage = Theme.getInstance().getList(
                    "modules.language_selector.language_ids", String::class.java)[which]
            // Flush so it uses the correct language text from its bundles.
            LanbeTroBundleManager.clearCache()
            dialogInterface.dismiss()
            completion?.invoke()
        }
        // A null listener just dismisses the dialog, and the button is added only when a language
        // is already stored.
        if (languageSet()) {
            builder.setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
        }
        builder.show()
    }

}

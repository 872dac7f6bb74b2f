package uk.co.lanbetro.core.logging

import android.content.Context
import trikita.log.Log

/**
 * Configures trikita.log for the app. Logging to a file is switched on and off by the
 * wt://action-logging-on and -off links and stays as chosen across restarts.
 */
object LogConfigurator {
    private const val PREFS = "LogConfigurator"
    private const val PREF_FILE_ENABLED = "FILE_ENABLED"

    /**
     * This holds the printer installed now, or null when logging to file is off. Checking it keeps
     * repeated calls from adding a second printer.
     */
    private var filePrinter: LogFilePrinter? = null

    /**
     * Called once at application start; restores the file printer if it was switched on.
     */
    fun setup(context: Context) {
        applyFilePrinter(context, preferences(context).getBoolean(PREF_FILE_ENABLED, false))
    }

    fun setFileEnabled(context: Context, enabled: Boolean) {
        // The choice is stored before it is applied, so the next setup() restores it.
        preferences(context).edit().putBoolean(PREF_FILE_ENABLED, enabled).apply()
        applyFilePrinter(context, enabled)
        // This is logged after the switch, so "on" reaches the file and "off" does not.
        Log.i("Logging to file ${if (enabled) "on" else "off"}")
    }

    private fun applyFilePrinter(context: Context, enabled: Boolean) {
        val printer = filePrinter
        if (enabled && printer == null) {
            val newPrinter = LogFilePrinter(context)
            Log.usePrinter(newPrinter, true)
            filePrinter = newPrinter
        } else if (!enabled && printer != null) {
            Log.usePrinter(printer, false)
            filePrinter = null
        }
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

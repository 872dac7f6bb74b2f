package uk.co.lanbetro.core.logging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.FileProvider
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import trikita.log.Log
import uk.co.lanbetro.core.localisation.Localiser

/**
 * A trikita.log printer that appends every log line to a file in the app's files folder, so a
 * user can share the log (wt://action-share-log).
 */
class LogFilePrinter(context: Context) : Log.Printer {

    /**
     * This path must lie within the paths of the app's FileProvider, or getUriForFile in shareFile
     * throws IllegalArgumentException.
     */
    private val logFile = File(File(context.applicationContext.filesDir, "logs"), "lanbetro.log")
    /**
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun print(level: Int, tag: String?, msg: String?) {
        try {
            // The folder is made again on every line, so logging carries on after the folder is
            // deleted.
            logFile.parentFile.mkdirs()
            // The file is opened in append mode and closed after each line, so every written line
            // is on disk even if the process dies.
            FileWriter(logFile, true).use {
                it.write("${dateFormat.format(Date())} ${levelName(level)}/$tag: $msg\n")
            }
        } catch (e: IOException) {
            // The file printer must never break logging itself, so a failed write is dropped.
        }
    }

    private fun levelName(level: Int): String {
        // Unknown levels are written as their number.
        return when (level) {
            Log.V -> "V"
            Log.D -> "D"
            Log.I -> "I"
            Log.W -> "W"
            Log.E -> "E"
            else -> level.toString()
        }
    }

    /**
     * Offers the log file to the apps that can receive a file, through the app's FileProvider.
     */
    fun shareFile(activity: Activity) {
        if (!logFile.exists()) {
            Log.w("No log file to share")
            return
        }

        // The authority must equal the one declared for the app's FileProvider.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", logFile)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // This lets the receiving app read the file through the URI only; the file itself is not
        // made public.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, Localiser.stringForIdentifier("LogShareTitle")))
    }
}

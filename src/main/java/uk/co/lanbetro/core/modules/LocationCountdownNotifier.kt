/*
 * Schedules timed local notifications for today when the device is near a place set in the theme.
 * setupCountdown clears earlier alarms, checks the theme switch and the distance, then turns
 * today's listed times into alarm times and passes each one inside the allowed window to
 * scheduleNotification. That method builds the notification and sets an AlarmManager alarm whose
 * broadcast goes to NotificationPublisher, which posts it at the set time. Alarms are told apart
 * by request code NOTIFICATION_ID plus an index, and cancelNotifications relies on the same codes
 * to find them.
 */
package uk.co.lanbetro.core.modules

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

/**
 * currentLocation may be null, and then isUserCloseEnough returns false so nothing is scheduled.
 */
class LocationCountdownNotifier(private val context: Context,
                                private val currentLocation: Location?) {

    /**
     * Base request code and notification id; scheduled alarms use 10, 11, 12 and so on, one per
     * scheduled time.
     */
    private val NOTIFICATION_ID = 10

    public fun setupCountdown() {
        // Cancelling first clears alarms from an earlier call even when one of the checks below
        // returns early.
        cancelNotifications()
        if (!Theme.getInstance().has("modules.location_countdown_notifier")) return

        if (!Theme.getInstance().getBoolean("modules.location_countdown_notifier.enabled")) {
            Log.d("Countdown notifier not enabled")
            return
        }

        if (!isUserCloseEnough()) {
            Log.d("User is not close enough to schedule a notification")
            return
        }

        val allTimesForToday = nextTimesForToday()
        val currentDate = Date()
        // End of the scheduling window in ms: a max_time_before_notification of 120 gives now plus
        // 7,200,000 ms.
        val maxDate = Date(currentDate.time + (Theme.getInstance().getInt("modules.location_countdown_notifier.max_time_before_notification") * 60 * 1000))
        val notifyBeforeMins = notifyBeforeMins()

        // Only scheduled notifications take up a notification index
        var notificationIndex = 0
        allTimesForToday.forEach { m ->
            val time = m.keys.first()
            val date = m[time]!!
            // For time "14:30" with notify_before 15 this fires at 14:15 today; it is scheduled
            // only if 14:15 is after now and before the window end, so times already passed are
            // skipped.
            val notificationDate = Date(date.time - (notifyBeforeMins * 60 * 1000))
            if (notificationDate.after(currentDate) && notificationDate.before(maxDate)) {
                Log.d("Scheduling notification for $notificationDate at $time")
                scheduleNotification(notificationDate, time, notificationIndex)
                notificationIndex++
            }
        }
        // Logged only when the theme lists no times for today, not when every time fell outside
        // the window.
        if (allTimesForToday.isEmpty()) Log.d("No notifications to schedule")
    }

    /**
     * Builds the notification for one time and sets a wake-up alarm at date; returns without
     * scheduling when the place URL gives no intent.
     */
    private fun scheduleNotification(date: Date, time: String, notificationIndex: Int) {
        val bundle = Theme.getInstance().getString("modules.location_countdown_notifier.bundle")
        val placeUrl = "wt://place/$bundle"
        val placeUri = URI.create(placeUrl)

        val intent = buildIntentFromUrl(context, placeUri, null) ?: return

        val message = Theme.getInstance().getString("modules.location_countdown_notifier.message")
        // e.g. a message "Starts at %TIME%" with time "14:30" becomes "Starts at 14:30".
        val translatedMessage = message.replace("%TIME%", time)

        val mBuilder = NotificationCompat.Builder(context)
                .setContentTitle(Theme.getInstance().getString("modules.location_countdown_notifier.title"))
                .setContentText(translatedMessage)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_place_notification)

        if (Theme.getInstance().has("modules.location_countdown_notifier.sound")) {
            mBuilder.setSound(getNotificationSoundUri())
        }

        // Adds the parent activities of PlaceActivity so Back from the opened place goes up
        // through them.
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(PlaceActivity::class.java)
        stackBuilder.addNextIntent(intent)

        mBuilder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT))
        val notification = mBuilder.build()

        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        // These extra keys are the ones NotificationPublisher reads; the id differs per index, so
        // several notifications can show at once.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, NOTIFICATION_ID + notificationIndex)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)

        // A distinct request code per index gives each alarm its own PendingIntent instead of
        // updating the previous one.
        val pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + notificationIndex, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP treats date as wall-clock ms and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
    }

    private fun getNotificationSoundUri(): Uri {
        val sound = Theme.getInstance().getString("modules.location_countdown_notifier.sound")
        // getIdentifier returns 0 when no raw resource has that name, so the URI then ends in /0.
        val soundId = context.resources.getIdentifier(sound, "raw", context.packageName)
        return Uri.parse("android.resource://${context.packageName}/$soundId")
    }

    private fun cancelNotifications() {
        // 0..10 is inclusive, covering request codes 10 through 20; cancel matches by intent
        // equality, which ignores extras, so a bare intent with the same component and code finds
        // the alarm.
        for (idx in 0..10) {
            val intent = Intent(context, NotificationPublisher::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + idx, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }
    }

    private fun notifyBeforeMins(): Int {
        return Theme.getInstance().getInt("modules.location_countdown_notifier.notify_before")
    }

    private fun nextTimesForToday() : List<HashMap<String, Date>> {
        val now = Date()
        // Locale.UK gives English day names whatever the device language, e.g. "monday" gives the
        // key times.monday.
        val weekday = SimpleDateFormat("EEEE", Locale.UK).format(now).toLowerCase()
        val timeKey = "modules.location_countdown_notifier.times.$weekday"
        if (Theme.getInstance().has(timeKey)) {
            // Each entry is a one-entry map from the theme's time string to today's date at that
            // time.
            return Theme.getInstance().getList(timeKey, String::class.java).map { hashMapOf(it to dateFor(now, it)) }
        }
        return emptyList()
    }

    private fun dateFor(now: Date, time: String) : Date {
        // Expects "HH:mm", e.g. "09:05" becomes [9, 5]; non-numbers throw NumberFormatException
        // and fewer than two parts throw IndexOutOfBoundsException. Milliseconds keep the value
        // from now.
        val split = time.split(":").map { it.toInt() }
        val c = Calendar.getInstance()
        c.time = now
        c.set(Calendar.HOUR_OF_DAY, split[0])
        c.set(Calendar.MINUTE, split[1])
        c.set(Calendar.SECOND, 0)
        return c.time
    }

    private fun isUserCloseEnough(): Boolean {
        if (currentLocation == null) return false
        val toLat = Theme.getInstance().getDouble("modules.location_countdown_notifier.latitude")
        val toLng = Theme.getInstance().getDouble("modules.location_countdown_notifier.longitude")

        val toLocation = Location("")
        toLocation.latitude = toLat
        toLocation.longitude = toLng

        val maxDistance = Theme.getInstance().getDouble("modules.location_countdown_notifier.max_distance")
        // distanceTo is in metres, and the check is strictly less than max_distance.
        val distanceTo = currentLocation.distanceTo(toLocation)
        Log.d("User is ${distanceTo}m from required location")
        return (distanceTo < maxDistance)
    }

}

/*
 * Receives the alarm broadcasts set by LocationCountdownNotifier and posts the notification
 * carried in the intent under the carried id, using 0 when the id extra is missing.
 */
package uk.co.lanbetro.core.modules

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import trikita.log.Log

class NotificationPublisher : BroadcastReceiver() {
    /**
     * Extra keys shared with the scheduler, which writes both values.
     */
    companion object {
        val NOTIFICATION_ID = "notification_id"
        val NOTIFICATION = "notification"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("Broadcast received")
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notification = intent!!.getParcelableExtra<Notification>(NOTIFICATION)
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)

        notificationManager.notify(id, notification)
    }
}

package uk.co.lanbetro.core.modules.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.SplashActivity
import uk.co.lanbetro.core.theme.Theme

/**
 * Receives push messages. While a BaseActivity is in the foreground the message goes to it as a
 * local NOTIFICATION broadcast with BODY and URL, and it shows the message itself; otherwise a
 * notification is posted whose tap starts SplashActivity with the "url" extra.
 */
class LanbeTroMessagingService : FirebaseMessagingService() {
    companion object {
        const val NOTIFICATION = "uk.co.lanbetro.core.modules.notifications.NOTIFICATION"

        private const val CHANNEL_ID = "main_channel"
        private const val NOTIFICATION_ID = 4000
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val body = remoteMessage.notification?.body
        // A message without a notification title uses the app name.
        val title = remoteMessage.notification?.title ?: Theme.getInstance().getString("app_name")
        // Null when the message's data has no "url", and the extras then carry a null URL.
        val url = remoteMessage.data["url"]
        Log.d("Push message received: $body ($url)")

        val intent = Intent(NOTIFICATION)
        intent.putExtra("BODY", body)
        intent.putExtra("URL", url)
        // BaseActivity registers its receiver only while resumed, so no receiver means the app is
        // in the background.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            showNotification(title, body, url)
        }
    }

    private fun showNotification(title: String?, body: String?, url: String?) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("url", url)
        // NEW_TASK with CLEAR_TASK drops the app's existing task, so a tap always restarts from
        // SplashActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, and its url extra becomes that of the latest message.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O onward. Creating a channel whose id already exists does
        // not add a second one, so this may run for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // The fixed id makes a new notification replace the previous one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}

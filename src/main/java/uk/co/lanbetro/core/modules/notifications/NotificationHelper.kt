package uk.co.lanbetro.core.modules.notifications

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import java.net.URI
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.NotificationPublisher
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

object NotificationHelper {

	fun showPlaceVisitedNotification(context: Context, place: PageBundle) {
		val title = Theme.getInstance().getString("modules.location_alerts.notification_title")
		val body = String.format(Localiser.stringForIdentifier("LocationYouAreNear")!!, place.title)
		val mgr = TrailCompletionManager(context)
		val url = if (mgr.placeIDLinkedToActiveTrail(place.bundleId)) {
			"wt://trail/${mgr.activeTrail()}"
		} else {
			"wt://place/${place.bundleId}"
		}
		showNotification(context, NotificationType.PLACE_ALERT, title, body, R.drawable.ic_place_notification, url, parent = MainActivity::class.java)
	}

	fun showTrailCheckInNotification(context: Context, trail: TrailBundle, message: String, completed: Boolean, iconResourceId: Int) {
		var url: String
		var title: String
		var parent: Class<out Activity>
		val extras = Bundle()
		val theme = Theme.getInstance()
		// The survey branch is tested first, so when both the survey and selfie flags are on, a
		// completed trail leads to the survey. Any check-in that is not a completion always links
		// to the trail map.
		if (completed && theme.getBoolean("modules.trails.survey_on_complete")) {
			val surveyId = theme.getString("modules.trails.survey_id")
			url = "wt://survey/$surveyId?collection=${trail.bundleId}"
			title = theme.getString("modules.trails.survey_action")
			parent = MainActivity::class.java
		} else if (completed && theme.getBoolean("modules.trails.souvenir_selfie_on_complete")) {
			url = "wt://souvenir/${trail.bundleId}"
			title = theme.getString("modules.trails.souvenir_selfie_action")
			parent = SouvenirActivity::class.java
		} else {
			url = "wt://trail/${trail.bundleId}"
			title = Theme.getInstance().getString("modules.trails.auto_checkin_title")
			parent = OnlineMapActivity::class.java
		}

		// This flag is added whichever destination was chosen above.
		if (completed) {
			extras.putBoolean("SHOW_TRAIL_COMPLETED_EXTRA", true)
		}
		showNotification(context, NotificationType.CHECKIN, title, message, iconResourceId, url, extras, parent)
	}

	fun showSurveyAvailableNotification(context: Context, survey: SurveyBundle) {
		val type = NotificationType.SURVEY_AVAILABLE
		// Missing survey data or availability falls back to fixed English text and a delay of 0,
		// which posts the notification at once.
		val title = survey.data?.availability?.notificationTitle ?: "New survey available"
		val body = survey.data?.availability?.notificationBody ?: "Tap to take part"
		val url = "wt://survey/${survey.bundleId}"
		val delay = survey.data?.availability?.notificationDelay ?: 0
		showNotification(context, type, title, body, R.drawable.ic_place_notification, url, parent = MainActivity::class.java, delay = delay)
	}

	fun showBadgeAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
		val type = NotificationType.BADGE_AWARDED
		val title = Theme.getInstance().getString("modules.badges.badge_awarded_title")
		val body = String.format(Theme.getInstance().getString("modules.badges.badge_awarded_message"), badgeGroup.label, place.title)
		showNotification(context, type, title, body, R.drawable.ic_place_notification, "wt://place/${place.bundleId}", parent = MainActivity::class.java)
	}

	fun showBadgeGroupAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
		val type = NotificationType.BADGE_GROUP_AWARDED
		val title = Theme.getInstance().getString("modules.badges.badge_group_awarded_title")
		val body = String.format(Theme.getInstance().getString("modules.badges.badge_group_awarded_message"), badgeGroup.label)
		showNotification(context, type, title, body, R.drawable.ic_place_notification, "wt://place/${place.bundleId}", parent = MainActivity::class.java)
	}

	fun showAllBadgeGroupsAwardedNotification(context: Context) {
		val type = NotificationType.BADGE_GROUPS_ALL_AWARDED
		val title = Theme.getInstance().getString("modules.badges.badge_group_all_awarded_title")
		val body = Theme.getInstance().getString("modules.badges.badge_group_all_awarded_body")
		showNotification(context, type, title, body, R.drawable.ic_place_notification, "wt://badges", parent = MainActivity::class.java)
	}

	/**
	 * Returns without posting anything if buildIntentFromUrl gives null for the link. Delay is in
	 * seconds; extras are merged into the link's intent before it is wrapped.
	 */
	private fun showNotification(
			context: Context,
			type: NotificationType,
			title: String,
			message: String,
			iconResource: Int,
			url: String,
			extras: Bundle? = null,
			parent: Class<out Activity>,
			delay: Int = 0) {

		val uri = URI.create(url)
		val intent = buildIntentFromUrl(context, uri, null)
		val uniqueID: Int
		if (intent != null) {
			if (extras != null) {
				intent.putExtras(extras)
			}
			val channelID: String
			// Channels only exist from Android O. On older versions NotificationCompat ignores the
			// channel id, so an empty one is passed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				channelID = createNotificationChannel(context, type.string)
			} else {
				channelID = ""
			}

			val builder = NotificationCompat.Builder(context, channelID)
			builder.setSmallIcon(iconResource)
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(NotificationCompat.BigTextStyle().bigText(message))
					.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
					.setWhen((System.currentTimeMillis() + (delay * 1000)))
					.setPriority(Notification.PRIORITY_DEFAULT)
			builder.setSound(soundUri(context))	// builder skips this command if using Android >= 26 (Oreo), hence the separate call in createNotificationChannel
			val resultPendingIntent: PendingIntent

			// The task stack puts the parent's declared parent activities under the target, so
			// Back from the opened screen goes through the app rather than leaving it.
			val stackBuilder = TaskStackBuilder.create(context)
			stackBuilder.addParentStack(parent)
			stackBuilder.addNextIntent(intent)
			// With request code 0 and FLAG_UPDATE_CURRENT, a later notification whose intent
			// matches an earlier one reuses that PendingIntent with the newer extras.
			resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

			builder.setContentIntent(resultPendingIntent)
			var mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			// Ids are fixed per type, so a new notification of a type replaces any one of the same
			// type still showing.
			uniqueID = type.notificationId
			// A delayed notification is handed to NotificationPublisher by an alarm once the delay has passed.
			if (delay > 0) {
				// The broadcast's request code is the type id, so scheduling another delayed
				// notification of the same type replaces the alarm still waiting.
				val publish = Intent(context, NotificationPublisher::class.java).putExtra(NotificationPublisher.NOTIFICATION_ID, uniqueID).putExtra(NotificationPublisher.NOTIFICATION, builder.build())
				(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delay * 1000), PendingIntent.getBroadcast(context, uniqueID, publish, PendingIntent.FLAG_UPDATE_CURRENT))
			} else {
				mNotificationManager.notify(uniqueID, builder.build())
			}
		}
	}

	/**
	 * The type string serves as both the channel id and its user-visible name. The returned id is
	 * the one passed in, ready for the builder.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private fun createNotificationChannel(context: Context, channelID: String): String {
		val name = channelID
		val importance = NotificationManager.IMPORTANCE_HIGH

		val mChannel = NotificationChannel(channelID, name, importance)

		val audioAttributes = AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build()
		// On O and later the channel's sound is the one played, which is why the same beep is set
		// here as well as on the builder.
		mChannel.setSound(soundUri(context), audioAttributes)
		mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		notificationManager.createNotificationChannel(mChannel)
		return channelID
	}

	/**
	 * Points at the beep raw resource inside this app's own package.
	 */
	private fun soundUri(context: Context): Uri {
		return Uri.parse("android.resource://" + context.packageName + "/" + R.raw.beep)
	}

	/**
	 * Each type carries the channel id string and a fixed notification id, 3000 to 3006.
	 */
	enum class NotificationType(val string: String, val notificationId: Int) {
		PLACE_ALERT("place-alert", 3000),
		CHECKIN("checkin", 3001),
		REWARD("reward", 3002),
		BADGE_AWARDED("badge-awarded", 3003),
		BADGE_GROUP_AWARDED("badge-group-awarded", 3004),
		BADGE_GROUPS_ALL_AWARDED("badge-groups-all-awarded", 3005),
		SURVEY_AVAILABLE("survey-available", 3006)
	}
}

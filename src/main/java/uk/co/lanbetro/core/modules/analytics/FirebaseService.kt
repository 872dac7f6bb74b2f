/*
 * Turns an AnalyticsEvent into a single Firebase Analytics call by picking a Firebase event name
 * and filling a Bundle of parameters. The bundle id, prefixed with "id-", becomes the item id.
 * View events map to VIEW_ITEM with a content type. Quiz, badge and souvenir events map to
 * UNLOCK_ACHIEVEMENT with an achievement id. Names not listed pass through unchanged.
 */
package uk.co.lanbetro.core.modules.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseService(context: Context) : AnalyticsService {

    /**
     * Fetched once per service instance from the context given to the constructor.
     */
    private val analytics : FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun event(event: AnalyticsEvent) {
        val firebaseEvent : String
        val bundle = Bundle()
        // Example: bundleId "42" puts ITEM_ID "id-42" and yields "id-42". A null bundleId puts no
        // ITEM_ID and yields "id-none", which only the badge branch reads.
        val bundleId = event.bundleId?.let {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-$it")
            "id-$it"
        } ?: "id-none"

        when(event.name) {
            AnalyticsEvent.EVENT_PAGE_VIEWED -> {
                firebaseEvent = FirebaseAnalytics.Event.VIEW_ITEM
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "page")
            }
            AnalyticsEvent.EVENT_NOTIFICATION_VIEWED -> {
                firebaseEvent = FirebaseAnalytics.Event.VIEW_ITEM
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "notification")
            }
            AnalyticsEvent.EVENT_PLACE_VIEWED -> {
                firebaseEvent = FirebaseAnalytics.Event.VIEW_ITEM
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "place")
            }
            AnalyticsEvent.EVENT_TRAIL_VIEWED -> {
                firebaseEvent = FirebaseAnalytics.Event.VIEW_ITEM
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "trail")
            }
            AnalyticsEvent.EVENT_ADDITIONAL_CONTENT_VIEWED -> {
                firebaseEvent = FirebaseAnalytics.Event.VIEW_ITEM
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "additional_content")
            }
            AnalyticsEvent.EVENT_TWO_OR_MORE_QUESTIONS_CORRECT -> {
                firebaseEvent = FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
                bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "quiz-two-or-more-correct")
            }
            AnalyticsEvent.EVENT_HALF_QUESTIONS_CORRECT -> {
                firebaseEvent = FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
                bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "quiz-half-correct")
            }
            AnalyticsEvent.EVENT_BADGE_AWARDED -> {
                firebaseEvent = FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
                // Badge achievements are keyed by the prefixed bundle id, so a badge event without
                // one is recorded as "id-none".
                bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, bundleId)
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "badge")
            }
            AnalyticsEvent.EVENT_SOUVENIR_PHOTO_TAKEN -> {
                firebaseEvent = FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
                bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "souvenir")
            }
            else -> {
                firebaseEvent = event.name
            }
        }

        analytics.logEvent(firebaseEvent, bundle)
    }
}

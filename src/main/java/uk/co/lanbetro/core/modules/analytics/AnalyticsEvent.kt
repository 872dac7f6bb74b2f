/*
 * Describes one analytics occurrence as a name, an optional bundle id and optional string
 * attributes, and supplies the shared name strings that senders pass in and services match on.
 */
package uk.co.lanbetro.core.modules.analytics

/**
 * bundleId may be null, and FirebaseService then reports it as "id-none". customAttributes
 * defaults to null and FirebaseService does not read it.
 */
class AnalyticsEvent(val name: String, val bundleId: String?, val customAttributes: Map<String, String>? = null) {
    companion object {
        /**
         * Only some of these names get a dedicated Firebase mapping; any other, such as
         * PlaceVisited, is logged under the name itself.
         */
        const val EVENT_PAGE_VIEWED: String = "PageViewed"
        const val EVENT_NOTIFICATION_VIEWED: String = "NotificationViewed"
        const val EVENT_TRAIL_VIEWED: String = "TrailViewed"
        const val EVENT_PLACE_VIEWED: String = "PlaceViewed"
        const val EVENT_PLACE_VISITED: String = "PlaceVisited"
        const val EVENT_ADDITIONAL_CONTENT_VIEWED: String = "AdditionalContentViewed"
        const val EVENT_ADDITIONAL_CONTENT_BANNER: String = "AdditionalContentBanner"
        const val EVENT_HUNT_INTRO_VIEWED: String = "HuntIntroViewed"
        const val EVENT_HUNT_ITEM_UNLOCKED: String = "HuntItemUnlocked"
        const val EVENT_SOUVENIR_PHOTO_TAKEN: String = "SouvenirPhotoTaken"
        const val EVENT_REWARD_ATTAINED: String = "RewardAttained"
        const val EVENT_QUIZ_VIEWED: String = "QuizViewed"
        const val EVENT_TWO_OR_MORE_QUESTIONS_CORRECT: String = "QuizTwoOrMoreQuestionsCorrect"
        const val EVENT_HALF_QUESTIONS_CORRECT: String = "QuizHalfQuestionsCorrect"
        const val EVENT_BADGE_AWARDED: String = "BadgeAwarded"
        const val EVENT_ROUTE_SECTION_COMPLETED: String = "RouteSectionCompleted"
        const val EVENT_BEACON_CHECK_IN: String = "BeaconCheckIn"
    }
}

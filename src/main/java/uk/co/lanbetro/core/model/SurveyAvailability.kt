/*
 * Describes when a survey unlocks and what to show until then; shouldUnlock matches only when type
 * and data both equal exactly.
 */
package uk.co.lanbetro.core.model

class SurveyAvailability {
    var type: String = ""
    var data: String = ""
    var unavailableMessage: String = ""
    var unavailableLinkTitle: String = ""
    var unavailableLinkUrl: String = ""
    var notificationTitle: String = ""
    var notificationBody: String = ""
    var notificationDelay: Int = 0

    fun shouldUnlock(type: String, data: String): Boolean {
        return this.type == type && this.data == data
    }
}

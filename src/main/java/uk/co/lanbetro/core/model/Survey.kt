package uk.co.lanbetro.core.model

class Survey {
    var collection: String = ""
    var title: String = ""
    var instructions: String = ""
    var availability: SurveyAvailability = SurveyAvailability()
    var questions: List<SurveyQuestion> = listOf()
    /** Message to show if the survey has been filled out but not submitted, and the user returns to view the trail */
    var submitConfirmTitle: String = ""
    var submitConfirmMessage: String = ""
    var submitConfirmButton: String = ""
    /** Message to show after the responses have been successfully collected and submitted */
    var submitThankyou: String = ""
    /** Message to show when responses not submitted but not all mandatory questions filled */
    var missingTitle: String = ""
    var missingMessage: String = ""
    /**
     * The action and link fields stay null when not supplied, unlike the text fields, which
     * default to empty strings.
     */
    var submitActionUrl: String? = null
    var submitActionTitle: String? = null
    var linkUrl: String? = null
    var linkTitle: String? = null
}

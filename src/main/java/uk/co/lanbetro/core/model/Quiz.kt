/*
 * Gson target for a quiz's meta JSON. Each annotated field maps to the named key and keeps its
 * empty default when that key is absent. bundleId is not read from JSON and is set after parsing.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

class Quiz {
    var bundleId: String = ""
    @SerializedName("title") var title: String = ""
    @SerializedName("intro_title") var introTitle: String = ""
    @SerializedName("intro_body") var introBody: String = ""
    @SerializedName("intro_dismiss") var introDismiss: String = ""
    @SerializedName("overview_instructions") var overviewInstructions: String = ""
    @SerializedName("all_correct_body") var allCorrectBody: String = ""
    @SerializedName("questions") var questions : List<QuizQuestion> = emptyList()
}

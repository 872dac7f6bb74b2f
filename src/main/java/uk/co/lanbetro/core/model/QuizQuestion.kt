/*
 * One quiz question parsed by Gson from the correct, text and options keys, with defaults for
 * absent keys.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

class QuizQuestion {
    @SerializedName("correct") var correct: Int = 0
    @SerializedName("text") var text: String = ""
    @SerializedName("options") var options: List<String> = emptyList()
}

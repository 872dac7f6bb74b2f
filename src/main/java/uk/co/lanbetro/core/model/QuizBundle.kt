package uk.co.lanbetro.core.model

import android.content.Context

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

import trikita.log.Log

import uk.co.lanbetro.core.activities.classes.SDMetaLoader

/**
 * Represents an Audio Trails Quiz Bundle.
 */
class QuizBundle(context: Context?, bundleId: String?, container: String?) :
        LanbeTroBundle(context, bundleId, container, true) {
    // Constants
    val tag = "QuizBundle"
    var quiz: Quiz? = null

    public override fun loadBundle() {
        // Read in the SD meta file.
        var sdMetaJson : String = try {
            SDMetaLoader.loadString(getLocalizedPathToBundle())
        } catch (e: Exception) {
            val errorMsg = "Could not load quiz bundle $bundleId"
            Log.e(tag, errorMsg)
            return
        }

        // Extract the relevant fields from the SD meta file.
        val gson = Gson()
        // Gson is given no error handling here, so malformed JSON throws out of loadBundle; an
        // empty document yields null.
        this.quiz = gson.fromJson<Quiz>(sdMetaJson)

        // Copies the bundle id onto the quiz, since the JSON carries no such field.
        if (this.quiz != null) {
            this.quiz!!.bundleId = this.bundleId
        }

    }

    companion object {
        // Constants
        const val CONTAINER = "Quizzes"
        const val TYPE = "quiz"
    }
}

/*
 * Keeps one quiz's progress in memory and persists it in the shared preferences file "quiz".
 * Correct and wrong question numbers are stored as string sets, and selected answers as
 * "question=answer" strings, all under keys prefixed by quizId. load must run first, because it
 * sets quizId and so decides which keys are read and written. markAnswer and reset save at once.
 * The question counts come from the quiz bundle looked up by quizId.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.content.SharedPreferences

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.QuizBundle

class QuizContext(context: Context) {
    /**
     * Set by load, and used as the prefix of every preference key.
     */
    var quizId: String? = null
    private val context: Context
    /**
     * Question numbers are kept as decimal strings, because preference string sets can only hold
     * strings.
     */
    private val correctAnswers = LinkedHashSet<String>()
    private val wrongAnswers = LinkedHashSet<String>()
    private val selectedAnswers = LinkedHashMap<Int, Int>()

    init {
        // Keeps the application context, so this object holds no reference to the Activity or
        // Fragment context it was given.
        this.context = context.applicationContext
    }

    /**
     * Replaces all three collections with the stored values and does not merge them. A key that is
     * absent leaves its collection empty.
     */
    fun load(quizId: String) {
        this.quizId = quizId

        val preferences = preferences()

        correctAnswers.clear()
        correctAnswers.addAll(preferences.getStringSet(correctAnswersKey(), setOf<String>()))

        wrongAnswers.clear()
        wrongAnswers.addAll(preferences.getStringSet(wrongAnswersKey(), setOf<String>()))

        selectedAnswers.clear()
        // Each entry such as "3=1" is split on "=" and becomes question 3 mapped to answer 1.
        preferences.getStringSet(selectedAnswersKey(), setOf<String>()).forEach {
            val nums = it.split("=")
            selectedAnswers.put(nums[0].toInt(), nums[1].toInt())
        }
    }

    fun save() {
        val editor = preferences().edit()

        // toSet hands the editor a copy rather than the live collection. apply writes to disk
        // asynchronously.
        editor.putStringSet(correctAnswersKey(), correctAnswers.toSet())
        editor.putStringSet(wrongAnswersKey(), wrongAnswers.toSet())
        editor.putStringSet(selectedAnswersKey(), selectedAnswers.map {
            "${it.key}=${it.value}"
        }.toSet())

        editor.apply()
    }

    fun selectedAnswer(questionNumber: Int): Int? {
        return selectedAnswers.get(questionNumber)
    }

    fun isAnswerCorrect(questionNumber: Int): Boolean {
        return correctAnswers.contains(questionNumber.toString())
    }

    fun isAnswerWrong(questionNumber: Int): Boolean {
        return wrongAnswers.contains(questionNumber.toString())
    }

    /**
     * Moves the question into exactly one set. For example, question 2 answered wrong and then
     * right is removed from wrong and added to correct. The answer is recorded and saved at once.
     */
    fun markAnswer(questionNumber: Int, answerNumber: Int, correct: Boolean) {
        if (correct) {
            wrongAnswers.remove(questionNumber.toString())
            correctAnswers.add(questionNumber.toString())
        } else {
            correctAnswers.remove(questionNumber.toString())
            wrongAnswers.add(questionNumber.toString())
        }

        selectedAnswers.put(questionNumber, answerNumber)

        save()
    }

    /**
     * True as soon as any question has been marked either way.
     */
    fun isQuizStarted(): Boolean {
        return correctAnswers.size > 0 || wrongAnswers.size > 0
    }

    /**
     * Reloads the quiz on each call and is true only when every question is marked correct, for
     * example 5 correct out of 5 questions. With no quiz it returns false.
     */
    fun isQuizCompletedCorrectly(): Boolean {
        val quiz = (LanbeTroBundleManager.getBundle(context, quizId, "Quizzes", "quiz", QuizBundle::class.java) as QuizBundle).quiz ?: return false
        return correctAnswers.size == quiz.questions.size
    }

    fun numberOfQuestions(): Int {
        val quiz = (LanbeTroBundleManager.getBundle(context, quizId, "Quizzes", "quiz", QuizBundle::class.java) as QuizBundle).quiz ?: return 0
        return quiz.questions.size
    }

    fun numberOfCorrectAnswers(): Int {
        return correctAnswers.size
    }

    /**
     * All quizzes share this one file, and quizId in the keys keeps their entries apart.
     */
    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences("quiz", Context.MODE_PRIVATE)
    }

    private fun correctAnswersKey(): String {
        return quizId + ".correct"
    }

    private fun wrongAnswersKey(): String {
        return quizId + ".wrong"
    }

    private fun selectedAnswersKey(): String {
        return quizId + ".selected"
    }

    /**
     * Saving the emptied collections overwrites the stored sets, so the cleared progress stays
     * cleared after the next load.
     */
    fun reset() {
        correctAnswers.clear()
        wrongAnswers.clear()
        selectedAnswers.clear()

        save()
    }
}

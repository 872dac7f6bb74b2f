/*
 * Flattens a survey into a list of rows for display, and reads and records answers in the shared
 * SurveyState. The list starts with one TITLE row. Each question then adds a QUESTION row followed
 * by one OPTION row per option, and a SUBMIT row comes last. For example, two questions with 3 and
 * 2 options give 1 + (1+3) + (1+2) + 1 = 9 items. Answers are stored in state.answers, mapping
 * question id to the chosen option id.
 */
package uk.co.lanbetro.core.modules.survey

import android.net.Uri
import uk.co.lanbetro.core.model.Survey
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyOption
import uk.co.lanbetro.core.model.SurveyQuestion
import uk.co.lanbetro.core.model.SurveyState

class SurveyViewModel(val survey: SurveyBundle, val state: SurveyState) {
    enum class ItemType(val value: Int) {
        TITLE(0),
        QUESTION(1),
        OPTION(2),
        SUBMIT(3)
    }
    class Item(val type: ItemType, val questionIndex: Int? = null, val optionIndex: Int? = null)

    /**
     * Throws if survey.data is null, whereas init tolerates null and then builds only the TITLE
     * and SUBMIT rows.
     */
    val data: Survey get() { return this.survey.data!! }
    val items: MutableList<Item>
    init {
        val items = mutableListOf<Item>()
        items.add(Item(ItemType.TITLE))
        this.survey.data?.questions?.forEachIndexed { questionIndex, question ->
            items.add(Item(ItemType.QUESTION, questionIndex))
            question.options.forEachIndexed { optionIndex, option ->
                items.add(Item(ItemType.OPTION, questionIndex, optionIndex))
            }
        }
        items.add(Item(ItemType.SUBMIT))
        this.items = items
    }

    fun linkUrl(): String? {
        return this.data.linkUrl
    }

    fun allQuestionsAnswered(): Boolean {
        // This compares the number of stored answers with the number of questions, so it relies on
        // answers being keyed one per question.
        return this.state.answers.count() == this.numberOfQuestions()
    }

    fun numberOfQuestions(): Int {
        return this.data.questions.count()
    }

    fun numberOfAnswers(questionIndex: Int): Int {
        return this.data.questions[questionIndex].options.count()
    }

    fun question(index: Int): SurveyQuestion {
        return this.data.questions[index]
    }

    fun answer(questionIndex: Int, answerIndex: Int): SurveyOption {
        return this.data.questions[questionIndex].options[answerIndex]
    }

    fun answerSelected(questionIndex: Int, answerIndex: Int): Boolean {
        // A question with no stored answer yields null here, so only an option whose id equals the
        // stored id counts as selected.
        val answerId = this.state.answers[this.data.questions[questionIndex].id]
        val questionAnswer = this.data.questions[questionIndex].options[answerIndex]
        return answerId == questionAnswer.id
    }

    fun setAnswerSelected(questionIndex: Int, answerIndex: Int) {
        val question = this.data.questions[questionIndex]
        val questionAnswer = question.options[answerIndex]
        // This overwrites any earlier choice for the same question, so each question keeps at most
        // one selected option.
        this.state.answers[question.id] = questionAnswer.id
    }

    fun relatedItemValue(items: String, key: String, defaultValue: String): String {
        // The items string is parsed as a URL query: items "colour=red&size=2" with key "size"
        // gives "2", and a missing key returns defaultValue.
        return Uri.parse("http://example/com?" + items).getQueryParameter(key) ?: defaultValue
    }
}

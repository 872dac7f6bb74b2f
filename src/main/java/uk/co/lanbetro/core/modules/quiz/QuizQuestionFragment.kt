/*
 * Shows one quiz question at a time with up to four themed option buttons, and steps through the
 * whole quiz inside the same fragment. setupContentLayout binds and styles the question text and
 * buttons, then populateQuestion fills them for the current index. Tapping an option records the
 * answer in quizContext and moves the index past questions that already have an answer. It then
 * refills the same views, or after the last question shows a completion dialog and logs an
 * analytics event. The current index lives in _questionNumber, so the views must be bound before
 * any option is tapped.
 */
package uk.co.lanbetro.core.modules.quiz

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.QuizQuestion
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme

class QuizQuestionFragment : BaseQuizFragment() {

    private lateinit var txtQuestion: TextView
    private val buttons: MutableList<Button> = mutableListOf()

    // Read from the fragment arguments on first use, then advanced as questions are answered.
    private var _questionNumber = -1
    /**
     * A value of -1 means the argument has not been read yet; a missing argument or a null
     * arguments bundle gives question 0.
     */
    private val questionNumber: Int
        get() {
            if (_questionNumber == -1) {
                _questionNumber = arguments?.getInt(ARG_QUESTION_NUMBER) ?: 0
            }
            return _questionNumber
        }
    /**
     * Null once the index runs past the end of the question list, which happens after the last
     * question is passed.
     */
    private val question: QuizQuestion?
        get() = quiz?.questions?.getOrNull(questionNumber)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Retained so the advanced question index survives configuration changes instead of being
        // read again from the original argument.
        retainInstance = true
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(contentView, savedInstanceState)
        contentView ?: return

        val theme = Theme.getInstance()
        contentView.setBackgroundColor(theme.getColor("modules.quiz.background_color"))

        txtQuestion = contentView.findViewById(R.id.txtQuestion) as TextView
        txtQuestion.setTextColor(theme.getColor("modules.quiz.body_text_color"))
        theme.setFont("modules.quiz.body_text_font", txtQuestion)

        val chosenOptionBackgroundSet = theme.has("modules.quiz.chosen_option_background")
        // The chosen-option styling is keyed on the question number from the arguments, not on the
        // advanced index.
        val n = arguments?.getInt(ARG_QUESTION_NUMBER) ?: 0
        // Exactly four option buttons; options beyond the fourth are never shown, and buttons
        // without an option are hidden by populateQuestion.
        // The retained instance gets a new view after a rotation, so the old buttons are dropped.
        buttons.clear()
        listOf(R.id.btnQuestion1, R.id.btnQuestion2, R.id.btnQuestion3, R.id.btnQuestion4).forEachIndexed { i: Int, buttonId: Int ->
            val button = contentView.findViewById(buttonId) as Button
            buttons.add(button)

            // With chosen_option_background set, the option picked earlier for that question reads
            // every colour and font key with the chosen_ prefix, e.g.
            // modules.quiz.chosen_option_border in place of modules.quiz.option_border.
            val prefix = if (chosenOptionBackgroundSet && quizContext.selectedAnswer(n) == i) "chosen_" else ""

            val background = GradientDrawable()
            background.setColor(theme.getColor("modules.quiz.${prefix}option_background"))
            // A 2 pixel border in the theme's option border colour.
            background.setStroke(2, theme.getColor("modules.quiz.${prefix}option_border"))
            button.background = background

            button.isAllCaps = false
            button.setTextColor(theme.getColor("modules.quiz.${prefix}option_text"))
            theme.setFont("modules.quiz.${prefix}option_font", button)

            button.setOnClickListener { optionButtonSelected(i) }
        }

        populateQuestion()
    }

    private fun populateQuestion() {
        val question = question ?: return

        txtQuestion.text = question.text
        question.options.forEachIndexed { i, s ->
            buttons.getOrNull(i)?.text = s
        }
        // With three options, buttons 0 to 2 are shown and the fourth is set to GONE, so it takes
        // no space.
        buttons.forEachIndexed { i, button -> button.visibility = if (i < question.options.size) View.VISIBLE else View.GONE }
    }

    private fun optionButtonSelected(n: Int) {
        val question = question ?: return
        // The answer counts as correct only when the tapped button index equals the question's
        // correct index.
        quizContext.markAnswer(questionNumber, n, question.correct == n)
        showNextUnansweredQuestion()
    }

    private fun showNextUnansweredQuestion() {
        val quiz = this.quiz ?: return
        val numberOfQuestions = quiz.questions.size

        // Starts from the next index and skips every question already marked correct or wrong.
        // With five questions, answering 1 while 2 and 3 are answered lands on 4. It never wraps
        // back, so reaching the end completes the quiz even if an earlier question is unanswered.
        _questionNumber++
        while (questionNumber < numberOfQuestions &&
                (quizContext.isAnswerCorrect(questionNumber) || quizContext.isAnswerWrong(questionNumber))) {
            _questionNumber++
        }

        if (questionNumber < numberOfQuestions) {
            populateQuestion()
        } else {
            quizCompleted()
        }
    }

    private fun quizCompleted() {
        // Without an attached context neither the dialog nor the analytics event is produced.
        val context = context ?: return

        AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.quiz.all_questions_answered_title"))
                .setMessage(
                        when {
                            quizContext.isQuizCompletedCorrectly() -> Theme.getInstance().getString("modules.quiz.all_questions_correct")
                            else -> Theme.getInstance().getString("modules.quiz.all_questions_wrong")
                        }
                )
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> showList() }
                .show()

        // At most one event is sent: 3 of 6 correct gives 0.5 and logs the half event, while 2 of
        // 5 gives 0.4 and falls through to the two-or-more event. A quiz with zero questions skips
        // the division and goes straight to the second check.
        if (quizContext.numberOfQuestions() > 0 && (quizContext.numberOfCorrectAnswers().toFloat() / quizContext.numberOfQuestions()) >= 0.5f) {
            AnalyticsManager.event(AnalyticsEvent("QuizHalfQuestionsCorrect", quizContext.quizId, null))
        } else if (quizContext.numberOfCorrectAnswers() >= 2) {
            AnalyticsManager.event(AnalyticsEvent("QuizTwoOrMoreQuestionsCorrect", quizContext.quizId, null))
        }
    }

    override fun getContentLayout() = R.layout.fragment_quiz_question

    override fun shouldShowInfoMenuItem(): Boolean {
        return true
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return true
    }

    override fun shouldShowResetMenuItem(): Boolean {
        return false
    }

    companion object {

        private const val ARG_QUESTION_NUMBER = "ARG_QUESTION_NUMBER"

        fun newInstance(quizId: String, questionNumber: Int): QuizQuestionFragment {
            val arguments = BaseQuizFragment.arguments(quizId)
            val fragment = QuizQuestionFragment()

            arguments.putInt(ARG_QUESTION_NUMBER, questionNumber)
            fragment.arguments = arguments
            return fragment
        }
    }
}

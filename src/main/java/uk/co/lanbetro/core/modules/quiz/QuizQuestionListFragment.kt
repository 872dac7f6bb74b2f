/*
 * Shows the quiz overview: a heading that switches between the all-correct text and the overview
 * instructions, above a RecyclerView of the quiz's questions fed by QuestionsAdapter. Tapping a
 * row opens the question at that adapter position through showQuestion. Each resume reloads the
 * adapter so that answers given on other screens show up.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class QuizQuestionListFragment : BaseQuizFragment() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: QuestionsAdapter
    private lateinit var recyclerView: RecyclerView

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(contentView, savedInstanceState)
        // Setup stops early when the context, the view or the quiz is missing.
        val context = context ?: return
        contentView ?: return
        val quiz = quiz ?: return

        val theme = Theme.getInstance()

        contentView.setBackgroundColor(theme.getColor("modules.quiz.background_color"))

        val txtTopText = contentView.findViewById(R.id.txtTopText) as TextView
        // Once every answer is correct, the heading shows the quiz's allCorrectBody in the theme's
        // dedicated all-correct colour.
        if (quizContext.isQuizCompletedCorrectly()) {
            txtTopText.text = quiz.allCorrectBody
            txtTopText.setTextColor(theme.getColor("modules.quiz.all_questions_correct_color"))
        } else {
            txtTopText.text = quiz.overviewInstructions
            txtTopText.setTextColor(theme.getColor("modules.quiz.body_text_color"))
        }

        viewManager = LinearLayoutManager(context)
        viewAdapter = QuestionsAdapter(context, quiz)
        recyclerView = (contentView.findViewById(R.id.rcvQuestionList) as RecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        // Row taps come through RecyclerTouchListener, and the row's adapter position is used
        // directly as the question index, so row order has to match the quiz's question order.
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                showQuestion(position)
            }
        }))

        activity?.title = "Quiz Overview"
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume refreshes the rows when returning from a question screen.
        viewAdapter.reload()
    }

    override fun getContentLayout() = R.layout.fragment_quiz_question_list

    override fun shouldShowInfoMenuItem(): Boolean {
        return true
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return false
    }

    override fun shouldShowResetMenuItem(): Boolean {
        return false
    }

    companion object {

        fun newInstance(quizId: String): QuizQuestionListFragment {
            val arguments = BaseQuizFragment.arguments(quizId)
            val fragment = QuizQuestionListFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}

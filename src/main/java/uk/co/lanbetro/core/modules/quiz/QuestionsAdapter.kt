/*
 * Lists one row per question of a quiz, labelled Q1, Q2 and so on, each with a correct or wrong
 * icon taken from saved progress. The adapter holds its own QuizContext, loaded at construction.
 * It therefore shows only what was saved to preferences when it loaded, and reload() must be
 * called to pick up answers marked elsewhere. Theme supplies the row font once per holder and the
 * colours on every bind.
 */
package uk.co.lanbetro.core.modules.quiz

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.theme.Theme

class QuestionsAdapter(context: Context, private val quiz: Quiz) : RecyclerView.Adapter<QuestionsAdapter.ViewHolder>() {
    /**
     * This instance is separate from any fragment's QuizContext and shares state with it only
     * through the saved preferences.
     */
    private val quizContext = QuizContext(context);

    init {
        quizContext.load(quiz.bundleId)
    }

    /**
     * Re-reads the saved progress and then rebinds every row, because any question's status may
     * have changed.
     */
    fun reload() {
        quizContext.load(quiz.bundleId)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false))

    /**
     * The count comes from the quiz definition, so unanswered questions still get a row.
     */
    override fun getItemCount(): Int {
        return quiz.questions.size
    }

    /**
     * The label is one-based while position and QuizContext question numbers are zero-based.
     * Position 0 shows "Q1" and checks saved question 0.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Set color
        holder.questionNumber.setTextColor(Theme.getInstance().getColor("modules.quiz.body_text_color"))

        // Set text
        holder.questionNumber.text = "Q" + (position + 1)

        // Setup status indicator
        if (quizContext.isAnswerCorrect(position)) {
            // markAnswer keeps a question in at most one of the correct and wrong sets, so for
            // saved data only one branch matches.
            holder.statusIndicator.setImageResource(R.drawable.correct)
            holder.statusIndicator.visibility = View.VISIBLE
        } else if (quizContext.isAnswerWrong(position)) {
            holder.statusIndicator.setImageResource(R.drawable.wrong)
            holder.statusIndicator.visibility = View.VISIBLE
        } else {
            // Every branch sets visibility because recycled holders keep the previous row's state,
            // and an unanswered row must clear an old icon.
            holder.statusIndicator.visibility = View.GONE
        }

        // Show divider at the bottom of the list
        if (position == quiz.questions.size - 1) {
            // Only the last row shows its bottom divider, for example position 9 of 10 questions,
            // so the list is closed at the bottom.
            holder.bottomDivider.visibility = View.VISIBLE
        } else {
            holder.bottomDivider.visibility = View.GONE
        }

        // Set colors
        holder.topDivider.setBackgroundColor(Theme.getInstance().getColor("modules.quiz.list_divider_color"))
        holder.bottomDivider.setBackgroundColor(Theme.getInstance().getColor("modules.quiz.list_divider_color"))
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder, and the font is applied once in init rather than on
         * every bind.
         */
        val questionNumber: TextView = view.findViewById(R.id.txtQuestionNumber)
        val statusIndicator: ImageView = view.findViewById(R.id.imgStatusIndicator)
        val topDivider: View = view.findViewById(R.id.vTopDivider)
        val bottomDivider: View = view.findViewById(R.id.vBottomDivider)

        init {
            Theme.getInstance().setFont("modules.quiz.body_text_font", questionNumber)
        }
    }
}

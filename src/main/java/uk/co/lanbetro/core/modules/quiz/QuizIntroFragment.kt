/*
 * Shows a quiz's introduction screen. It colours and styles the background, heading, instructions
 * and start button from Theme keys under modules.quiz, and fills their text from the quiz's intro
 * fields. The start button opens the question list if quizContext reports the quiz as started,
 * otherwise the first question. setupContentLayout does nothing when the content view or quiz is
 * null, and newInstance builds the fragment with the quiz id packed by BaseQuizFragment.arguments.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class QuizIntroFragment : BaseQuizFragment() {

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }

        // Setup stops without styling anything when no quiz is available.
        val quiz = quiz ?: return

        val theme = Theme.getInstance()

        // The image keeps its layout scale type unless the theme sets the mode to "fill", which
        // switches it to CENTER_CROP; any other value is ignored.
        if (theme.has("modules.quiz.intro_background_mode")) {
            val imgBackground = contentView.findViewById(R.id.imgBackground) as ImageView
            when (theme.getString("modules.quiz.intro_background_mode")) {
                "fill" -> {
                    imgBackground.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }
        }

        // An intro-specific background colour wins when the theme defines one; otherwise the
        // general quiz background colour is used.
        contentView.setBackgroundColor(
                if (theme.has("modules.quiz.intro_background_color")) theme.getColor("modules.quiz.intro_background_color")
                else theme.getColor("modules.quiz.background_color")
        )
        val bodyTextColor = theme.getColor("modules.quiz.body_text_color")

        val txtHeading = contentView.findViewById(R.id.txtHeading) as TextView
        txtHeading.setTextColor(bodyTextColor)
        theme.setFont("modules.quiz.heading_text_font", txtHeading)
        txtHeading.text = quiz.introTitle

        val txtInstructions = contentView.findViewById(R.id.txtInstructions) as TextView
        txtInstructions.setTextColor(bodyTextColor)
        theme.setFont("modules.quiz.body_text_font", txtInstructions)
        txtInstructions.text = quiz.introBody

        val btnGetStarted = contentView.findViewById(R.id.btnGetStarted) as Button
        theme.themeButton(btnGetStarted, "modules.quiz.button_")
        btnGetStarted.text = quiz.introDismiss
        // A quiz already in progress goes to the question list rather than restarting, while a
        // fresh quiz starts at question index 0.
        btnGetStarted.setOnClickListener {
            if (quizContext.isQuizStarted()) {
                quizController?.showList()
            } else {
                quizController?.showQuestion(0)
            }
        }

        // Registers this fragment as contributing items to the options menu.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()

        // The title is applied again on every resume, so coming back from the overview screen,
        // which sets its own title, restores it.
        activity?.title = Theme.getInstance().getString("modules.quiz.title")
    }

    override fun getContentLayout() = R.layout.fragment_quiz_intro

    /**
     * The reset item depends on the theme's quiz_reset flag, while the info and overview items are
     * always turned off on this screen.
     */
    override fun shouldShowResetMenuItem(): Boolean {
        return Theme.getInstance().getBoolean("modules.quiz.quiz_reset")
    }

    override fun shouldShowInfoMenuItem(): Boolean {
        return false
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return false
    }

    companion object {

        fun newInstance(quizId: String): QuizIntroFragment {
            val arguments = BaseQuizFragment.arguments(quizId)
            val fragment = QuizIntroFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}

/*
 * Abstract base for quiz screens that shares the quiz options menu and lazily built quiz objects.
 * The quiz bundle id arrives in the fragment arguments made by arguments(). The quiz getter loads
 * the Quiz from that id, and quizContext and quizController are then built from the quiz's
 * bundleId and cached in private fields. Menu selections go to the controller, which swaps
 * screens, or to the reset dialog, which clears saved progress through quizContext. Subclasses
 * decide only which of the three menu items stay visible.
 */
package uk.co.lanbetro.core.modules.quiz

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.model.QuizBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

abstract class BaseQuizFragment : BaseFragment() {
    companion object {
        const val ARG_QUIZ_BUNDLE_ID = "ARG_QUIZ_BUNDLE_ID"

        /**
         * Builds the argument Bundle that the quiz getter reads back, so arguments("abc") makes
         * the fragment load the quiz bundle with id "abc".
         */
        fun arguments(quizBundleId: String): Bundle {
            val arguments = Bundle()
            arguments.putString(BaseQuizFragment.ARG_QUIZ_BUNDLE_ID, quizBundleId)
            return arguments
        }
    }

    /**
     * Lazy caches for the getters below. Once a getter fills one, the same object is reused for as
     * long as this fragment lives.
     */
    private var _quiz: Quiz? = null
    private var _quizContext: QuizContext? = null
    private var _quizController: QuizController? = null

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without this call the framework never calls onCreateOptionsMenu, and no quiz menu item
        // would appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.quiz, menu)

        // The whole quiz menu is inflated first and then trimmed, so a subclass only chooses
        // visibility and never the menu contents.
        if (!shouldShowInfoMenuItem()) {
            menu?.findItem(R.id.quiz_action_info)?.isVisible = false
        }

        if (!shouldShowQuizOverviewMenuItem()) {
            menu?.findItem(R.id.quiz_action_show_overview)?.isVisible = false
        }

        if (!shouldShowResetMenuItem()) {
            menu?.findItem(R.id.quiz_action_reset)?.isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item and any unknown id defer to super's result. The three quiz ids fall through
        // to the final true, which marks the selection as handled.
        when (item) {
            null -> {
                return super.onOptionsItemSelected(item)
            }
            else -> {
                when {
                    item.itemId == R.id.quiz_action_info -> showIntro()
                    item.itemId == R.id.quiz_action_show_overview -> showList()
                    item.itemId == R.id.quiz_action_reset -> resetQuiz()
                    else -> return super.onOptionsItemSelected(item)
                }
            }
        }

        return true
    }

    val quiz: Quiz?
        get() {
            // Only a non-null quiz is cached. If arguments, the id or the bundle's quiz are
            // missing, null is returned and the next access tries again.
            if (_quiz == null) {
                val arguments = arguments ?: return null
                val quizId = arguments.getString(BaseQuizFragment.ARG_QUIZ_BUNDLE_ID, null) ?: return null
                // Uses the same "Quizzes" folder and "quiz" name as the lookups in QuizContext.
                val bundle = LanbeTroBundleManager.getBundle(context, quizId, "Quizzes", "quiz", QuizBundle::class.java)
                _quiz = (bundle as QuizBundle).quiz
            }

            return _quiz
        }

    val quizContext: QuizContext
        get() {
            // Saved progress is loaded once, on first access, and this needs a resolved quiz.
            // Answers saved later by a different QuizContext instance are not re-read into this
            // one.
            if (_quizContext == null) {
                _quizContext = QuizContext(context!!)
                _quizContext?.load(quiz!!.bundleId)
            }

            return _quizContext!!
        }

    val quizController: QuizController?
        get() {
            val quiz = quiz
            // The controller exists only once a quiz resolves. Until then this returns null and
            // showIntro, showQuestion and showList do nothing.
            if (quiz != null && _quizController == null) {
                _quizController = QuizController(quiz.bundleId, activity!!)
            }

            return _quizController
        }

    fun showIntro() {
        quizController?.showIntro()
    }

    fun showQuestion(questionNumber: Int) {
        quizController?.showQuestion(questionNumber)
    }

    fun showList() {
        quizController?.showList()
    }

    fun resetQuiz() {
        // With no context, for example while detached, no dialog is shown.
        val context = context ?: return;

        AlertDialog.Builder(context)
                .setMessage(Theme.getInstance().getString("modules.quiz.quiz_reset_text"))
                .setPositiveButton(Theme.getInstance().getString("modules.quiz.quiz_reset_button_yes"), DialogInterface.OnClickListener { dialog, which ->
                    quizContext.reset()
                    // Progress has already been cleared and saved at this point, so the jump lands
                    // on question 0, the first one, since question numbers are zero-based.
                    showQuestion(0)
                })
                .setNegativeButton(Theme.getInstance().getString("modules.quiz.quiz_reset_button_no"), null)
                .show()
    }

    // Abstracts

    abstract fun shouldShowInfoMenuItem(): Boolean

    /**
     * These hooks are read each time the menu is created, and returning false hides the matching
     * item: overview hides quiz_action_show_overview and reset hides quiz_action_reset.
     */
    abstract fun shouldShowQuizOverviewMenuItem(): Boolean

    abstract fun shouldShowResetMenuItem(): Boolean
}

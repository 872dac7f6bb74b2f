/*
 * Swaps quiz screens in the given activity. Each show method builds the fragment for this quiz id
 * and replaces whatever is in R.id.content_frame under the tag "MAIN_FRAGMENT". The transaction is
 * not added to the back stack, so the replaced screen is dropped.
 */
package uk.co.lanbetro.core.modules.quiz

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

import uk.co.lanbetro.core.R

class QuizController(private val quizId: String, val activity: FragmentActivity) {
    fun showIntro() {
        showFragment(QuizIntroFragment.newInstance(quizId))
    }

    fun showQuestion(questionNumber: Int) {
        showFragment(QuizQuestionFragment.newInstance(quizId, questionNumber))
    }

    fun showList() {
        showFragment(QuizQuestionListFragment.newInstance(quizId))
    }

    private fun showFragment(childFragment: Fragment) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content_frame, childFragment, "MAIN_FRAGMENT")
        transaction.commit()
    }
}

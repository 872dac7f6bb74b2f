/*
 * Shows a paged tutorial, one text page at a time, with the pages taken from the theme's
 * "modules.tutorial.pages" list. Previous and next buttons move between pages, and a page
 * indicator shows the current one. The companion keeps one flag in the "tutorial" preferences:
 * newInstance sets it and isShownBefore reads it, so a caller checks the flag before creating the
 * fragment. onCreateView loads the pages and wires the buttons. Every page change goes through
 * updateContent, which keeps the text and the indicator in step with currentPage.
 */
package uk.co.lanbetro.core.modules.tutorial

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.theme.Theme

class TutorialFragment: Fragment() {

    /**
     * These lateinit fields are set only in onCreateView, so nothing may read them before the view
     * is created.
     */
    private lateinit var tutorialPages: List<String>
    private lateinit var tutorialContent: TextView
    private lateinit var pageControl: PageControlView

    /**
     * A zero-based index into tutorialPages.
     */
    private var currentPage: Int = 0

    /**
     * Called by the close button. If it is null, pressing the button does nothing.
     */
    var onClose: (() -> Unit)? = null

    companion object {

        private val prefs = "tutorial"
        private val shownBeforePref = "tutorial_shown_before"

        /**
         * Checks to see if this tutorial has been shown before or not.
         */
        fun isShownBefore(context: Context?): Boolean {
            if (context == null) { return false }
            // Any missing value reads as false, so the tutorial counts as not yet shown.
            return context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                    ?.getBoolean(shownBeforePref, false)
                    ?: false
        }

        /**
         * Marks the tutorial as being shown so in the future isShownBefore returns true.
         */
        fun newInstance(context: Context?): TutorialFragment {
            // With a null context nothing is stored, but a fragment is still returned. apply
            // writes the flag in the background.
            context?.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putBoolean(shownBeforePref, true)
                    ?.apply()

            return TutorialFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tutorial, container, false)

        view?.let {
            tutorialPages = Theme.getInstance().getList("modules.tutorial.pages", String::class.java)

            tutorialContent = view.findViewById(R.id.txt_tutorial) as TextView
            pageControl = view.findViewById(R.id.v_page_control) as PageControlView

            pageControl.numberOfPages = tutorialPages.size
            pageControl.strokeColor = Color.WHITE
            pageControl.fillColor = Color.BLACK

            (view.findViewById(R.id.btn_close) as ImageButton).setOnClickListener {
                onClose?.invoke()
            }
            (view.findViewById(R.id.btn_previous) as ImageButton).setOnClickListener {
                showPreviousPage()
            }
            (view.findViewById(R.id.btn_next) as ImageButton).setOnClickListener {
                showNextPage()
            }

            updateContent()
        }

        return view
    }

    private fun updateContent() {
        // With an empty page list, index 0 shows an empty string instead of throwing.
        tutorialContent.text = tutorialPages.getOrElse(currentPage, { "" })
        pageControl.currentPage = currentPage
    }

    private fun showPreviousPage() {
        if (currentPage > 0) {
            currentPage--
            updateContent()
        }
    }

    private fun showNextPage() {
        // With three pages, pressing next on index 2 fails the check 3 < 3, so the page stays put.
        if (currentPage + 1 < tutorialPages.size) {
            currentPage++
            updateContent()
        }
    }
}

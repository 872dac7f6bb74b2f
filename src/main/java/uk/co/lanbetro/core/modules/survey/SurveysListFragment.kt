/*
 * Builds the surveys list screen. It creates a SurveyBundleManager, passes that manager's surveys
 * list to the adapter and listens for row taps. A tap reads the survey's state again at that
 * moment. If the survey is unavailable and the theme override is off, a dialog shows the survey's
 * unavailable message and link. Otherwise SurveyActivity opens with the bundle id.
 */
package uk.co.lanbetro.core.modules.survey

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class SurveysListFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView

    private lateinit var surveyManager: SurveyBundleManager

    private lateinit var viewAdapter: SurveysListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    private val theme = Theme.getInstance()

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        // If the fragment has no context or no content view, it returns before the manager,
        // adapter and list are set up, so nothing is shown.
        val context = context ?: return
        contentView ?: return

        surveyManager = SurveyBundleManager(context)

        viewManager = LinearLayoutManager(context)

        // The adapter and the tap handler both index surveyManager.surveys, so a tapped position
        // maps to the same survey the row displays.
        viewAdapter = SurveysListAdapter( surveyManager.surveys,
                                          surveyManager)

        recyclerView =
            (contentView.findViewById<View>(R.id.rcvSurveysList) as RecyclerView).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
            }

        // RecyclerTouchListener reports taps with a row position. The anonymous listener turns
        // that position back into a SurveyBundle.
        recyclerView.addOnItemTouchListener(
                RecyclerTouchListener( context,
                    object : RecyclerTouchListener.RecyclerItemClickListener {
                        override fun onClick(view: View, position: Int) {
                            surveySelected(surveyManager.surveys[position])
                        }
                    }))
    }

    private fun surveySelected(survey: SurveyBundle) {
        val context = context ?: return

        // State is fetched at tap time rather than taken from the icon that was drawn at bind
        // time.
        val state = surveyManager.retrieveSurveyState(context, survey)

        // This checks only availability and the override switch. A survey that is unavailable is
        // therefore locked whether or not it is submitted, and an override of true always opens
        // it.
        if (!state.isAvailable && !Theme.getInstance().getBoolean("modules.surveys.override_unlock"))
            showSurveyLocked(survey)
        else
            showSurvey(survey)

    }

    private fun showSurvey(survey: SurveyBundle) {
        val context = context ?: return

        val intent = Intent(context, SurveyActivity::class.java)
        intent.putExtra("SURVEY_ID", survey.bundleId)

        context.startActivity(intent)

    }

    private fun showSurveyLocked(survey: SurveyBundle) {
        val context = context ?: return
        val activity = activity ?: return
        // The dialog needs a context, an activity for handleUrl, and the survey's data. If any of
        // them is missing, the tap does nothing.
        val data = survey.data ?: return

        // The title is passed as-is, while the message and button labels go through
        // Localiser.translate.
        AlertDialog.Builder(context)
            .setTitle(data.title)
            .setMessage(Localiser.translate(data.availability.unavailableMessage))
            .setPositiveButton(Localiser.translate(data.availability.unavailableLinkTitle)) { _, _ ->
                handleUrl(activity, false, data.availability.unavailableLinkUrl, null, null)
            }
            .setNeutralButton(Localiser.stringForIdentifier("BaseCancel"), null)
            .show()
    }

    override fun getContentLayout() = R.layout.activity_surveys_list
}

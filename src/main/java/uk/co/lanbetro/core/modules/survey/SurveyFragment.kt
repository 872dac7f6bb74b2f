/*
 * Shows a survey as a list, records the user's answers in a view model, and submits them as a new
 * Firestore document after an anonymous sign-in. setupContentLayout loads the survey and its saved
 * state by id, builds SurveyViewModel, and connects SurveyAdapter to three callbacks: one opens
 * links, one records a selected answer, one starts submission. Submission runs submitSurvey, then
 * alert, then sendAnswers, then surveySent or sendError. SurveyBundleManager saves the state on
 * pause and after a successful send.
 */
package uk.co.lanbetro.core.modules.survey

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.utils.handleUrl

class SurveyFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: SurveyAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewModel: SurveyViewModel
    private lateinit var surveyManager: SurveyBundleManager

    companion object {
        const val ARG_SURVEY_ID = "SURVEY_ID"
        const val ARG_RELATED_ITEMS = "RELATED_ITEMS"
    }

    override fun getContentLayout() = R.layout.activity_survey

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        if (contentView == null) return
        // Without an id, or when no survey matches it, setup stops early and leaves the lateinit
        // fields unset, which onPause checks for.
        val surveyId = arguments?.getString(ARG_SURVEY_ID) ?: return

        surveyManager = SurveyBundleManager(context)

        val survey = surveyManager.survey(surveyId) ?: return
        // Falls back to "Survey" when the survey data or its title is null; either text then goes
        // through Localiser.translate.
        activity?.title = Localiser.translate(survey.data?.title ?: "Survey")
        val state = surveyManager.retrieveSurveyState(context, survey)
        viewModel = SurveyViewModel(survey, state)

        viewManager = LinearLayoutManager(context)
        viewAdapter =
            SurveyAdapter(viewModel, { url -> if (url != null) activity?.let { handleUrl(it, false, url, null, null) } },
                { index, answer ->
                    viewModel.setAnswerSelected(index, answer)
                    // refresh the option rows belonging to the answered question
                    val startIndex = viewModel.items.indexOfFirst {
                        // If question 2's options sit at items 5 to 7, startIndex is 5 and
                        // lastIndex is 7, so three rows are refreshed.
                        it.questionIndex == index && it.type == SurveyViewModel.ItemType.OPTION
                    }
                    val lastIndex = viewModel.items.indexOfLast {
                        it.questionIndex == index && it.type == SurveyViewModel.ItemType.OPTION
                    }
                    // This callback only runs after a user tap, so recyclerView has been assigned
                    // further down by then; posting moves the change notification out of the
                    // adapter's own callback.
                    recyclerView.post {
                        viewAdapter.notifyItemRangeChanged(startIndex, lastIndex - startIndex + 1)
                    }
                },
                {
                    submitSurvey()
                })

        recyclerView = contentView.findViewById(R.id.rcvSurvey) as RecyclerView
        recyclerView.apply {
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }
    }

    /**
     * Chooses between a confirmation dialog whose positive button sends the answers and a
     * missing-answers notice that only has a dismiss button.
     */
    private fun submitSurvey() {
        val title: String
        val message: String
        val cancelBtn: String
        val callToAction: String?
        val action: (() -> Unit)?
        if (viewModel.allQuestionsAnswered()) {
            title = viewModel.data.submitConfirmTitle
            message = viewModel.data.submitConfirmMessage
            // These are identifiers that alert resolves through Localiser.stringForIdentifier, not
            // display text.
            cancelBtn = "BaseCancel"
            callToAction = viewModel.data.submitConfirmButton
            action = { sendAnswers() }
        } else {
            title = viewModel.data.missingTitle
            message = viewModel.data.missingMessage
            cancelBtn = "BaseOK"
            action = null
            callToAction = null
        }

        alert(title, message, cancelBtn, callToAction, action)
    }

    private fun sendAnswers() {
        val context = context ?: return

        // An empty collection name falls back to the related-items argument's "collection" value,
        // with "default" as its fallback; if the argument is absent, "default" is used directly.
        val collection = if (viewModel.data.collection == "") {
            arguments?.getString(ARG_RELATED_ITEMS)?.let {
                viewModel.relatedItemValue(it, "collection", "default")
            } ?: "default"
        } else {
            viewModel.data.collection
        }

        val sendingText = Localiser.stringForIdentifier("Survey.Sending")
            ?: "Sending your answers"
        val progress = ProgressDialog.create(context, sendingText).apply { show() }
        // The progress dialog is dismissed on each branch: a failed sign-in, a failed write and a
        // successful write.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                FirebaseFirestore.getInstance()
                    .collection(collection)
                    .add(viewModel.state.answers as Map<String, Any>)
                    .addOnSuccessListener {
                        progress.dismiss()
                        surveySent()
                    }
                    .addOnFailureListener {
                        progress.dismiss()
                        sendError()
                    }
            } else {
                progress.dismiss()
                sendError()
            }
        }
    }

    internal fun surveySent() {
        val context = context ?: return
        val activity = activity ?: return
        // The flag is set before saving, so the stored state records the survey as submitted.
        viewModel.state.isSubmitted = true
        surveyManager.updateSurveyState(context, viewModel.survey, viewModel.state)

        AlertDialog.Builder(context)
            .setTitle(Localiser.translate(viewModel.data.title))
            .setMessage(Localiser.translate(viewModel.data.submitThankyou)).apply {
                // The follow-up button appears only when the survey defines an action title; it
                // opens submitActionUrl.
                viewModel.data.submitActionTitle?.let {
                    setPositiveButton(
                        Localiser.translate(it)
                    ) { _, _ -> activity.let { a -> handleUrl(a, false, viewModel.data.submitActionUrl!!, null, null) } }
                }
                // The OK button closes the host activity, which leaves the survey screen.
                setNeutralButton(Localiser.stringForIdentifier("BaseOK"))
                { _, _ -> activity.finish() }
            }.show()
    }

    internal fun sendError() {
        // This dialog has no positive action, so it only reports the failure; the answers stay in
        // the view model.
        alert(viewModel.data.title, "{\$Survey.SendError\$}", "BaseOK", null, null)
    }

    private fun alert(
        title: String,
        message: String,
        cancelBtn: String?,
        callToAction: String?,
        action: (() -> Unit)?
    ) {
        // Title and message go through Localiser.translate. The cancel label is looked up by
        // identifier. Each button is added only when its label is non-null, and the positive
        // button runs action only if that is set.
        val context = context ?: return
        with(
            AlertDialog.Builder(context)
                .setTitle(Localiser.translate(title))
                .setMessage(Localiser.translate(message))
        ) {
            if (cancelBtn != null) {
                setNegativeButton(Localiser.stringForIdentifier(cancelBtn), null)
            }
            if (callToAction != null) {
                setPositiveButton(Localiser.translate(callToAction)) { _, _ -> action?.invoke() }
            }
            show()
        }
    }

    override fun onPause() {
        super.onPause()
        val context = context ?: return
        // Nothing was loaded when the screen opened without a valid survey id.
        if (!this::viewModel.isInitialized) return
        // Saves the in-progress answers so retrieveSurveyState can restore them the next time this
        // survey opens.
        surveyManager.updateSurveyState(context, viewModel.survey, viewModel.state)
    }
}

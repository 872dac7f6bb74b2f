/*
 * Renders the flat item list built by SurveyViewModel as one RecyclerView list. getItemViewType
 * maps each position to its item's ItemType value. onCreateViewHolder inflates and themes the
 * layout for that type. onBindViewHolder fills in localised text and wires clicks to the three
 * constructor callbacks. The adapter never changes answers itself: a tapped option is only
 * reported upward, and the shown selection is re-read from the view model whenever the row is
 * bound again.
 */
package uk.co.lanbetro.core.modules.survey

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * urlHandler receives a link URL, which may be null; answerSelected receives (questionIndex,
 * optionIndex) as positions in the survey's question and option lists; submit takes no arguments.
 */
class SurveyAdapter(
        private val viewModel: SurveyViewModel,
        private val urlHandler: (String?) -> Unit,
        private val answerSelected: (Int, Int) -> Unit,
        private val submit: () -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    class TitleViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.txtTitle)
        val instructions = view.findViewById<TextView>(R.id.txtInstructions)
        val button = view.findViewById<Button>(R.id.btnTitleLink)
    }

    class SubmitViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val button = view.findViewById<Button>(R.id.btnSubmit)
    }

    class QuestionViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.txtQuestionTitle)
        val body = view.findViewById<TextView>(R.id.txtQuestionBody)
        val button = view.findViewById<Button>(R.id.btnQuestionLink)
    }

    class OptionViewHolder(view: View): RecyclerView.ViewHolder(view) {
        /**
         * Named radioButton but is a TextView; the radio image is drawn as its left compound
         * drawable by populateOption.
         */
        val radioButton = view.findViewById<TextView>(R.id.txtOption)
    }

    /**
     * Colours and fonts are applied once, when a holder is created, so binding only sets content.
     * Any view type that is not QUESTION, OPTION or SUBMIT, including TITLE, falls through to the
     * title layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val theme = Theme.getInstance()
        if (viewType == SurveyViewModel.ItemType.QUESTION.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_survey_question, parent, false)
            val holder = QuestionViewHolder(view)
            holder.title.setTextColor(theme.getColor("modules.surveys.title_color"))
            theme.setFont("modules.surveys.title_font", holder.title)
            holder.body.setTextColor(theme.getColor("modules.surveys.instructions_color"))
            theme.setFont("modules.surveys.instructions_font", holder.body)
            holder.button.setTextColor(theme.getColor("modules.surveys.link_color"))
            theme.setFont("modules.surveys.link_font", holder.button)
            return holder
        }
        else if (viewType == SurveyViewModel.ItemType.OPTION.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_survey_option, parent, false)
            val holder = OptionViewHolder(view)
            holder.radioButton.setTextColor(theme.getColor("modules.surveys.option_color"))
            theme.setFont("modules.surveys.option_font", holder.radioButton)
            return holder
        }
        else if (viewType == SurveyViewModel.ItemType.SUBMIT.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_survey_submit, parent, false)
            val holder = SubmitViewHolder(view)
            theme.themeButton(holder.button, null)
            return holder
        }
        else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_survey_title, parent, false)
            val holder = TitleViewHolder(view)
            holder.title.setTextColor(theme.getColor("modules.surveys.title_color"))
            theme.setFont("modules.surveys.title_font", holder.title)
            holder.instructions.setTextColor(theme.getColor("modules.surveys.instructions_color"))
            theme.setFont("modules.surveys.instructions_font", holder.instructions)
            holder.button.setTextColor(theme.getColor("modules.surveys.link_color"))
            theme.setFont("modules.surveys.link_font", holder.button)
            return holder
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Positions index straight into viewModel.items, and the adapter keeps no copy, so any
        // change to that list needs a matching RecyclerView notify call.
        return viewModel.items[position].type.value
    }

    override fun getItemCount(): Int {
        return this.viewModel.items.count()
    }

    private fun populateOption(holder: OptionViewHolder, option: String, selected: Boolean) {
        // Example option: radio_unselected|radio_selected|This week
        // Example image: @drawable/answer_selected
        val parts = option.split("|")
        val text: String
        val imageName: String
        // Three parts are read as unselected image, selected image, then label: for the example
        // above with selected true, "radio_selected" is shown beside "This week". Any other part
        // count, such as a label containing two or more pipes, uses the whole string as the label
        // with the default answer images.
        if (parts.count() == 3) {
            text = parts[2]
            imageName = if (selected) parts[1] else parts[0]
        }
        else {
            text = option
            imageName = if (selected) "answer_selected" else "answer_unselected"
        }
        // getIdentifier returns 0 when no drawable has that name, and passing 0 leaves the option
        // with no left image rather than failing.
        val imageId = holder.radioButton.context.resources.getIdentifier(imageName, "drawable", holder.radioButton.context.packageName)
        holder.radioButton.text = Localiser.translate(text)
        holder.radioButton.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = viewModel.items[position]
        val questionIndex = item.questionIndex;
        when (item.type) {
            SurveyViewModel.ItemType.QUESTION -> {
                if (holder is QuestionViewHolder) {
                    // A QUESTION item without an index is shown as question 0.
                    val question = this.viewModel.question(item.questionIndex ?: 0)
                    holder.title.text = Localiser.translate(question.title)
                    holder.body.text = Localiser.translate(question.text)
                    val linkTitle = question.linkTitle
                    if (linkTitle != null) {
                        holder.button.text = Localiser.translate(linkTitle)
                        holder.button.setOnClickListener { view -> urlHandler(question.linkUrl) }
                        holder.button.visibility = View.VISIBLE
                    } else {
                        holder.button.visibility = View.GONE
                    }
                }
            }
            SurveyViewModel.ItemType.OPTION -> {
                // Nothing is bound if the recycled holder is the wrong type or the item lacks a
                // question or option index.
                if (holder is OptionViewHolder && questionIndex != null) {
                    val answerIndex = item.optionIndex ?: return
                    populateOption(holder, this.viewModel.answer(questionIndex, answerIndex).text, this.viewModel.answerSelected(questionIndex, answerIndex))
                    // The click only reports the indices; the image changes only after the view
                    // model records the choice and this row is bound again.
                    holder.radioButton.setOnClickListener { view -> answerSelected(questionIndex, answerIndex) }
                }
            }
            SurveyViewModel.ItemType.SUBMIT -> {
                if (holder is SubmitViewHolder) {
                    // The button label comes from submitConfirmTitle, and is empty when the bundle
                    // has no survey data.
                    holder.button.text = Localiser.translate(this.viewModel.survey.data?.submitConfirmTitle ?: "")
                    holder.button.setOnClickListener { view -> submit() }
                }
            }
            else -> {
                // The title text is always hidden; the header shows only the instructions and an
                // optional link. Reading viewModel.data throws if the survey data is null.
                if (holder is TitleViewHolder) {
                    holder.title.visibility = View.GONE
                    holder.instructions.text = Localiser.translate(this.viewModel.data.instructions)
                    // Because the text is set before the null check, a missing link title leaves
                    // empty text on a button that is then hidden.
                    holder.button.text = Localiser.translate(this.viewModel.data.linkTitle ?: "")
                    val linkTitle = this.viewModel.data.linkTitle
                    if (linkTitle != null) {
                        holder.button.text = Localiser.translate(linkTitle)
                        holder.button.setOnClickListener { view -> urlHandler(this.viewModel.data.linkUrl) }
                        holder.button.visibility = View.VISIBLE
                    }
                    else {
                        holder.button.visibility = View.GONE
                    }
                }
            }
        }
    }
}

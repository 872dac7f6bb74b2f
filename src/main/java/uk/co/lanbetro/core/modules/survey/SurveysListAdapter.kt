/*
 * Shows each survey bundle as a list row with a translated title and an icon for its state.
 * Colours, font and tints from the shared Theme are applied once when a row is inflated. Each bind
 * then sets the title and asks the manager for the survey's state to pick the icon. The icon rule
 * checks submission first, then availability, then the theme's override_unlock switch.
 */
package uk.co.lanbetro.core.modules.survey

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.theme.Theme

class SurveysListAdapter(private val surveys: List<SurveyBundle>,
                         private val manager: SurveyBundleManager) : RecyclerView.Adapter<SurveysListAdapter.ViewHolder>() {

    /**
     * Theme styling happens here rather than in onBindViewHolder, so each inflated row is styled
     * once and keeps that styling when RecyclerView reuses it for other positions.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.surveys_list_item, parent, false)
        val vh = ViewHolder(view)

        with(Theme.getInstance()) {
            applyColorToTextView("general.ui_screen_primary_text_color", vh.title)
            setFont("general.ui_screen_primary_text_font", vh.title)
            applyTintToImage("general.ui_accessory_tint_color", vh.disclosure)
            applyTintToImage("general.ui_accessory_tint_color", vh.state)
            applyColorToView("general.ui_table_separator_color", vh.divider)
        }

        return vh
    }

    override fun getItemCount(): Int = surveys.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val survey = surveys[position]

        // The !! means a bundle whose data is null throws here when its row is bound.
        holder.title.text = Localiser.translate(survey.data!!.title)

        val context = holder.title.context
        // State is read again on every bind, so a row that scrolls back into view shows the
        // manager's current state.
        val state = manager.retrieveSurveyState(context, survey)

        // A submitted survey shows the completed icon even if it is unavailable. Otherwise an
        // unavailable survey shows the locked icon, unless the theme boolean
        // modules.surveys.override_unlock is true. For example, isSubmitted=false,
        // isAvailable=false and override true gives the unlocked icon.
        holder.state.setImageResource(if (state.isSubmitted) R.drawable.survey_completed

                                else if (!state.isAvailable && !Theme.getInstance().getBoolean("modules.surveys.override_unlock"))
                                    R.drawable.survey_locked
                                else
                                    R.drawable.survey_unlocked)
    }

    /**
     * Looks up the row's child views once per inflated view, so binds do not search the layout
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val state: ImageView = view.findViewById(R.id.imgSurveyState)
        val title: TextView = view.findViewById(R.id.txtSurveyTitle)
        val disclosure: ImageView = view.findViewById(R.id.menu_disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }
}

package uk.co.lanbetro.core.modules.tagslist

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * Shows one row per badge group, in the order given; the list is read by position, so it must not
 * change while the adapter is attached.
 */
class TagsListAdapter(private val tags: List<BadgeGroup>) : RecyclerView.Adapter<TagsListAdapter.ViewHolder>() {

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder)
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_name)
        val detail: TextView = view.findViewById(R.id.item_details)
        val disclosure: ImageView = view.findViewById(R.id.menu_disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsListAdapter.ViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tags_list_item, parent, false)

        // Theme styling is applied once per created holder rather than on every bind, since
        // recycled rows keep their colours and fonts.
        val holder = ViewHolder(view)
        // apply the theme's colours and fonts to the row
        val theme = Theme.getInstance()
        theme.applyColorToTextView("general.ui_screen_primary_text_color", holder.name)
        theme.setFont("general.ui_screen_primary_text_font", holder.name)
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", holder.detail)
        theme.setFont("general.ui_screen_body_text_font", holder.detail)
        theme.applyTintToImage("general.ui_accessory_tint_color", holder.disclosure)
        theme.applyColorToView("general.ui_table_separator_color", holder.divider)

        return holder
    }

    // Replace the contents of a view (invoked by the layout manager)
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: TagsListAdapter.ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val tag = tags[position]
        holder.name.text = tag.label
        // Exactly one place uses the singular string; zero and every other count use the plural
        // format.
        if (tag.numberOfPlaces == 1) {
            holder.detail.text = Localiser.stringForIdentifier("TagsListNumberOfPlacesSingular")
        } else {
            // If the plural identifier has no localised string, the bare count is shown, e.g. "3".
            holder.detail.text = String.format(
                Localiser.stringForIdentifier("TagsListNumberOfPlacesPlural") ?: "%d",
                tag.numberOfPlaces
            )
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = tags.size
}

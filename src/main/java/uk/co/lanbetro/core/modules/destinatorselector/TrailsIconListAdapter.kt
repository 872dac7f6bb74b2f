/*
 * Binds a list of trail bundles to RecyclerView cards built from the trail_card_icon layout, one
 * card per trail. onCreateViewHolder inflates a card and applies theme colours and fonts once, so
 * that styling stays with the holder when it is recycled. onBindViewHolder refills the
 * trail-specific badge and text each time a position comes into view. Positions index straight
 * into the list passed to the constructor.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class TrailsIconListAdapter(
        private val trails: List<TrailBundle>,
        private val primaryTrailId: String?) : RecyclerView.Adapter<TrailsIconListAdapter.ViewHolder>() {

    /**
     * One loader instance serves every card this adapter binds.
     */
    private val imageLoader = SDImageLoader()

    override fun getItemCount(): Int {
        return trails.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.trail_card_icon, parent, false)
        val viewHolder = ViewHolder(view)
        // Styling is applied here rather than in onBindViewHolder because it does not depend on
        // the trail, so it runs once per holder instead of on every scroll.
        val theme = Theme.getInstance()

        viewHolder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("general.ui_screen_heading_text_font", viewHolder.title)
        viewHolder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("general.ui_screen_body_text_font", viewHolder.summary)
        viewHolder.divider.setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
        viewHolder.data.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        viewHolder.waypointCount.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        theme.setFont("general.ui_screen_body_text_font", viewHolder.summary)

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val trail = this.trails[position]

        // Both branches set visibility because holders are reused. Without the GONE branch, a card
        // for a trail with no badge file could still show the badge of the trail it last held.
        if (trail.badgePath != null && trail.badgePath.exists()) {
            viewHolder.image.visibility = View.VISIBLE
            imageLoader.load(trail.badgePath.absolutePath, viewHolder.image)
        } else {
            viewHolder.image.visibility = View.GONE
        }

        viewHolder.title.text = trail.title
        viewHolder.summary.text = trail.summary
        // Nulls and empty strings are dropped before joining. Distance "3 km" and time "2 h" give
        // "3 km | 2 h", an empty time gives just "3 km", and both missing gives an empty line.
        viewHolder.data.text = listOfNotNull(trail.distance, trail.timeTaken).filter {it != ""}.joinToString(" | ")
        // Concatenating with an empty string turns the count into text, so a trail with no
        // waypoints shows "0".
        viewHolder.waypointCount.text = "" + trail.wayPoints.size
    }

    /**
     * Views are looked up once, when the holder is made. Each id must exist in the inflated
     * layout, or assigning the missing view to these non-null properties fails.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgHeader)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val divider: View = view.findViewById(R.id.vDivider)
        val data: TextView = view.findViewById(R.id.txtData)
        val waypointCount: TextView = view.findViewById(R.id.txtWaypointCount)
    }
}

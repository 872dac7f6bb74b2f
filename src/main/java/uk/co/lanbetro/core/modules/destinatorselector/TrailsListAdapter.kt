/*
 * Binds trail bundles to RecyclerView cards built from the trail_card layout. Each card shows a
 * title, a summary, a distance-or-time line and, for selected trails, a header image. Theme
 * colours and fonts are applied once when a holder is created and stay with it across recycling,
 * while onBindViewHolder refills the per-trail content. The optional primaryTrailId passed in
 * decides which cards may show an image.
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

class TrailsListAdapter(
        private val trails: List<TrailBundle>,
        private val primaryTrailId: String?) : RecyclerView.Adapter<TrailsListAdapter.ViewHolder>() {

    private val imageLoader = SDImageLoader()

    override fun getItemCount(): Int {
        return trails.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.trail_card, parent, false)
        val viewHolder = ViewHolder(view)
        val theme = Theme.getInstance()

        viewHolder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("general.ui_screen_heading_text_font", viewHolder.title)
        viewHolder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("general.ui_screen_body_text_font", viewHolder.summary)
        viewHolder.divider.setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
        viewHolder.distance.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        theme.setFont("general.ui_screen_body_text_font", viewHolder.summary)

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val trail = this.trails[position]

        // Only the primary trail (or every trail when none is set) shows its header image
        if ((primaryTrailId == null) || (trail.bundleId == primaryTrailId)) {
            // The first entry of imagePaths is used as the header, and with no images the view is
            // hidden.
            if (trail.imagePaths.isNotEmpty()) {
                viewHolder.image.visibility = View.VISIBLE
                imageLoader.load(trail.imagePaths[0].absolutePath, viewHolder.image)
            } else {
                viewHolder.image.visibility = View.GONE
            }
        } else {
            // Hiding the image on every other branch stops a recycled card from keeping an image
            // bound for an earlier trail.
            viewHolder.image.visibility = View.GONE
        }

        viewHolder.title.text = trail.title
        viewHolder.summary.text = trail.summary
        // Time is used only when the distance is an empty string. Distance "" with time "45 min"
        // shows "45 min", while "5 km" shows "5 km" whatever the time.
        viewHolder.distance.text = (if (trail.distance == "") trail.timeTaken else trail.distance)
    }

    /**
     * Views are looked up once per holder, so these ids must exist in the trail_card layout.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgHeader)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val divider: View = view.findViewById(R.id.vDivider)
        val distance: TextView = view.findViewById(R.id.txtDistance)
    }
}

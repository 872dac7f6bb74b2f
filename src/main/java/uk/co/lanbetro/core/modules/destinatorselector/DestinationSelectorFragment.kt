/*
 * Reads the destinations once from DestinationSelectorViewModel and binds each one to a row
 * showing its colour, pin, title and optional coming-soon label. The same list backs both the
 * adapter and the touch listener, so a tapped position indexes straight into it. A tap on an open
 * destination starts TrailCardsActivity with that destination's trail ids and primary trail id.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener

/**
 * Lists the destinations of DestinationSelectorViewModel. Picking one shows its trails as cards,
 * its primary trail first; a destination that is coming soon says so and opens nothing.
 */
class DestinationSelectorFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.fragment_destination_selector

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without an attached context or an inflated view there is nothing to set up, and the list
        // stays empty.
        val context = context ?: return
        val contentView = contentView ?: return

        // This list is not reloaded anywhere in the fragment, so the adapter and the click handler
        // always see the same entries in the same order.
        val destinations = DestinationSelectorViewModel(context).destinations

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.rcv_destinations)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = DestinationsAdapter(destinations)
        // Taps come through RecyclerTouchListener instead of per-row click listeners. The position
        // it reports is used directly as an index into destinations.
        recyclerView.addOnItemTouchListener(
                RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
                    override fun onClick(view: View, position: Int) {
                        showDestination(destinations[position])
                    }
                })
        )
    }

    private fun showDestination(destination: Destination) {
        val context = context ?: return
        // Coming-soon destinations ignore taps, and their row shows the label instead.
        if (destination.comingSoon) return

        val intent = Intent(context, TrailCardsActivity::class.java)
        // The trail ids are copied into an ArrayList because putStringArrayListExtra accepts only
        // that type. The primary trail id travels as a separate extra for TrailCardsFragment to
        // read.
        intent.putStringArrayListExtra(TrailCardsFragment.ARG_TRAIL_IDS, ArrayList(destination.trailIds))
        intent.putExtra(TrailCardsFragment.ARG_PRIMARY_TRAIL_ID, destination.primaryTrailId)
        startActivity(intent)
    }

    private class DestinationsAdapter(private val destinations: List<Destination>) : RecyclerView.Adapter<DestinationsAdapter.ViewHolder>() {

        override fun getItemCount(): Int = destinations.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_destination, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val destination = destinations[position]
            holder.colour.setBackgroundColor(destination.primaryColor)
            holder.pin.setImageResource(destination.pinId)
            holder.title.text = destination.title
            // Both branches set the visibility because rows are recycled. A row that showed the
            // label for a coming-soon destination may later be rebound to one that is open.
            if (destination.comingSoon) {
                holder.comingSoon.visibility = View.VISIBLE
                holder.comingSoon.text = Localiser.stringForIdentifier("DestinationComingSoon")
            } else {
                holder.comingSoon.visibility = View.GONE
            }
        }

        /**
         * Each view is looked up once when the row is inflated and then reused on every rebind.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val colour: View = view.findViewById(R.id.v_destination_colour)
            val pin: ImageView = view.findViewById(R.id.img_destination_pin)
            val title: TextView = view.findViewById(R.id.txt_destination_title)
            val comingSoon: TextView = view.findViewById(R.id.txt_destination_coming_soon)
        }
    }
}

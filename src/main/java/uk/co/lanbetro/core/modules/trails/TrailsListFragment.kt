/*
 * Loads every trail bundle once per layout setup and sorts them by title. The same sorted list
 * feeds both the adapter and the tap handler, so a tapped row's position indexes the trail drawn
 * in that row.
 */
package uk.co.lanbetro.core.modules.trails

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailsIconListAdapter
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * The plain list of trails, sorted by title. Tapping a trail opens it as a wt://trail/<id> link
 * does.
 */
class TrailsListFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.fragment_trails_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without a context or view the list is simply not built.
        val context = context ?: return
        val contentView = contentView ?: return

        val trails = LanbeTroBundleManager.getBundles(context, TrailBundle.CONTAINER, null, TrailBundle::class.java)
                .sortedBy { it.title }

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.rcv_trails)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = TrailsIconListAdapter(trails, null)
        recyclerView.addOnItemTouchListener(
                RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
                    override fun onClick(view: View, position: Int) {
                        // The position indexes the same sorted list the adapter draws, so the two
                        // must stay one list.
                        showTrail(trails[position])
                    }
                })
        )

        // The screen title comes from the theme string, not from the layout.
        activity?.setTitle(Theme.getInstance().getString("modules.trails.title"))
    }

    private fun showTrail(trail: TrailBundle) {
        // A fragment no longer attached has no activity, and the tap is dropped.
        val activity = activity ?: return
        handleUrl(activity, false, "wt://trail/${trail.bundleId}", null, null)
    }
}

/*
 * Shows a scrolling list of trail cards, either for the trail ids passed in the arguments or for
 * every trail, with the primary trail first and the rest ordered by title. Tapping a card either
 * opens a themed redirect URL or starts the trail info screen for that trail. The theme also picks
 * the card style, the background, an optional top link button and the screen title.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class TrailCardsFragment : BaseFragment() {

    companion object {
        const val ARG_TRAIL_IDS = "ARG_TRAIL_IDS"
        const val ARG_PRIMARY_TRAIL_ID = "ARG_PRIMARY_TRAIL_ID"
    }

    private val theme = Theme.getInstance()

    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView

    override fun getContentLayout() = R.layout.activity_trail_cards

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        val contentView = contentView ?: return

        val trailIds = getArgumentStringList(ARG_TRAIL_IDS)
        val primaryTrailId = getArgumentString(ARG_PRIMARY_TRAIL_ID, null)

        // With no ids passed, every trail bundle is listed. The sort puts the primary trail before
        // all others and orders the rest by title, so primary "Zeta" with "Beta" and "Alpha" gives
        // Zeta, Alpha, Beta.
        val trails: List<TrailBundle> = if (trailIds.count() > 0) {
            trailIds.map {
                LanbeTroBundleManager.getBundle(context, it, "Trails", null, TrailBundle::class.java) as TrailBundle
            }
        } else {
            LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as List<TrailBundle>
        }.sortedWith(Comparator<TrailBundle> { trailA, trailB ->
            if (primaryTrailId == trailA.bundleId) -1
            else if (primaryTrailId == trailB.bundleId) 1
            else trailA.title.compareTo(trailB.title)
        })

        viewManager = LinearLayoutManager(context)

        // The icon adapter is used only when the card type key is present and equals "icon". Any
        // other value falls back to the plain list adapter. Both adapters get the same sorted
        // list.
        viewAdapter =
            if (theme.has("modules.trails.card_type") && theme.getString("modules.trails.card_type") == "icon")
                TrailsIconListAdapter(trails, primaryTrailId)
            else
                TrailsListAdapter(trails, primaryTrailId)

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvTrailsList).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        // The tapped position indexes the sorted trails list directly, so it stays correct only
        // while the adapter shows that same list in the same order.
        recyclerView.addOnItemTouchListener(
            RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    showTrail(trails[position])
                }
            })
        )

        // Without this key the layout's own background stays.
        if (theme.has("modules.trails.background_color"))
            contentView.setBackgroundColor(theme.getColor("modules.trails.background_color"))

        configureLinkButton(contentView)

        activity?.setTitle(theme.getString("modules.trails.title"))
    }

    /**
     * Hides the button unless the theme gives its text. The URL is read once, here at setup, not
     * on each click.
     */
    private fun configureLinkButton(contentView: View) {
        val btnLink = contentView.findViewById<Button>(R.id.btnLink)
        btnLink ?: return
        if (theme.has("modules.trails.list_top_button_text")) {
            theme.themeButton(btnLink, null)
            btnLink.text = theme.getString("modules.trails.list_top_button_text")
            val url = theme.getString("modules.trails.list_top_button_url")
            btnLink.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A click after the fragment has left its activity does nothing.
                    activity?.let { activity ->
                        handleUrl(activity, false, url, null, null)
                    }
                }
            })
        } else {
            btnLink.visibility = View.GONE
        }
    }

    /**
     * Does nothing unless the fragment has both a context and an activity.
     */
    private fun showTrail(trail: TrailBundle) {
        val context = context ?: return
        val activity = activity ?: return

        // A redirect happens only when both theme keys exist and the trail carries the configured
        // tag. Every other trail opens the info screen for its bundle id.
        val redirect =
            if (theme.has("modules.trails.redirect_url") && theme.has("modules.trails.redirect_tag"))
                trail.badgeGroups.contains(theme.getString("modules.trails.redirect_tag"))
            else false

        if (redirect) {
            val redirectUrl = theme.getString("modules.trails.redirect_url")
            handleUrl(activity, false, redirectUrl, null, null)
        } else {
            val intent = Intent(context, TrailInfoActivity::class.java)
            intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trail.bundleId)
            startActivity(intent)
        }
    }
}

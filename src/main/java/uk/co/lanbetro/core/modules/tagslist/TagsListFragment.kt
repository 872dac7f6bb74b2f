/*
 * Shows a themed list of badge groups taken from the shared "BadgeGroups" bundle and opens a
 * places list for the group that is tapped. setupContentLayout gets the filtered groups from
 * relevantBadgeGroups and hands that same list both to TagsListAdapter and to the click listener.
 * Because both use one list, a tapped row position always matches the group it displays.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme

class TagsListFragment : BaseFragment() {

    private val theme = Theme.getInstance()

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: TagsListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Stops early if the fragment is detached or has no content view, leaving the lateinit
        // fields unset.
        val context = context ?: return
        contentView ?: return

        val tags: List<BadgeGroup> = relevantBadgeGroups()

        viewManager = LinearLayoutManager(context)
        viewAdapter = TagsListAdapter(tags)

        recyclerView = (contentView.findViewById<View>(R.id.rcvTagsList) as RecyclerView).apply {
            // The tags list is built once and never changed afterwards, so the row set stays
            // fixed.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        val listener = object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The position indexes the same list the adapter binds, so it picks the group
                // shown in that row.
                showPlaces(tags[position])
            }
        }
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, listener))
    }

    private fun showPlaces(tag: BadgeGroup) {
        val context = context ?: return
        val intent = Intent(context, PlacesListActivity::class.java)
        intent.putExtra("EXTRA_TITLE", tag.label)
        // The group's id is the single badge filter passed to the places list.
        intent.putStringArrayListExtra("EXTRA_BADGES", arrayListOf(tag.id))
        startActivity(intent)
    }

    private fun relevantBadgeGroups(): List<BadgeGroup> {
        // Group labels listed under this theme key are dropped, and a missing key excludes
        // nothing.
        val excluded: List<String> = if (theme.has("modules.tagslist.excluded")) {
            theme.getList("modules.tagslist.excluded", String::class.java)
        } else {
            emptyList()
        }

        val tag: String = if (theme.has("modules.tagslist.tag")) theme.getString("modules.tagslist.tag") else ""

        // A group stays only if its label is neither excluded nor the theme tag, and at least one
        // of its places lists the theme tag among its badge groups. Example: with tag "Food", a
        // "Cafe" group survives if one of its places has "Food". Sorting on lowercased labels puts
        // "apple" before "Banana".
        return (LanbeTroBundleManager.getSingletonBundle(activity, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle).badgeGroups
            .filter { it.label !in excluded }                   // remove excluded tags
            .filter { it.label != tag }                         // remove the tag itself
            .filter { group -> group.places.any { place -> place.badgeGroups.contains(tag) } } // show only tags whose places are tagged as well
            .sortedBy { it.label.toLowerCase() }
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_tags_list
    }
}

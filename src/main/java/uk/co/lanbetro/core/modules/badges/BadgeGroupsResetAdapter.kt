/*
 * Lists badge groups in a RecyclerView, each with a checkbox. Ticking a box adds the group's id to
 * the caller's shared mutable set, and unticking removes it. Either way, updateListener is then
 * called. Binding reads that same set back, so ticks survive view recycling.
 */
package uk.co.lanbetro.core.modules.badges

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import java.io.File

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.activities.classes.SDImageLoader

class BadgeGroupsResetAdapter(
        private val context: Context,
        private val badgeGroups: List<BadgeGroup>,
        private val selectedBadgeGroupIds: MutableSet<String>,
        private val updateListener: () -> Unit
) : RecyclerView.Adapter<BadgeGroupsResetAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val icon: ImageView = view.findViewById(R.id.imgIcon)
        val name: TextView = view.findViewById(R.id.txtBadgeGroupName)
        val checkbox: CheckBox = view.findViewById(R.id.chkSelected)

    }

    private val imageLoader = SDImageLoader()

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.item_badge,
                        parent,
                        false
                )
        ).apply {
            // The listener is attached once per holder. It reads the id from the checkbox tag, so
            // a recycled holder reports the group it is currently bound to.
            checkbox.setOnCheckedChangeListener { button, isChecked ->
                if (isChecked) {
                    selectedBadgeGroupIds.add(button.tag as String)
                } else {
                    selectedBadgeGroupIds.remove(button.tag as String)
                }

                updateListener.invoke()
            }
        }
    }

    override fun getItemCount(): Int = badgeGroups.count()

    override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
    ) {
        // A position outside the list leaves the holder unchanged.
        badgeGroups.getOrNull(position)?.let { badgeGroup ->
            File(badgeGroup.badgeImagePath).takeIf { it.exists() }?.run {
                imageLoader.load(absolutePath, holder.icon)
            } ?: run {
                val id = context.resources.getIdentifier(
                        badgeGroup.imageFileName,
                        "drawable",
                        context.packageName
                )
                holder.icon.setImageResource(if (id == 0) R.drawable.badge_default else id)
            }

            holder.name.text = badgeGroup.label
            // The tag must be set before isChecked. Setting isChecked can fire the listener, which
            // would otherwise add or remove the previous group's id.
            holder.checkbox.tag = badgeGroup.id
            // A change here fires the listener. That only re-adds or re-removes an id already in
            // that state, but updateListener is still called.
            holder.checkbox.isChecked = selectedBadgeGroupIds.contains(badgeGroup.id)
        }
    }
}

/*
 * Lists sections as rows with an icon, a name and a checkbox, and keeps selectedSectionIds
 * matching the checked boxes. Three parallel lists, indexed by adapter position, supply each row's
 * id, name and drawable name. The shared set is read when a row binds and written by the checkbox
 * listener.
 */
package uk.co.lanbetro.core.modules.updater

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R

internal class SectionsAdapter(private val sectionIds: List<String>,
                               private val sectionNames: List<String>,
                               private val sectionIcons: List<String>,
                               val selectedSectionIds: MutableSet<String>) : RecyclerView.Adapter<SectionsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_section, parent, false)

        val vh = ViewHolder(v)
        // Installed once per holder, it reads the id from the checkbox tag, so it acts on
        // whichever row is currently bound.
        vh.checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                selectedSectionIds.add(buttonView.tag as String)
            } else {
                selectedSectionIds.remove(buttonView.tag as String)
            }
        }
        return vh
    }

    override fun getItemCount(): Int {
        return sectionIds.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row count comes from sectionIds alone, so a position missing from a shorter list
        // leaves that row unbound.
        val id = sectionIds.getOrNull(position) ?: return
        val name = sectionNames.getOrNull(position) ?: return
        val icon = sectionIcons.getOrNull(position) ?: return

        val resources = holder.name.context.resources
        val resourceId = resources.getIdentifier(icon, "drawable", holder.name.context.packageName)
        holder.name.text = name
        // The tag must be set before isChecked, since changing isChecked fires the listener, which
        // would otherwise add or remove the previous row's id.
        holder.checkbox.tag = id
        holder.checkbox.isChecked = selectedSectionIds.contains(id)
        holder.icon.setImageResource(resourceId)
    }

    internal class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.imgIcon)
        val name: TextView = v.findViewById(R.id.txtSectionName)
        val checkbox: CheckBox = v.findViewById(R.id.chkSelected)
    }
}

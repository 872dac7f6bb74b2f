/*
 * Builds the map filter dialog. It lists badge groups, with priority labels first, and can add a
 * routes entry last. A tap on a group calls showTag with that group's index in the original list,
 * and the routes entry calls showTrails. The Show All button calls showAll, and Cancel just
 * dismisses the dialog.
 */
package uk.co.lanbetro.core.modules.mapping

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class FilterDialogBuilder {

    fun build(
            activity: Activity,
            badgeGroups: List<BadgeGroup>,
            showTrails: () -> Unit,
            showAll: () -> Unit,
            showTag: (BadgeGroup, Int) -> Unit
    ): AlertDialog {
        // Priority tags first, in their listed order, then the rest, sorted by label.
        val theme = Theme.getInstance()
        // When the key is absent, there are no priorities and every eligible group is sorted
        // alphabetically.
        val priorities: List<String> = if (theme.has("modules.map.filter_priority_tags")) {
            theme.getList("modules.map.filter_priority_tags", String::class.java)
        } else listOf()
        // Groups whose id starts with "_" are left out here. Priority groups are also left out
        // here, because they are re-added below from the full list.
        val filteredGroups = badgeGroups.filter { it.label !in priorities && !it.id.startsWith("_") }
        val orderedGroups = filteredGroups.sortedBy { it.label }.toMutableList()
        // Going through the list in reverse and inserting at the front keeps the listed order: for
        // [A, B], B goes in first and then A, giving A, B, and so on. Priority labels with no
        // matching group are skipped.
        priorities.reversed().forEach { priority ->
            badgeGroups.find { it.label == priority }?.let { group ->
                orderedGroups.add(0, group)
            }
        }
        val tagItems = orderedGroups.map { FilterDialogItem(it.label, it, false) }.toMutableList()

        // The routes entry always goes last and has no badge group, which is how the tap handler
        // recognises it.
        if (theme.getBoolean("modules.map.show_route_start_pins")) {
            tagItems.add(
                    FilterDialogItem(
                            theme.getString("modules.map.refer_to_routes_as").toUpperCase(),
                            null,
                            true))
        }

        // The tapped position indexes tagItems directly, because the shown labels are built from
        // tagItems in the same order.
        return AlertDialog.Builder(activity)
                .setTitle(Localiser.stringForIdentifier("map_filter_by_category"))
                .setItems(tagItems
                        .map { it.label.toUpperCase() }
                        .toTypedArray<CharSequence>()) { _, which ->
                    val item = tagItems[which]
                    val badgeGroup = item.badgeGroup
                    if (badgeGroup != null) {
                        // This index is the first match by label in the unfiltered badgeGroups
                        // list, not the group's position in the dialog.
                        val superLabelIndex = badgeGroups.indexOfFirst { it.label == badgeGroup.label }
                        showTag(badgeGroup, superLabelIndex)
                    } else {
                        showTrails()
                    }
                }
                .setNeutralButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .setNegativeButton(Localiser.stringForIdentifier("map_filter_show_all")) { _, _ ->
                    showAll()
                }
                .create()
    }

}

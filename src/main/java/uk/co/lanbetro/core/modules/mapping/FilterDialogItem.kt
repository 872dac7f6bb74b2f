/*
 * One dialog row: its label, plus either a badge group or the routes entry.
 */
package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.activities.classes.BadgeGroup

data class FilterDialogItem(
        val label: String,
        val badgeGroup: BadgeGroup?,
        val isShowTrails: Boolean)

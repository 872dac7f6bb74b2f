/*
 * Builds the destination list once, when the view model is created, by joining badge groups with
 * trail bundles and place page bundles that list the group id among their badge group tags. Each
 * badge group gives one Destination, or none when a required piece is missing.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class DestinationSelectorViewModel(context: Context) {

    companion object {
        const val primaryTrailTag = "PrimaryTrail"
        const val trailInfoPlaceTag = "DestinationInfoPlace"
        const val comingSoonTag = "comingsoon"
    }

    val destinations: List<Destination>

    init {
        destinations = constructDestinations(context)
    }

    private fun constructDestinations(context: Context): List<Destination> {
        // A null badge group list gives no destinations at all. Trails and places are loaded once
        // here and shared by every constructDestination call.
        val badgeGroups = (LanbeTroBundleManager.getSingletonBundle(context, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle).badgeGroups
            ?: return emptyList()
        val trailsBundles = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as List<TrailBundle>
        val placeBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java) as List<PageBundle>

        return badgeGroups.mapNotNull { badgeGroup ->
            constructDestination(context, badgeGroup, trailsBundles, placeBundles)
        }
    }

    /**
     * Returns null, so that mapNotNull drops the group, when the id or title is missing, when no
     * trail is tagged with the group, or when no place carries both the group and the info-place
     * tag.
     */
    private fun constructDestination(context: Context, badgeGroup: BadgeGroup, trails: List<TrailBundle>, places: List<PageBundle>): Destination? {
        val badgeGroupId = badgeGroup.id ?: return null

        // Tags are lowercased before the check but the id is not, so only an id already in lower
        // case can match: a trail tagged "Coast" matches id "coast".
        val relevantTrails = trails.filter { it.badgeGroups.map { it.toLowerCase() }.contains(badgeGroupId) }
        if (relevantTrails.isEmpty()) return null

        // The primary-trail tag is checked case-sensitively. Without it, the first matching trail
        // in bundle order becomes primary.
        val primaryTrail = relevantTrails.firstOrNull { it.badgeGroups.contains(primaryTrailTag) } ?: relevantTrails[0]

        val destinationInfoPlace = places.firstOrNull { place ->
            val placeBadgeGroups = place.badgeGroups.map { it.toLowerCase() }
            placeBadgeGroups.contains(badgeGroupId) &&
                    place.badgeGroups.contains(trailInfoPlaceTag)
        } ?: return null

        val name = destinationInfoPlace.title ?: return null

        val pinName = "pin_destination_${badgeGroup.id}"
        // getIdentifier returns 0 when no drawable such as pin_destination_coast exists, so the
        // generic pin is used instead.
        var pinIconId = context.resources.getIdentifier(pinName, "drawable", context.packageName)
        if (pinIconId == 0) pinIconId = R.drawable.pin_destination

        // Spaces are stripped, so id "lake district" looks up
        // modules.destinations.lakedistrict_primary_color before falling back to the shared
        // primary colour.
        val primaryColorKey = "modules.destinations.${badgeGroupId.replace(" ", "")}_primary_color"
        val color =
            if (Theme.getInstance().has(primaryColorKey))
                Theme.getInstance().getColor(primaryColorKey)
            else
                Theme.getInstance().getColor("modules.destinations.primary_color")

        // The coming-soon flag is read only from the primary trail's tags.
        return Destination(
            name,
            destinationInfoPlace.bundleId,
            color,
            destinationInfoPlace.latitude,
            destinationInfoPlace.longitude,
            relevantTrails.map { it.bundleId },
            primaryTrail.bundleId,
            pinIconId,
            primaryTrail.badgeGroups.contains(comingSoonTag)
        )
    }
}

/*
 * Decides whether a resource may be downloaded under partial sync, using the section set read from
 * AppPreferences once at construction; shouldDelete builds on canDownload.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context

import uk.co.lanbetro.core.model.AppPreferences

class PartialSync(context: Context) {
    private val resourcesToPartialSync = listOf("image", "audio", "video", "gallery", "document")
    private val sectionsToSync: Set<String> = AppPreferences(context).partialSyncSections

    private fun isSectionSynced(sectionId: String): Boolean {
        return sectionsToSync.contains(sectionId)
    }

    fun canDownload(resource: MagnusDbResource): Boolean {
        val resType = resource.type ?: return true
        val resSection = resource.section ?: return true
        // Only these media types are filtered; for example, type "audio" in section "_x" passes
        // even when that section is not selected.
        return if (resourcesToPartialSync.contains(resType)) {
            isSectionSynced(resSection) || resSection.startsWith("_")
        } else {
            true
        }
    }

    /**
     * A null or zero size never counts as something to delete.
     */
    fun shouldDelete(resource: MagnusDbResource) = !canDownload(resource) && resource.size?.let { it > 0 } == true
}

/*
 * Callbacks through which the asset downloader reports progress and completion.
 */
package uk.co.lanbetro.core.modules.updater

interface MagnusUpdaterAssetUpdaterListener {
    fun updateCompleted(success: Boolean, withFailures: Int)
    fun updateProgress(resourceName: String, currentAssetCount: Int, outOf: Int)
}

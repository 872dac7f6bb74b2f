/*
 * Runs the content update screen: it builds the updater, the asset downloader and their shared
 * file manager and database, starts one update on the first resume, and reacts to the updater's
 * listener callbacks. An up-to-date result shows a dialog whose OK finishes the update as a
 * success. A failure shows a dialog whose OK closes the hosting activity. A successful bundle
 * creation downloads assets off the main thread, shows progress, and then restarts into
 * MainActivity.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme
import java.util.Date

class MagnusUpdaterFragment : BaseFragment(), MagnusUpdater.MagnusUpdaterListener {

    private lateinit var updater: MagnusUpdater
    private lateinit var messageLabel: TextView
    private lateinit var progressLabel: TextView
    private lateinit var progressView: ProgressBar

    private lateinit var db: MagnusUpdaterDatabase
    private lateinit var bundleRegistry: PreferencesBundleRegistry
    private lateinit var fileManager: FileManager
    private lateinit var downloader: MagnusUpdaterAssetDownloader

    /**
     * Stops a second resume of the same fragment instance, for example after a dialog or after
     * returning from the background, from starting the update again.
     */
    private var started = false

    override fun getContentLayout(): Int = R.layout.updater_fragment

    /**
     * Everything is created only when both the context and content view are present, and onResume
     * reads these lateinit fields, so this must run first.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        context?.let { c ->
            val fileStorageDirPath = StorageManager.getDir(c)?.absolutePath
            contentView?.let {
                messageLabel = contentView.findViewById(R.id.messageLabel)
                progressLabel = contentView.findViewById(R.id.progressLabel)
                progressView = contentView.findViewById(R.id.progress_bar)
                bundleRegistry = PreferencesBundleRegistry(c)
                progressLabel.text = ""

                db = MagnusUpdaterDatabase(c)

                // The updater and the downloader receive the same file manager, so the assets are
                // written to the same storage directory as the bundles.
                fileManager = BundleFileManager(c, fileStorageDirPath)
                updater =
                    MagnusUpdater(c, fileManager, this)
                downloader =
                    MagnusUpdaterAssetDownloader(
                        c,
                        db,
                        fileManager
                    )

                // If the argument is missing or there are no arguments, the update check is not
                // skipped.
                updater.skipUpdateCheck = (arguments?.getBoolean(MagnusUpdaterActivity.EXTRA_SKIP_UPDATE_CHECK)
                    ?: false)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (!started) {
            started = true
            messageLabel.text = Theme.getInstance().getString("modules.updater.installing_text")
            // The update result comes back later through the MagnusUpdaterListener methods below.
            updater.useRemoteData()
        }
    }

    /**
     * Records the current time as the bundle registry's last-modified date and stores the current
     * app version before it restarts the app.
     */
    fun updateComplete(success: Boolean, failure: Int) {
        progressLabel.text = "Update finished"
        bundleRegistry.updateLastModifiedDate(Date())
        context?.let { c ->
            AppUpdatedHelper(c).storeCurrentAppVersion()
            val intent = Intent(c, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes the updater activity from the back stack, so Back
            // cannot return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun bundlesUpToDate() {
        AlertDialog.Builder(context)
                .setTitle("Content Download")
                .setMessage("No updates are available. You have the latest content.")
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> updateComplete(true, 0) }
                .show()
    }

    override fun bundleCreationFailed(reason: String?) {
        AlertDialog.Builder(context)
                .setTitle("Content Update")
                .setMessage("Something went wrong when updating the content: $reason")
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> activity?.finish() }
                .show()
    }

    override fun bundleCreationSuccess() {
        // The block runs on a background thread, so every view change is wrapped in uiThread to
        // post it to the main thread.
        doAsync {
            uiThread {
                messageLabel.text = "Downloading resources..."
            }

            // The listener is set before start() so that no progress or completion event is sent
            // before it is in place.
            downloader.listener = object : MagnusUpdaterAssetUpdaterListener {
                override fun updateCompleted(success: Boolean, withFailures: Int) {
                    uiThread {
                        updateComplete(success, withFailures)
                    }
                }

                override fun updateProgress(resourceName: String, currentAssetCount: Int, outOf: Int) {
                    uiThread {
                        // Shows outOf minus currentAssetCount over outOf; currentAssetCount 3 and
                        // outOf 10 show "7 / 10".
                        progressLabel.text = "${outOf - currentAssetCount} / $outOf"
                    }
                }
            }

            downloader.start()
        }
    }
}

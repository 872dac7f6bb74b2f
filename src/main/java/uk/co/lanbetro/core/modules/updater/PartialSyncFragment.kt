/*
 * Lets the user pick which content sections to sync, optionally move content between on-device and
 * removable storage, and then launch the updater. setupContentLayout binds the views, merges the
 * saved section ids with any id preselected through the intent, and shows the SD card option only
 * when storage permission is granted and a removable device exists. Toggling the checkbox opens a
 * confirmation dialog. Confirming calls operationInProgress, runs the StorageManager move, and
 * calls operationFinished from the move's callback, while cancelling resets the checkbox. The
 * fileOperationInProgress flag makes startTapped do nothing while a move runs, and startDownload
 * saves the selection and starts MagnusUpdaterActivity in a fresh task.
 */
package uk.co.lanbetro.core.modules.updater

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.storage.Storage
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

class PartialSyncFragment : BaseFragment() {
    private val theme = Theme.getInstance()
    /**
     * Kept in a field so resetSDCardCheckbox can detach it and attach the same instance again.
     */
    private val checkboxListener = CompoundButton.OnCheckedChangeListener {_, checked ->
        useSDCardChanged(checked)
    }
    private lateinit var appPreferences: AppPreferences
    private lateinit var headingLabel: TextView
    private lateinit var detailLabel: TextView
    private lateinit var sdCardCheckbox: CheckBox
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: SectionsAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var startButton: Button
    private lateinit var pageControl: PageControlView
    private lateinit var progressBar: ProgressBar
    /**
     * Set by operationInProgress and cleared by operationFinished; while it is true, startTapped
     * returns without acting.
     */
    private var fileOperationInProgress = false

    override fun getContentLayout() = R.layout.activity_partial

    @SuppressLint("SetTextI18n")
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val context = context ?: return
        val activity = activity ?: return

        appPreferences = AppPreferences(context)
        headingLabel = contentView.findViewById(R.id.txtHeading)
        detailLabel = contentView.findViewById(R.id.txtDetail)
        recyclerView = contentView.findViewById(R.id.rcvSections)
        startButton = contentView.findViewById(R.id.btnStartDownload)
        pageControl = contentView.findViewById(R.id.pageControl)

        theme.themeButton(startButton, null)
        startButton.setOnClickListener {
            startTapped()
        }

        // Onboarding pagecontrol settings
        if (activity.intent.getBooleanExtra(PartialSyncActivity.EXTRA_FIRST_TIME, false)) {
            // With three onboarding pages, for example, currentPage becomes 2, which marks this
            // screen as the last page; the page count defaults to 1 when the extra is absent.
            pageControl.numberOfPages = activity.intent.getIntExtra(PartialSyncActivity.EXTRA_NUM_ONBOARDING_PAGES, 1)
            pageControl.currentPage = pageControl.numberOfPages -1
        }
        else {
            pageControl.visibility = View.GONE
        }

        // Copied into a mutable set so the preselected id can be added without changing the stored
        // preference; adding an id that is already saved has no effect.
        val sectionIds = appPreferences.partialSyncSections.toMutableSet()
        if (activity.intent.hasExtra(PartialSyncActivity.EXTRA_PRESELECT_SECTION)) {
            val section =  activity.intent.getStringExtra(PartialSyncActivity.EXTRA_PRESELECT_SECTION)
            sectionIds.add(section)
        }

        headingLabel.text =  theme.getString("modules.partial_sync.title")
        detailLabel.text =  theme.getString("modules.partial_sync.description")
        startButton.text =  theme.getString("modules.partial_sync.button_title")

        val storageLayout = contentView.findViewById<LinearLayout>(R.id.lytStorageContainer)
        sdCardCheckbox = contentView.findViewById(R.id.chkUseSDCard)
        progressBar = contentView.findViewById(R.id.proBusy)
        progressBar.visibility = View.GONE

        if (StorageManager.hasPermission(context)) {
            // Only show this option if we have at least one removable device
            val storage = StorageManager.getAvailableStorage(context)
            // The option is hidden unless there are at least two devices and one of them is
            // removable; internal storage plus an SD card gives 2 devices with one removable, so
            // the option is shown.
            if (storage.size < 2 || storage.firstOrNull { device -> device.isRemovable } == null) {
                storageLayout.visibility = View.GONE
            }
            else {
                resetSDCardCheckbox()
            }
        }
        else {
            storageLayout.visibility = View.GONE
        }

        viewManager = LinearLayoutManager(context);
        val identifiers = theme.getList("modules.partial_sync.section_ids", String::class.java)
        val titles = theme.getList("modules.partial_sync.section_names", String::class.java)
        val imageIds = theme.getList("modules.partial_sync.section_icons", String::class.java)
        viewAdapter = SectionsAdapter(identifiers, titles, imageIds, sectionIds)
        // Looks up the same view id already assigned at the start of this method, then applies the
        // fixed size, layout manager and adapter.
        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvSections).apply {
            setHasFixedSize(true)

            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    private fun resetSDCardCheckbox() {
        val context = this.context ?: return

        // The listener is removed before isChecked is set so that this programmatic change does
        // not open the move dialog; it is attached again afterwards.
        sdCardCheckbox.setOnCheckedChangeListener(null)
        // Checked only when a current storage exists and it is removable; a null current storage
        // leaves the box unchecked.
        sdCardCheckbox.isChecked = (StorageManager.getCurrentStorage(context)?.isRemovable == true)
        sdCardCheckbox.setOnCheckedChangeListener(checkboxListener)

        val externalStorage = StorageManager.getAvailableStorage(context).firstOrNull { device -> device.isRemovable }
        if (externalStorage != null) {
            // Shows the free space of the first removable device, formatted by Formatter into a
            // readable size.
            sdCardCheckbox.text = "Use SD Card for content (" + Formatter.formatFileSize(context, externalStorage.freeSpace) + " available)"
        }
    }

    private fun useSDCardChanged(useSDCard : Boolean) {
        val context = this.context ?: return

        // Cancel and back-dismissal both call resetSDCardCheckbox, so the checkbox returns to the
        // actual storage state when the user declines the move.
        val alert = AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.partial_sync.title"))
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel")) {dialog, _ ->  resetSDCardCheckbox()}
                .setOnCancelListener { resetSDCardCheckbox() }

        if (useSDCard) {
            alert.setMessage("Move any " + Theme.getInstance().getString("app_name") + " content to the SD Card, and store any content downloaded in the future on the SD Card?")
            alert.setPositiveButton(Localiser.stringForIdentifier("BaseOK")) { _, _ ->
                operationInProgress()
                // The progress UI is shown before the move starts, and the callback restores it
                // when the move completes.
                StorageManager.moveFilesToRemovableStorage(context) {
                    operationFinished()
                }
            }
        }
        else {
            alert.setMessage("Move any " + Theme.getInstance().getString("app_name") + " content back to on-device storage from the SD Card?")
            alert.setPositiveButton(Localiser.stringForIdentifier("BaseOK")) { _, _ ->
                operationInProgress()
                StorageManager.moveFilesFromRemovableStorage(context) {
                    operationFinished()
                }
            }
        }

        alert.show()
    }

    internal fun operationInProgress() {
        fileOperationInProgress = true
        progressBar.visibility = View.VISIBLE
        // Hiding the checkbox prevents a second move from being started. INVISIBLE, unlike GONE,
        // keeps the start button's space in the layout.
        sdCardCheckbox.visibility = View.GONE
        startButton.visibility = View.INVISIBLE
    }

    internal fun operationFinished() {
        fileOperationInProgress = false
        progressBar.visibility = View.GONE
        sdCardCheckbox.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE
    }

    private fun startTapped() {
        if (fileOperationInProgress) {
            // No download while we're doing file operations
            return
        }
        if (isCellularDataActive()) {
            showCellularWarning()
        }
        else {
            startDownload()
        }
    }

    private fun showCellularWarning() {
        // Cancel only dismisses the dialog, while Download continues to startDownload exactly as
        // on Wi-Fi.
        AlertDialog.Builder(context)
                .setTitle(theme.getString("modules.partial_sync.title"))
                .setMessage(theme.getString("modules.partial_sync.cellular_warning"))
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .setPositiveButton("Download") {_, _ -> startDownload() }
                .show()
    }

    private fun isCellularDataActive(): Boolean {
        val context = this.context ?: return false

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any state without a connected Wi-Fi network counts as cellular here, including having no
        // network at all.
        return !connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected
    }

    private fun startDownload() {
        // Check if anything changed to see if we need to update
        val oldSections = appPreferences.partialSyncSections
        // True whenever the stored selection differs from the adapter's selection; for example,
        // stored {a} and selected {a, b} gives true. This comparison has to run before the next
        // line overwrites the stored value.
        val skipUpdateCheck = (oldSections != viewAdapter.selectedSectionIds)

        appPreferences.partialSyncSections = viewAdapter.selectedSectionIds

        val intent = Intent(context, MagnusUpdaterActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK clears the existing task, so Back from the updater
            // does not return to this screen.
            flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK) or (Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(MagnusUpdaterActivity.EXTRA_SKIP_UPDATE_CHECK, skipUpdateCheck)
        }
        startActivity(intent)
    }
}

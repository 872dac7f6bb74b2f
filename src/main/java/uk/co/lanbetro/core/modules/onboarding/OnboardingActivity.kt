/*
 * Drives the onboarding flow from one OnboardingViewModel that holds the page sequence and the
 * current position; the activity only draws the current page and reacts to taps. A Next tap on an
 * info page advances at once, while on a permission page it first raises the system dialog, and
 * onRequestPermissionsResult then advances. Advancing goes through showNextPage, which either
 * steps the view model and redraws through showCurrentPage, or calls finishOnboarding once the
 * view model reports the last page. The page control's count is set once in onCreate and later
 * passed on to partial sync.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * Steps through the onboarding pages of modules.onboarding.screens. The location and storage
 * pages ask for their permission before moving on. After the last page it goes on to partial
 * sync, the first update or the main screen.
 */
class OnboardingActivity : AppCompatActivity() {
    companion object {
        /**
         * Both permission requests share this code, so onRequestPermissionsResult advances for
         * either one and ignores any other request code.
         */
        private const val REQUEST_PERMISSION = 1
    }

    private val theme = Theme.getInstance()

    private lateinit var viewModel: OnboardingViewModel
    private lateinit var logoImage: ImageView
    private lateinit var iconImage: ImageView
    private lateinit var titleLabel: TextView
    private lateinit var bodyLabel: TextView
    private lateinit var infoButton: Button
    private lateinit var nextButton: Button
    private lateinit var pageControl: PageControlView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val contentView = findViewById<View>(R.id.lytOnboarding)
        logoImage = findViewById(R.id.imgOnboardingLogo)
        iconImage = findViewById(R.id.imgOnboardingIcon)
        titleLabel = findViewById(R.id.txtOnboardingTitle)
        bodyLabel = findViewById(R.id.txtOnboardingBody)
        infoButton = findViewById(R.id.btnOnboardingInfo)
        nextButton = findViewById(R.id.btnOnboardingNext)
        pageControl = findViewById(R.id.onboardingPageControl)

        theme.applyColorToView("general.ui_screen_background_color", contentView)
        theme.applyToTextView(titleLabel, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")
        theme.applyToTextView(bodyLabel, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", infoButton)
        theme.themeButton(nextButton, null)
        logoImage.setImageResource(theme.getDrawableResource(this, "modules.onboarding.logo"))

        // Both flags are read once here and handed to the view model; a permission changed later
        // in the flow is not checked again.
        val needsLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        val needsStoragePermission = !StorageManager.hasPermission(this)
        viewModel = OnboardingViewModel(needsLocationPermission, needsStoragePermission)

        // Partial sync follows as the last onboarding page, with its own page control.
        pageControl.numberOfPages = viewModel.totalPagesCount + if (isPartialSyncEnabled()) 1 else 0

        nextButton.setOnClickListener {
            nextTapped()
        }
        infoButton.setOnClickListener {
            // The click reads the page current at tap time; a page with no URL, or no current
            // page, makes the tap do nothing.
            viewModel.currentPage?.infoURL?.let {
                handleUrl(this, false, it.toString(), null, null)
            }
        }

        // With no current page at all, nothing is drawn and the flow jumps straight to the next
        // activity.
        if (viewModel.currentPage == null) {
            finishOnboarding()
        } else {
            showCurrentPage()
        }
    }

    private fun showCurrentPage() {
        val page = viewModel.currentPage ?: return

        titleLabel.text = page.title
        // The alternative body is used only when the page asks for it and actually has one;
        // otherwise the normal body is shown.
        bodyLabel.text = if (page.useAltBody && page.altBody != null) page.altBody else page.body
        nextButton.text = page.button

        logoImage.visibility = if (page.showLogo) View.VISIBLE else View.GONE

        val iconId = theme.getDrawableResourceFromFilename(this, page.iconName)
        // An id of 0 means no matching drawable, so the icon is hidden rather than left showing
        // the previous page's image.
        if (iconId != 0) {
            iconImage.setImageResource(iconId)
            iconImage.visibility = View.VISIBLE
        } else {
            iconImage.visibility = View.GONE
        }

        // The button needs both a label and a URL; the click handler only acts on the URL, so a
        // label alone would give a dead button.
        if (page.infoButton != null && page.infoURL != null) {
            infoButton.text = page.infoButton
            infoButton.visibility = View.VISIBLE
        } else {
            infoButton.visibility = View.GONE
        }

        pageControl.currentPage = viewModel.currentPageIndex
        // INVISIBLE rather than GONE keeps the control's space, so the page layout does not shift
        // when it is hidden.
        pageControl.visibility = if (viewModel.isProgressViewVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun nextTapped() {
        val page = viewModel.currentPage ?: return

        // Whatever the user answers, the permission result moves on to the next page.
        when (page.type) {
            OnboardingPageType.Location -> ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION)
            OnboardingPageType.Storage -> ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
            OnboardingPageType.Info -> showNextPage()
        }
    }

    /**
     * Any result for this request code advances the flow, whether or not the permission was
     * granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            showNextPage()
        }
    }

    private fun showNextPage() {
        // The check comes before nextPage, so a tap on the last page finishes instead of stepping
        // past the end.
        if (viewModel.isFinished) {
            finishOnboarding()
            return
        }

        viewModel.nextPage()
        showCurrentPage()
    }

    private fun isPartialSyncEnabled(): Boolean {
        return theme.getBoolean("modules.partial_sync.enabled")
    }

    /**
     * Partial sync when it is on, otherwise the first update when the updater needs one (as
     * SplashActivity decides), otherwise the main screen.
     */
    private fun finishOnboarding() {
        val intent: Intent
        if (isPartialSyncEnabled()) {
            intent = Intent(this, PartialSyncActivity::class.java)
            intent.putExtra(PartialSyncActivity.EXTRA_FIRST_TIME, true)
            // The count is the one set in onCreate, e.g. 3 onboarding pages plus 1 for partial
            // sync gives 4.
            intent.putExtra(PartialSyncActivity.EXTRA_NUM_ONBOARDING_PAGES, pageControl.numberOfPages)
        } else {
            val registry = PreferencesBundleRegistry(this)
            // The registry must be loaded before isFirstUpdateRequired is asked.
            registry.load()
            // The first update runs only with the updater enabled and either a required first
            // update or a changed language.
            if (theme.getBoolean("modules.updater.enabled") && (registry.isFirstUpdateRequired() || Localiser.languageChanged)) {
                intent = Intent(this, FirstUpdateActivity::class.java)
            } else {
                intent = Intent(this, MainActivity::class.java)
            }
        }
        // NEW_TASK with CLEAR_TASK drops this activity and everything under it, so Back cannot
        // return to onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}

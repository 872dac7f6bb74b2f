/*
 * Hosts PartialSyncFragment without a toolbar; the companion's keys name intent extras, and
 * FIRST_TIME set to true makes back presses do nothing.
 */
package uk.co.lanbetro.core.modules.updater

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class PartialSyncActivity : BaseFragmentActivity() {
    companion object {
        const val EXTRA_FIRST_TIME = "FIRST_TIME"
        const val EXTRA_NUM_ONBOARDING_PAGES = "NUM_ONBOARDING_PAGES"
        const val EXTRA_PRESELECT_SECTION = "PRESELECT_SECTION"
    }
    /**
     * Each call returns a new fragment instance.
     */
    override fun createFragment(): Fragment {
        return PartialSyncFragment()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only when the activity is created.
        hideToolbar()
    }

    override fun onBackPressed() {
        // If it's the first time we've run this, disable the back button.
        if (intent.getBooleanExtra(EXTRA_FIRST_TIME, false))
            return
        super.onBackPressed()
    }
}

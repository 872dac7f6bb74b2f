package uk.co.lanbetro.core.modules.trails

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Activity used to show information about the trail (title, detail, etc).
 */
class TrailInfoActivity : BaseFragmentActivity() {

    /**
     * Each instance of this activity hosts a new TrailInfoFragment.
     */
    override fun createFragment(): Fragment {
        return TrailInfoFragment()
    }
}

package uk.co.lanbetro.core.modules.trails

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts TrailsListFragment, for the wt://trails link.
 */
class TrailsListActivity : BaseFragmentActivity() {

    /**
     * Returns a new fragment on each call; the base activity supplies its arguments.
     */
    override fun createFragment(): Fragment = TrailsListFragment()
}

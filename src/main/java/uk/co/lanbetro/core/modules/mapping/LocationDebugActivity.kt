/*
 * Hosts a LocationDebugFragment, which it supplies to the base class through createFragment.
 */
package uk.co.lanbetro.core.modules.mapping

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class LocationDebugActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return LocationDebugFragment()
    }

}

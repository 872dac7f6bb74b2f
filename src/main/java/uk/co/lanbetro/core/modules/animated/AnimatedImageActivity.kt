/*
 * Hosts AnimatedImageFragment in a BaseFragmentActivity and hides the toolbar each time the
 * activity resumes.
 */
package uk.co.lanbetro.core.modules.animated

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class AnimatedImageActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return AnimatedImageFragment()
    }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }
}

/*
 * Screen showing AdditionalContentFragment through BaseFragmentActivity, with the toolbar hidden
 * on every resume.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class AdditionalContentActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return AdditionalContentFragment()
    }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }

}

/*
 * Hosts BadgeGroupsResetFragment as this screen's single fragment.
 */
package uk.co.lanbetro.core.modules.badges

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class BadgeGroupsResetActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = BadgeGroupsResetFragment()

}

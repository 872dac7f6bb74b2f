/*
 * Supplies a new RewardsFragment as this activity's content through createFragment.
 */
package uk.co.lanbetro.core.modules.rewards

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class RewardsActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = RewardsFragment()

}

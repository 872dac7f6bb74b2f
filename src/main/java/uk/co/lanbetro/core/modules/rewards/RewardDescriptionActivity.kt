/*
 * Supplies a new RewardDescriptionFragment as this activity's content through createFragment.
 */
package uk.co.lanbetro.core.modules.rewards

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class RewardDescriptionActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = RewardDescriptionFragment()
}

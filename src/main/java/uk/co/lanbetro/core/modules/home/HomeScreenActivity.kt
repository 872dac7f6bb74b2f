/*
 * Hosts the home screen by giving BaseFragmentActivity a new HomeScreenFragment from
 * createFragment.
 */
package uk.co.lanbetro.core.modules.home

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class HomeScreenActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return HomeScreenFragment()
    }
}

/*
 * Overrides createFragment to return a new PlacesListFragment on each call.
 */
package uk.co.lanbetro.core.modules.places

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

class PlacesListActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = PlacesListFragment()
}

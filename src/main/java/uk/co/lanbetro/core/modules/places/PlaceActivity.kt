package uk.co.lanbetro.core.modules.places

import android.support.v4.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment

/**
 * Hosts RichContentFragment for a place; the intent extras (EXTRA_PAGE_ID, VIA_BEACON, ...) reach
 * the fragment as its arguments through the base activity.
 */
class PlaceActivity : BaseFragmentActivity() {
    /**
     * Returns a new fragment on each call; the base activity supplies its arguments.
     */
    override fun createFragment(): Fragment = RichContentFragment()
}

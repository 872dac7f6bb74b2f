/*
 * Shows a MagnusUpdaterFragment, passes on the skip-update-check flag, and hides the toolbar on
 * each resume.
 */
package uk.co.lanbetro.core.modules.updater

import android.os.Bundle
import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class MagnusUpdaterActivity : BaseFragmentActivity() {

    companion object {
        const val EXTRA_SKIP_UPDATE_CHECK = "SKIP_UPDATE_CHECK"
    }

    override fun createFragment(): Fragment {
        val f = MagnusUpdaterFragment()
        // Arguments are set only when the extra is true; otherwise the fragment gets none.
        if (intent != null && intent.getBooleanExtra(EXTRA_SKIP_UPDATE_CHECK, false)) {
            val b = Bundle()
            b.putBoolean(EXTRA_SKIP_UPDATE_CHECK, true)
            f.arguments = b
        }

        return f
    }

    override fun onResume() {
        super.onResume()

        hideToolbar()
    }
}

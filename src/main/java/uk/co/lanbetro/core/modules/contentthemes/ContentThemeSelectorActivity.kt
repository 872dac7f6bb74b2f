/*
 * Hosts the content theme picker and, while no theme id is stored, hides the up and home buttons
 * and ignores back, so a first-time user must pick a theme.
 */
package uk.co.lanbetro.core.modules.contentthemes

import android.os.Bundle
import android.support.v4.app.Fragment
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class ContentThemeSelectorActivity : BaseFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isContentThemeAlreadySelected) {
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(false)
                setDisplayShowHomeEnabled(false)
            }
        }
    }

    override fun createFragment(): Fragment {
        return ContentThemeSelectorFragment()
    }

    override fun onBackPressed() {
        if (isContentThemeAlreadySelected) {
            super.onBackPressed()
        }
    }

    /**
     * Re-read on every access, so back starts working as soon as a theme id is stored.
     */
    private val isContentThemeAlreadySelected: Boolean
        get() = LanbeTroBundleManager.getSelectedContentThemeId(this) != null

}

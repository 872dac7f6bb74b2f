/*
 * Supplies a new SurveyFragment each time BaseFragmentActivity calls createFragment.
 */
package uk.co.lanbetro.core.modules.survey

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class SurveyActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        return SurveyFragment()
    }
}

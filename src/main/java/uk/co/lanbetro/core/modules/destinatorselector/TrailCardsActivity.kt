/*
 * Hosts a TrailCardsFragment as this base activity's content fragment.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

class TrailCardsActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = TrailCardsFragment()
}

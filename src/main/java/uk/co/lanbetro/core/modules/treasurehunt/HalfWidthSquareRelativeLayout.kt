/*
 * A RelativeLayout measured as a square whose side is half the width it is offered, whatever
 * height its parent proposes.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import kotlin.jvm.JvmOverloads

class HalfWidthSquareRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Half the width's size under the width's mode, for both axes.
        val dimension = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.getMode(widthMeasureSpec))

        // Passing the same spec for both axes keeps them equal. For example, an exact width of 500
        // px gives an exact 250 by 250 px spec.
        super.onMeasure(dimension, dimension)
    }
}

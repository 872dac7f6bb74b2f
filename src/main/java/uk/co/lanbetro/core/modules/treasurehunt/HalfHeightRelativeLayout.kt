/*
 * A RelativeLayout that ignores the height its parent offers and takes a height from its own width
 * instead.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import kotlin.jvm.JvmOverloads

class HalfHeightRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * For example, an exact width of 600 px gives an exact height of 300 px, and an at-most width
     * of 601 px gives an at-most height of 300 px, because the division is on integers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is half the width's size, under the width's mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.getMode(widthMeasureSpec)))
    }
}

/*
 * A RelativeLayout that reuses its width spec as its height spec, which makes it square.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import kotlin.jvm.JvmOverloads

class SquareRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height proposal is dropped. For example, an exact width of 400 px also
        // gives an exact height of 400 px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}

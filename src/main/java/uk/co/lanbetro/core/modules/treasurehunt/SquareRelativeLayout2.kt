package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import kotlin.jvm.JvmOverloads

class SquareRelativeLayout2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Halving the packed spec also halves its mode bits, so the result is not half the size
        // under the same mode.
        val dimension = widthMeasureSpec / 2

        super.onMeasure(dimension, dimension)
    }
}

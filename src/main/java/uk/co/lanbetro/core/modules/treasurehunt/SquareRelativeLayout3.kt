package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import kotlin.jvm.JvmOverloads

class SquareRelativeLayout3 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Halving the packed spec divides the mode bits as well as the size, so the height is not
        // simply half the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec / 2)
    }
}

/*
 * Draws a horizontal line with a row of square page indicators on it. The current page's square is
 * filled with the stroke colour and the rest with the fill colour. The colour setters keep the
 * four paints in step. Setting currentPage redraws, while other properties take effect only at the
 * next draw or measure.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.thefinestartist.converters.UnitConverter

class PageControlView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var currentPage = 0
        set(value) {
            field = value
            invalidate()
        }
    var numberOfPages = 4
    var strokeColor = Color.parseColor("#78A4AD")
        set(value) {
            field = value
            linePaint.color = value
            rectStrokePaint.color = value
            rectSelectedFillPaint.color = value
        }
    var fillColor = Color.WHITE
        set(value) {
            field = value
            rectFillPaint.color = value
        }

    var indicatorSize : Float = UnitConverter.dpToPx(14).toFloat()
    var spacingSize : Float = UnitConverter.dpToPx(12).toFloat()
    var rectLineWidth : Float = UnitConverter.dpToPx(2).toFloat()
    var dividerLineWidth : Float = UnitConverter.dpToPx(2).toFloat()
    var cornerRadius : Float = UnitConverter.dpToPx(2).toFloat()

    private val linePaint : Paint
    private val rectStrokePaint : Paint
    private val rectFillPaint : Paint
    private val rectSelectedFillPaint : Paint

    /**
     * Stroke widths are copied into the paints here, so later changes to rectLineWidth or
     * dividerLineWidth move the geometry but not the drawn stroke width.
     */
    init {
        linePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = strokeColor
            strokeWidth = dividerLineWidth
        }
        rectStrokePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = strokeColor
            strokeWidth = rectLineWidth
        }
        rectFillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = fillColor
        }
        rectSelectedFillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = strokeColor
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return

        // Puts the line at the squares' vertical centre when both widths match, e.g. 14dp squares
        // and 2dp strokes give 7 + 1 = 8dp.
        val lineYPos = indicatorSize/2.0f + dividerLineWidth/2.0f
        canvas.drawLine(0.0f, lineYPos, width(), lineYPos, linePaint)

        for (i in 0 until numberOfPages) {

            // The half-stroke offset keeps the first outline inside x = 0; e.g. i = 1 with 14dp,
            // 12dp and 2dp gives 26 + 1 = 27dp.
            val xPos = i.toFloat() * (indicatorSize + spacingSize) + rectLineWidth/2.0f

            // A currentPage outside 0 until numberOfPages selects no square.
            val paint = if (i == currentPage) rectSelectedFillPaint else rectFillPaint

            // The fill is drawn before the outline so the stroke lies on top; rounded corners are
            // used only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(xPos, rectLineWidth/2.0f, xPos + indicatorSize, indicatorSize + rectLineWidth/2.0f, cornerRadius, cornerRadius, paint)
                canvas.drawRoundRect(xPos, rectLineWidth/2.0f, xPos + indicatorSize, indicatorSize + rectLineWidth/2.0f, cornerRadius, cornerRadius, rectStrokePaint)
            } else {
                canvas.drawRect(xPos, rectLineWidth/2.0f, xPos + indicatorSize, indicatorSize + rectLineWidth/2.0f, paint)
                canvas.drawRect(xPos, rectLineWidth/2.0f, xPos + indicatorSize, indicatorSize + rectLineWidth/2.0f, rectStrokePaint)
            }
        }
    }

    private fun width() : Float {
        // For example, 4 pages give 4×14 + 3×12 + 2 = 94dp, the last term covering half a stroke
        // on each side.
        return (indicatorSize * numberOfPages.toFloat() + spacingSize * (numberOfPages - 1).toFloat()) + rectLineWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the measure specs; the height is one square plus one stroke, e.g. 16dp.
        setMeasuredDimension(width().toInt(), (indicatorSize + rectLineWidth).toInt())
    }
}

/*
 * Draws a list of numbers as a polyline scaled to fill the view. setValues converts the input to
 * floats and requests a redraw. onDraw spreads the series across the width, with the minimum at
 * the bottom edge and the maximum at the top.
 */
package ru.zendafen.cfu.healthring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class EcgLineChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var values: List<Float> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ios_chart_line)
        strokeWidth = 3f
        style = Paint.Style.STROKE
    }

    fun setValues(newValues: List<Number>) {
        values = newValues.map { it.toFloat() }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A single point has no segment to draw, so fewer than two values leave the view blank.
        if (values.size < 2) return
        val min = values.minOrNull() ?: return
        val max = values.maxOrNull() ?: return
        // A flat series would divide by zero. A range of 1 puts every point at the bottom edge,
        // since value minus min is 0 and y equals height.
        val range = (max - min).takeIf { it > 0f } ?: 1f
        // Example: five values on a 400 px wide view give stepX 100, so the points sit at x = 0,
        // 100, 200, 300 and 400.
        val stepX = width.toFloat() / (values.size - 1).toFloat()
        var prevX = 0f
        var prevY = height - ((values[0] - min) / range * height)
        for (i in 1 until values.size) {
            val x = stepX * i
            val y = height - ((values[i] - min) / range * height)
            canvas.drawLine(prevX, prevY, x, y, paint)
            prevX = x
            prevY = y
        }
    }
}

/*
 * Plots number pairs as dots scaled to the view's bounds. setPairs stores float copies and
 * invalidates the view. onDraw puts the smallest x at the left edge and the smallest y at the
 * bottom.
 */
package ru.zendafen.cfu.healthring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.min

class EcgScatterChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var points: List<Pair<Float, Float>> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ios_chart_scatter)
    }

    fun setPairs(newPairs: List<Pair<Number, Number>>) {
        points = newPairs.map { it.first.toFloat() to it.second.toFloat() }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.isEmpty()) return
        val minX = points.minOf { it.first }
        val maxX = points.maxOf { it.first }
        val minY = points.minOf { it.second }
        val maxY = points.maxOf { it.second }
        // Each range is floored at 1, not only replaced when it is zero, so data spanning less
        // than one unit is not stretched. For example, x values 0 and 0.5 map to 0 and half the
        // width.
        val rangeX = max(1f, maxX - minX)
        val rangeY = max(1f, maxY - minY)
        for ((xRaw, yRaw) in points) {
            val x = ((xRaw - minX) / rangeX) * width
            val y = height - ((yRaw - minY) / rangeY) * height
            // Centres are clamped into the view so no dot centre leaves the canvas. Dots with a 4
            // px radius can still be clipped at the edges.
            canvas.drawCircle(min(width.toFloat(), max(0f, x)), min(height.toFloat(), max(0f, y)), 4f, paint)
        }
    }
}

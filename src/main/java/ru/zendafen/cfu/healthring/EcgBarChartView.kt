/*
 * Draws one bar per value, all scaled against the largest value. setValues converts any numbers to
 * floats and calls invalidate to trigger a redraw.
 */
package ru.zendafen.cfu.healthring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** Простой бар-чарт. */
class EcgBarChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var values: List<Float> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ios_chart_bar)
    }

    fun setValues(newValues: List<Number>) {
        this.values = newValues.map { it.toFloat() }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.isEmpty()) return
        // The scale never drops below 1: [0.5, 0.2] draws half and a fifth of the height, while
        // [4, 2] draws full and half height.
        val max = maxOf(1f, values.maxOrNull() ?: 1f)
        val w = width.toFloat() / values.size
        values.forEachIndexed { i, v ->
            val h = (v / max) * height
            // The 2 px cut from each bar's right edge leaves a gap between bars.
            canvas.drawRect(i * w, height - h, (i + 1) * w - 2f, height.toFloat(), paint)
        }
    }
}

/*
 * Shows a scrolling trace of the most recent samples over a grid of four bands. addSamples appends
 * values to a bounded deque, dropping the oldest so that at most 600 remain, and then invalidates.
 * onDraw rescales the retained window on every frame, so the vertical scale follows the current
 * min and max. clear empties the buffer.
 */
package ru.zendafen.cfu.healthring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.collections.ArrayDeque

class EcgWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val points = ArrayDeque<Float>()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ios_chart_ecg)
        strokeWidth = 3f
        style = Paint.Style.STROKE
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ios_chart_grid)
        strokeWidth = 1f
    }

    fun addSamples(samples: List<Int>) {
        for (value in samples) {
            points.addLast(value.toFloat())
            // Trimming inside the loop keeps the deque at 600 even when one batch is larger. A
            // 700-sample batch leaves only its last 600.
            while (points.size > MAX_POINTS) points.removeFirst()
        }
        invalidate()
    }

    fun clear() {
        points.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The grid is drawn first so the trace lies on top of it, and the grid still appears when
        // there are too few points for a trace.
        drawGrid(canvas)
        if (points.size < 2) return
        // The deque is copied to a list for indexed access in the loop below.
        val list = points.toList()
        val min = list.minOrNull() ?: return
        val max = list.maxOrNull() ?: return
        val range = (max - min).takeIf { it > 0f } ?: 1f
        // The size check above already makes the divisor at least 1. Example: 600 points across
        // 599 px give a stepX of 1.
        val stepX = width.toFloat() / (list.size - 1).coerceAtLeast(1)
        var prevX = 0f
        var prevY = height - ((list[0] - min) / range * height)
        for (i in 1 until list.size) {
            val x = stepX * i
            val y = height - ((list[i] - min) / range * height)
            canvas.drawLine(prevX, prevY, x, y, linePaint)
            prevX = x
            prevY = y
        }
    }

    private fun drawGrid(canvas: Canvas) {
        for (i in 1 until 4) {
            // i runs from 1 to 3, drawing lines at one quarter, one half and three quarters of the
            // height. No line is drawn on the edges.
            val y = height * i / 4f
            canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
        }
    }

    companion object {
        private const val MAX_POINTS = 600
    }
}

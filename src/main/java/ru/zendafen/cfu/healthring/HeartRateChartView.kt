package ru.zendafen.cfu.healthring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import ru.zendafen.healthring.device.HeartRateSample

/** Пульс во времени: x по времени сэмпла, y по BPM. */
class HeartRateChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var samples: List<HeartRateSample> = emptyList()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ios_chart_line)
        strokeWidth = 3f
        style = Paint.Style.STROKE
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ios_chart_grid)
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    /**
     * Sorted by time here, so the line never runs backwards whatever order the caller passes.
     */
    fun setSamples(samples: List<HeartRateSample>) {
        this.samples = samples.sortedBy { it.timeMs }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (samples.size < 2) return
        val w = width.toFloat()
        val h = height.toFloat()
        for (i in 0..GRID_LINES) {
            val y = h * i / GRID_LINES
            canvas.drawLine(0f, y, w, y, gridPaint)
        }
        // With all values equal the scale is widened by 1 BPM each way, so the flat line sits
        // in the middle instead of on the bottom edge.
        var minBpm = samples.minOf { it.bpm }.toFloat()
        var maxBpm = samples.maxOf { it.bpm }.toFloat()
        if (maxBpm <= minBpm) {
            minBpm -= 1f
            maxBpm += 1f
        }
        val bpmRange = maxBpm - minBpm
        val startMs = samples.first().timeMs
        // Samples sharing one timestamp give a zero span; 1 ms avoids dividing by zero.
        val spanMs = (samples.last().timeMs - startMs).coerceAtLeast(1L).toFloat()
        // The line is inset by its stroke width, so the extremes are not clipped at the edges.
        val inset = linePaint.strokeWidth
        val plotH = h - 2 * inset
        var prevX = 0f
        var prevY = 0f
        samples.forEachIndexed { i, sample ->
            val x = (sample.timeMs - startMs) / spanMs * w
            val y = h - inset - ((sample.bpm - minBpm) / bpmRange * plotH)
            if (i > 0) canvas.drawLine(prevX, prevY, x, y, linePaint)
            prevX = x
            prevY = y
        }
    }

    companion object {
        /** Number of horizontal bands; GRID_LINES + 1 lines are drawn, edges included. */
        private const val GRID_LINES = 4
    }
}

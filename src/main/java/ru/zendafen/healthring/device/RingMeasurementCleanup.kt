/*
 * Before a new measurement mode starts, this clears the SDK queue and sends three shutdown
 * commands to the ring. Cleanup finishes when both counted responses arrive or a 2.5-second
 * timeout fires, whichever comes first. A per-call CleanupState holds the pending count and a
 * finished flag so that completion runs once. Completion cancels the timeout, waits 700 ms,
 * rebinds the real-time dispatcher and then calls onDone on the main looper.
 */
package ru.zendafen.healthring.device

import android.os.Handler
import android.os.Looper
import com.yucheng.ycbtsdk.YCBTClient
import ru.zendafen.healthring.logging.RingDataLogger

/**
 * Унифицированная «зачистка» перед любым новым режимом (ECG, BP, single HR и т.д.):
 * сбрасывает очередь SDK и выключает ECG, измерение и поток спорт-данных.
 */
object RingMeasurementCleanup {

    /**
     * Upper bound on waiting for the two counted responses; if either one never arrives, the
     * timeout still completes the cleanup.
     */
    private const val CLEANUP_TIMEOUT_MS = 2500L
    /** Пауза перед повторной привязкой к SDK после завершения зачистки. */
    private const val REBIND_DELAY_MS = 700L
    /**
     * A single main-looper handler, shared by all cleanups, runs both the timeout and the delayed
     * rebind, so onDone is always invoked on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun releaseExclusiveModes(
        device: HealthRingDevice,
        reason: String,
        onDone: (() -> Unit)? = null,
    ) {
        RingDataLogger.appendEvent("MEASUREMENT_CLEANUP_START", mapOf("reason" to reason))
        YCBTClient.resetQueue()

        val state = CleanupState(reason = reason, onDone = onDone)

        // ECG: отклик только логируется и не учитывается в счётчике шагов.
        device.appEcgTestEnd { resp ->
            RingDataLogger.appendEvent(
                "MEASUREMENT_CLEANUP_STEP",
                mapOf("reason" to reason, "step" to "ecg_end", "code" to resp.code),
            )
        }

        device.appStartMeasurement(0, 0) { resp ->
            releaseExclusiveModesStep(reason, state, "measurement_off", resp.code)
        }

        device.appRealSportFromDevice(0) { resp ->
            releaseExclusiveModesStep(reason, state, "sport_stream_off", resp.code)
        }

        // The timeout is scheduled after the commands are sent, and complete() removes it, so two
        // responses that arrive earlier cancel it.
        handler.postDelayed(state.timeoutRunnable, CLEANUP_TIMEOUT_MS)
    }

    private fun releaseExclusiveModesStep(
        reason: String,
        state: CleanupState,
        step: String,
        code: Int,
    ) {
        RingDataLogger.appendEvent(
            "MEASUREMENT_CLEANUP_STEP",
            mapOf("reason" to reason, "step" to step, "code" to code),
        )
        // Example: the first response lowers pending from 2 to 1, and the second lowers it to 0
        // and completes the cleanup; a later timeout call is ignored through finished.
        state.pending--
        if (state.pending <= 0) state.complete("steps_done")
    }

    private class CleanupState(
        private val reason: String,
        private val onDone: (() -> Unit)?,
    ) {
        /**
         * Matches the two callbacks that call releaseExclusiveModesStep; the ECG response is not
         * counted.
         */
        var pending = 2
        var finished = false
        val timeoutRunnable = Runnable { complete("timeout") }

        fun complete(source: String) {
            // Both the timeout and the last step can reach this point, so this check makes the
            // rebind and onDone run only once.
            if (finished) return
            finished = true
            handler.removeCallbacks(timeoutRunnable)
            RingDataLogger.appendEvent(
                "MEASUREMENT_CLEANUP_COMPLETE",
                mapOf("reason" to reason, "source" to source),
            )
            // Повторная привязка к SDK с задержкой, затем уведомление вызывающего.
            handler.postDelayed({
                RealDataDispatcher.rebindToSdk()
                RingDataLogger.appendEvent(
                    "MEASUREMENT_CLEANUP_DONE",
                    mapOf("reason" to reason),
                )
                onDone?.invoke()
            }, REBIND_DELAY_MS)
        }
    }
}

/*
 * Runs one ECG/HRV test on the ring and reports its progress to a listener. start() checks the
 * connection, clears the previous session's state, asks the device to start the test and begins a
 * periodic tick. Device callbacks are posted to the handler and routed by data type into the RR
 * list, HRV value and contact status. The stage moves WaitingContact → Calibration → Measuring →
 * Finished, pushed forward by RR counts, contact status or elapsed time, while lost contact or a
 * silent signal ends the session through stop(). Each change is sent out as a snapshot, and
 * finishSession() or stop() writes the RR files, a summary and a zip through the logger.
 */
package ru.zendafen.healthring.ecg

import android.os.Handler
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.connection.HealthRingConnection
import ru.zendafen.healthring.device.HealthRingDevice
import ru.zendafen.healthring.device.SdkDataTypes
import ru.zendafen.healthring.internal.RingBackgroundHandler
import ru.zendafen.healthring.logging.EcgSessionLogger

/**
 * Полный жизненный цикл основного ECG/HRV теста HealthRing.
 *
 * Контроллер не рисует UI. Он управляет SDK, логгером и состоянием теста,
 * а состояние отдаёт наружу через [Listener].
 */
class EcgHrvSessionController(
    private val logger: EcgSessionLogger,
    private val listener: Listener,
    private val connection: HealthRingConnection = HealthRingManager.connection,
    private val device: HealthRingDevice = HealthRingManager.device,
    private val measurementMs: Long = DEFAULT_MEASUREMENT_MS,
    private val handler: Handler = RingBackgroundHandler.handler,
) {
    /**
     * onEcgSamples gets each decoded ECG batch and onRrIntervals a copy of every RR value so far.
     * At most one of onFinished and onStopped is called per session, because both paths set
     * stopped first.
     */
    interface Listener {
        fun onSnapshot(snapshot: EcgSessionSnapshot)
        fun onEcgSamples(samples: List<Int>)
        fun onRrIntervals(rr: List<Int>)
        fun onFinished(rr: List<Int>, logger: EcgSessionLogger)
        fun onStopped(reason: String, rr: List<Int>, logger: EcgSessionLogger)
    }

    private var stage: EcgStage = EcgStage.Idle
    private var startedAt = 0L
    private var measurementStartedAt = 0L
    private var calibrationStartedAt = 0L
    /**
     * Time of the last accepted ECG batch or in-range RR value. It is reset at start and again
     * when measuring begins, so the signal timeout counts only from the start of measuring.
     */
    private var lastEcgOrRrAt = 0L
    private var ecgBatchCount = 0
    private var lastHeart: Int? = null
    private var lastHrv: Int? = null
    private var lastStatus: Map<String, Any?>? = null
    private var lastDataType: Int? = null
    /**
     * Guards stop() against running twice, drops device data that arrives late and ends the tick
     * loop.
     */
    private var stopped = false
    private var lastSnapshot: EcgSessionSnapshot? = null

    /**
     * Holds only RR values inside RR_RANGE. Listeners and callers always get copies made with
     * toList().
     */
    private val rrIntervals = mutableListOf<Int>()

    /** Сообщает, что сессия запущена и ещё не завершена. */
    fun isActive(): Boolean = !stopped && stage != EcgStage.Idle && stage != EcgStage.Finished

    fun currentStage(): EcgStage = stage
    fun currentSnapshot(): EcgSessionSnapshot? = lastSnapshot
    fun rr(): List<Int> = rrIntervals.toList()

    /**
     * Sends the stored snapshot again without recomputing its times. Does nothing before the first
     * snapshot exists.
     */
    fun replaySnapshot() {
        lastSnapshot?.let { listener.onSnapshot(it) }
    }

    /**
     * Запускает ECG тест:
     * AppEcgStart -> ответ на старт -> статус контакта -> 15 c калибровка ->
     * измерение -> завершение и запись RR.
     */
    fun start() {
        // Set before the readiness check so that the error snapshot's elapsed time starts from
        // this call.
        startedAt = System.currentTimeMillis()
        if (!connection.isReady()) {
            stage = EcgStage.Error
            logger.failure("not_connected", mapOf("connectState" to connection.getStatus().stateCode))
            emitSnapshot("Нет подключения ReadWriteOK")
            return
        }

        stopped = false
        // A repeated start on this controller keeps nothing of the previous session.
        rrIntervals.clear()
        ecgBatchCount = 0
        lastHeart = null
        lastHrv = null
        lastStatus = null
        lastDataType = null
        lastEcgOrRrAt = startedAt
        stage = EcgStage.WaitingContact
        logger.event("start_clicked")
        logger.event("ecg_start_sent")
        emitSnapshot("Приложите вторую руку к электроду кольца")

        // The first callback handles the reply to the start request, and the second streams data
        // packets. Both post their work to the handler, so their state changes run in sequence
        // with the tick.
        device.appEcgTestStart(
            { response ->
                handler.post {
                    logger.event(
                        "ecg_start_response",
                        mapOf("code" to response.code, "ratio" to response.ratio, "data" to sanitizeMap(response.data)),
                    )
                    // A non-zero code sets Error and stops the session, which ends the tick.
                    if (response.code != 0) {
                        stage = EcgStage.Error
                        logger.failure("ecg_start_failed", mapOf("code" to response.code, "ratio" to response.ratio))
                        emitSnapshot("Кольцо не запустило ECG тест: code=${response.code}")
                        stop("ecg_start_failed")
                    }
                }
            },
            { dataType, data ->
                val safeData = data?.mapValues { sanitizeValue(it.value) } ?: emptyMap()
                // The sanitized copy is only logged. The handlers below still get the raw map.
                handler.post {
                    // Packets that arrive after stop or finish are ignored.
                    if (stopped) return@post
                    lastDataType = dataType
                    logger.status(mapOf("dataType" to dataType, "data" to safeData))

                    when (dataType) {
                        SdkDataTypes.realUploadEcg -> handleEcg(data)
                        SdkDataTypes.realUploadEcgRr -> handleRr(data)
                        SdkDataTypes.realUploadEcgHrv -> handleHrv(data)
                        SdkDataTypes.appEcgPpgStatus -> handleContactStatus(data)
                    }
                    // Runs after every packet, including unknown data types, so lastDataType is
                    // always current.
                    emitSnapshot()
                }
            }
        )

        // Removing the runnable first keeps a repeated start() from running two tick loops at
        // once.
        handler.removeCallbacks(tickRunnable)
        handler.post(tickRunnable)
    }

    /** Останавливает сессию; если она не завершилась сама, записывает итоговые файлы. */
    fun stop(reason: String = "manual_stop") {
        if (stopped) return
        stopped = true
        handler.removeCallbacks(tickRunnable)
        logger.event("stop_requested", mapOf("reason" to reason, "stage" to stage.name))
        device.releaseExclusiveModes("ecg_stop_$reason")
        // finishSession() has already written the files. In that case this call only logs the stop
        // and releases the device modes.
        if (stage == EcgStage.Finished || reason == "finished") return

        // Counted from start(), so it includes the time spent waiting for contact and calibrating.
        val durationMs = System.currentTimeMillis() - startedAt
        logger.writeRrIntervals(rrIntervals, durationMs)
        logger.writePostmanRrRequest(rrIntervals)
        logger.writeSessionSummary(rrIntervals, durationMs, "stopped", reason)
        // This replaces an earlier ContactLost stage, so the final snapshot shows Error. The
        // ContactLost message was emitted just before this call.
        stage = EcgStage.Error
        logger.failure(reason, mapOf("rrCount" to rrIntervals.size, "stage" to stage.name))
        logger.zipAsync()
        emitSnapshot("Измерение остановлено: $reason")
        listener.onStopped(reason, rrIntervals.toList(), logger)
    }

    /**
     * Runs every TICK_MS on the handler and reschedules itself until stopped is set.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (stopped) return
            updateTimedTransitions()
            emitSnapshot()
            handler.postDelayed(this, TICK_MS)
        }
    }

    private fun handleEcg(data: Map<String, Any?>?) {
        // Numbers and numeric strings are kept, and anything else is dropped. For example, [12,
        // "7", "x"] becomes [12, 7]. An empty result changes nothing.
        val raw = (data?.get("data") as? List<*>) ?: return
        val values = raw.mapNotNull {
            when (it) {
                is Number -> it.toInt()
                is String -> it.toIntOrNull()
                else -> null
            }
        }
        if (values.isEmpty()) return
        lastEcgOrRrAt = System.currentTimeMillis()
        ecgBatchCount++
        logger.ecgBatch(values, SdkDataTypes.realUploadEcg)
        listener.onEcgSamples(values)

        // Переход в калибровку, если RR-интервалов уже набралось достаточно.
        if (stage == EcgStage.WaitingContact && rrIntervals.size >= MIN_RR_TO_ASSUME_CONTACT) {
            startCalibration("rr_detected")
        }
    }

    private fun handleRr(data: Map<String, Any?>?) {
        // A single value per packet. Fractions are cut off, so "812.6" becomes 812.
        val raw = data?.get("data") ?: return
        val rr = when (raw) {
            is Number -> raw.toFloat().toInt()
            is String -> raw.toFloatOrNull()?.toInt()
            else -> null
        } ?: return
        // A value such as 250 is logged but not stored, and it does not reset the signal timeout.
        if (rr !in RR_RANGE) {
            logger.event("rr_out_of_range", mapOf("raw" to raw.toString(), "value" to rr))
            return
        }
        lastEcgOrRrAt = System.currentTimeMillis()
        rrIntervals.add(rr)
        logger.requestPostmanRrRequestWrite(rrIntervals)
        logger.event("rr_received", mapOf("rr" to rr, "count" to rrIntervals.size, "stage" to stage.name))
        listener.onRrIntervals(rrIntervals.toList())

        // The 3rd valid RR moves WaitingContact to Calibration. The 10th moves Calibration to
        // Measuring, even if fewer than 15 s of calibration have passed.
        if (stage == EcgStage.WaitingContact && rrIntervals.size >= MIN_RR_TO_ASSUME_CONTACT) {
            startCalibration("rr_detected")
        }
        if (stage == EcgStage.Calibration && rrIntervals.size >= MIN_RR_FOR_MEASURE_AFTER_CALIBRATION) {
            startMeasurement("enough_rr")
        }
    }

    private fun handleHrv(data: Map<String, Any?>?) {
        // A value that is missing or not numeric sets lastHrv to null.
        val v = numericInt(data?.get("data"))
        lastHrv = v
    }

    private fun handleContactStatus(data: Map<String, Any?>?) {
        val ecg = numericInt(data?.get("EcgStatus"))
        val ppg = numericInt(data?.get("PPGStatus"))
        val status = mapOf("EcgStatus" to ecg, "PPGStatus" to ppg)
        lastStatus = status
        logger.event("contact_status", status)

        // Good contact needs PPGStatus to be exactly 0, while a missing EcgStatus is allowed. If
        // PPGStatus is missing, neither branch applies. A non-zero PPGStatus matters only during
        // Calibration or Measuring.
        val contactLooksGood = ppg == 0 && (ecg == null || ecg == 0)
        val contactLost = ppg != null && ppg != 0

        if (contactLooksGood && stage == EcgStage.WaitingContact) {
            startCalibration("status_ok")
        } else if (contactLost && (stage == EcgStage.Calibration || stage == EcgStage.Measuring)) {
            stage = EcgStage.ContactLost
            logger.failure("contact_lost", status)
            emitSnapshot("Контакт потерян, начните заново")
            stop("contact_lost")
        }
    }

    private fun updateTimedTransitions() {
        val now = System.currentTimeMillis()
        // After 30 s this only replaces the message on each tick. The session keeps waiting for
        // contact and has no deadline.
        if (stage == EcgStage.WaitingContact && now - startedAt > CONTACT_WAIT_TIMEOUT_MS) {
            emitSnapshot("Жду контакт второй руки. Если график шумит — поправьте палец на электроде.")
        }
        // Checked before the Measuring checks, so a switch made on this tick sets a fresh
        // measurementStartedAt and cannot finish or time out on the same tick.
        if (stage == EcgStage.Calibration && now - calibrationStartedAt >= CALIBRATION_MS) {
            startMeasurement("calibration_time")
        }
        if (stage == EcgStage.Measuring && now - measurementStartedAt >= measurementMs) {
            finishSession()
            // Skips the signal check once the session has finished.
            return
        }
        // Applies only while measuring. 6 s with no ECG batch and no valid RR ends the session.
        if (stage == EcgStage.Measuring && now - lastEcgOrRrAt >= SIGNAL_TIMEOUT_MS) {
            stage = EcgStage.ContactLost
            logger.failure("no_ecg_or_rr_signal", mapOf("msWithoutSignal" to now - lastEcgOrRrAt, "rrCount" to rrIntervals.size))
            emitSnapshot("Нет ECG/RR сигнала. Похоже, контакт потерян — начните заново.")
            stop("no_ecg_or_rr_signal")
        }
    }

    private fun startCalibration(reason: String) {
        // The stage guard makes this move one-way and ignores repeated triggers from RR counts or
        // status packets.
        if (stage != EcgStage.WaitingContact) return
        stage = EcgStage.Calibration
        calibrationStartedAt = System.currentTimeMillis()
        logger.event("calibration_started", mapOf("reason" to reason))
        emitSnapshot("Контакт есть. Калибровка сигнала…")
    }

    private fun startMeasurement(reason: String) {
        if (stage != EcgStage.Calibration) return
        stage = EcgStage.Measuring
        measurementStartedAt = System.currentTimeMillis()
        // Resetting here keeps a gap in the signal during calibration from tripping the timeout at
        // once.
        lastEcgOrRrAt = measurementStartedAt
        logger.event("measurement_started", mapOf("reason" to reason, "rrCount" to rrIntervals.size))
        emitSnapshot("Идёт измерение. Не убирайте вторую руку.")
    }

    private fun finishSession() {
        // Setting stopped directly makes any later stop() return at once, so onStopped never
        // follows onFinished.
        stage = EcgStage.Finished
        stopped = true
        handler.removeCallbacks(tickRunnable)
        val durationMs = System.currentTimeMillis() - startedAt
        logger.writeRrIntervals(rrIntervals, durationMs)
        logger.writePostmanRrRequest(rrIntervals)
        logger.writeSessionSummary(rrIntervals, durationMs, "finished")
        logger.event("measurement_finished", mapOf("rrCount" to rrIntervals.size, "durationMs" to durationMs))
        logger.zipAsync()
        device.releaseExclusiveModes("ecg_finished")
        emitSnapshot("Измерение завершено. Можно отправлять RR на сервер.")
        listener.onFinished(rrIntervals.toList(), logger)
    }

    private fun emitSnapshot(message: String = stage.name) {
        val now = System.currentTimeMillis()
        // While measuring, elapsed counts from the start of measuring, and otherwise from start().
        // With the default 300000 ms and 120000 ms elapsed, remain is 180000. It is clamped at 0
        // and is 0 outside Measuring.
        val elapsed = if (stage == EcgStage.Measuring) now - measurementStartedAt else if (startedAt > 0) now - startedAt else 0L
        val remain = if (stage == EcgStage.Measuring) (measurementMs - elapsed).coerceAtLeast(0L) else 0L
        val snapshot = EcgSessionSnapshot(
            stage = stage,
            message = message,
            rrCount = rrIntervals.size,
            ecgBatchCount = ecgBatchCount,
            elapsedMs = elapsed,
            remainingMs = remain,
            lastHeart = lastHeart,
            lastHrv = lastHrv,
            lastDataType = lastDataType,
            lastStatus = lastStatus,
        )
        lastSnapshot = snapshot
        listener.onSnapshot(snapshot)
    }

    private fun numericInt(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull()
        else -> null
    }

    private fun sanitizeMap(map: Map<*, *>?): Map<String, Any?>? {
        return map?.entries?.associate { it.key.toString() to sanitizeValue(it.value) }
    }

    /**
     * Keeps log entries small. Byte arrays are cut to 32 bytes and shown as unsigned numbers (byte
     * -1 becomes 255), lists are cut to 20 items, and nested maps get string keys.
     */
    private fun sanitizeValue(v: Any?): Any? = when (v) {
        is ByteArray -> v.take(32).joinToString(prefix = "[", postfix = "]") { (it.toInt() and 0xFF).toString() }
        is List<*> -> v.take(20).map(::sanitizeValue)
        is Map<*, *> -> sanitizeMap(v)
        else -> v
    }

    companion object {
        /**
         * Five minutes. The constructor can override it through measurementMs.
         */
        const val DEFAULT_MEASUREMENT_MS = 5 * 60_000L
        private const val CALIBRATION_MS = 15_000L
        private const val TICK_MS = 500L
        private const val SIGNAL_TIMEOUT_MS = 6_000L
        private const val CONTACT_WAIT_TIMEOUT_MS = 30_000L
        private const val MIN_RR_TO_ASSUME_CONTACT = 3
        private const val MIN_RR_FOR_MEASURE_AFTER_CALIBRATION = 10
        /**
         * An inclusive range. Both 300 and 2000 are accepted.
         */
        private val RR_RANGE = 300..2000
    }
}

/*
 * Keeps heart-rate readings flowing from the ring to a Listener. It prefers the ring's sport
 * upload stream and falls back to timed measurement cycles while that stream is silent. start
 * subscribes to the real-data and device-to-app dispatchers, waits for a ready connection, turns
 * the sport stream on and, after a short probe, either watches the stream or schedules a
 * measurement. A measurement cycle starts a measurement on the ring and collects real-data
 * samples. It ends on a result event, a timeout or a one-shot getAllRealData read, and then either
 * schedules the next cycle or returns to stream watching. Device callbacks hop onto the handler
 * before touching cycle state, and a generation counter drops results from an earlier cycle or a
 * stopped session.
 */
package ru.zendafen.healthring.device

import android.os.Handler
import ru.zendafen.healthring.connection.HealthRingConnection
import ru.zendafen.healthring.internal.RingBackgroundHandler
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.model.RingDataResponse
import ru.zendafen.healthring.prefs.HeartRingPreferences

/**
 * Опрос пульса кольца: основной источник — спорт-поток Real_UploadHeart,
 * пока он активен — только слушаем калбеки.
 * Разовое getAllRealData — только fallback, если поток не пришёл.
 */
class HeartRateMonitorController(
    private val device: HealthRingDevice,
    private val connection: HealthRingConnection,
    private val preferences: HeartRingPreferences,
    private val listener: Listener,
    private val handler: Handler = RingBackgroundHandler.handler,
    private val responseTimeoutMs: Long = DEFAULT_RESPONSE_TIMEOUT_MS
) {

    /**
     * Callbacks to the owner. onSnapshot fires on every phase change. onSample fires for each
     * reading. onCycleComplete gets the last sample of a cycle, or null when none arrived, and
     * also gets the latest stream sample on each stream-watch tick.
     */
    interface Listener {
        fun onSnapshot(snapshot: HeartMonitorSnapshot)
        fun onSample(sample: HeartRateSample)
        fun onCycleComplete(summary: HeartRateSample?)
    }

    /**
     * True from start until stop. Every posted task checks it first, so work queued before stop
     * does nothing.
     */
    private var monitoring = false
    /**
     * True only between startOneMeasurement and finishCycle. It decides whether incoming real data
     * counts as cycle samples or as stream samples.
     */
    private var inFlight = false
    /**
     * Wall-clock time of the next scheduled poll or watch tick, reported in snapshots only.
     */
    private var nextRequestAtMs: Long? = null
    private var timeoutRunnable: Runnable? = null
    private var fallbackTimeoutRunnable: Runnable? = null
    private var measureRunnable: Runnable? = null
    private var streamWatchRunnable: Runnable? = null
    private var realDataSubscription: RealDataSubscription? = null
    private var deviceToAppSubscription: DeviceToAppSubscription? = null
    /**
     * Incremented at each cycle start and at stop. Callbacks capture it and compare it later, so a
     * late reply from a finished cycle is ignored.
     */
    private var generation: Int = 0

    /**
     * Per-cycle accumulators, reset when a cycle starts and when it finishes.
     */
    private var cycleSampleCount: Int = 0
    private var cycleLastSample: HeartRateSample? = null
    private var cycleStartedAt: Long = 0L
    private var deviceAutoEnabled: Boolean = false
    /**
     * Set from the stream-enable reply (code 0). It and lastSportHeartAtMs together decide stream
     * health; 0 in lastSportHeartAtMs means no stream sample since the last reset.
     */
    private var sportStreamEnabled: Boolean = false
    private var lastSportHeartAtMs: Long = 0L
    private var lastSportSample: HeartRateSample? = null
    private var connectionWaitRunnable: Runnable? = null

    /**
     * May run on the dispatcher's thread. It reads inFlight and generation before posting, so each
     * sample is attributed to the cycle that was open when it arrived.
     */
    private val realDataListener: (Int, Map<String, Any?>?) -> Unit = listener@{ dataType, dataMap ->
        if (!monitoring) return@listener
        val gen = generation
        val inCycle = inFlight
        val samples = HeartRateParser.extractSamplesFromRealEvent(
            dataType = dataType,
            map = dataMap,
            defaultSource = realSourceLabel(dataType)
        )
        if (samples.isEmpty()) return@listener
        // Outside a cycle, only the data types accepted by isSportHeartDataType are forwarded.
        // Inside a cycle, any type that yields samples counts.
        if (!inCycle && !isSportHeartDataType(dataType)) return@listener
        handler.post {
            if (!monitoring) return@post
            // Generation is checked only for cycle samples; stream samples carry no cycle and are
            // still delivered.
            if (inCycle && gen != generation) return@post
            samples.forEach { sample ->
                if (inCycle) {
                    deliverCycleSample(sample, gen)
                } else if (dataType == SdkDataTypes.realUploadHeart) {
                    deliverSportStreamSample(sample)
                } else {
                    listener.onSample(sample)
                }
            }
        }
    }

    /** Результат измерения от кольца: завершает цикл при успехе, ошибке или отмене. */
    private val deviceToAppListener: (Int, Map<String, Any?>?) -> Unit = listener@{ _, dataMap ->
        if (!monitoring || !inFlight) return@listener
        val event = MeasurementResultEvent.parse(dataMap) ?: return@listener
        if (!event.isHeartRate) return@listener
        val gen = generation
        handler.post {
            if (!monitoring || gen != generation) return@post
            RingDataLogger.appendEvent(
                event = "HEART_CYCLE_MEASUREMENT_RESULT",
                fields = mapOf(
                    "measureType" to event.measureType,
                    "status" to event.status,
                    "elapsedMs" to (System.currentTimeMillis() - cycleStartedAt),
                    "sampleCount" to cycleSampleCount
                )
            )
            when {
                event.isSuccess -> {
                    // A success that produced no samples still triggers a one-shot read, so the
                    // cycle does not close empty-handed without trying.
                    if (cycleSampleCount == 0) {
                        fallbackReadOnce(gen, "measurement_result_success")
                    } else {
                        finishCycle("measurement_result_success")
                    }
                }
                // Other statuses are ignored, and the cycle timeout stays armed to close the
                // cycle.
                event.isFailed || event.isCancelled ->
                    finishCycle("measurement_${event.status}")
            }
        }
    }

    /**
     * [enableDeviceAutoMonitor] — включить на кольце автоизмерение пульса с интервалом 1 мин.
     */
    fun start(enableDeviceAutoMonitor: Boolean = false) {
        // Stored even on a repeated start, so the new auto-monitor choice applies the next time
        // beginActivePolling runs.
        deviceAutoEnabled = enableDeviceAutoMonitor
        // A second start while monitoring acts as a resume instead of resetting state.
        if (monitoring) {
            resumeAfterReconnect()
            return
        }
        monitoring = true
        inFlight = false
        sportStreamEnabled = false
        lastSportHeartAtMs = 0L
        lastSportSample = null
        // Subscriptions are registered before any device request, so a stream sample arriving
        // right after the enable request is not lost.
        setupSubscriptions()
        RingDataLogger.appendEvent(
            event = "HEART_MONITOR_START",
            fields = mapOf(
                "deviceAuto" to enableDeviceAutoMonitor,
                "ready" to connection.isReady()
            )
        )
        if (connection.isReady()) {
            // Exclusive modes are released first. Polling begins on the handler only after the
            // release callback fires.
            device.releaseExclusiveModes("heart_monitor_start") {
                handler.post { beginActivePolling() }
            }
        } else {
            emitSnapshot(HeartMonitorPhase.Disconnected, "Ожидание подключения кольца")
            scheduleConnectionWait()
        }
    }

    /** После реконнекта — снова получаем пульс (стрим + редкий poll). */
    fun resumeAfterReconnect() {
        // Does nothing unless start has run.
        if (!monitoring) return
        handler.post {
            if (!monitoring) return@post
            if (!connection.isReady()) {
                // Arms the connection wait only when no cycle or poll is pending, because those
                // paths arm it themselves on disconnect.
                if (!inFlight && measureRunnable == null) {
                    scheduleConnectionWait()
                }
                return@post
            }
            // A cycle, poll or stream watch already pending means a polling chain is alive, so a
            // second chain is not started.
            if (inFlight || measureRunnable != null || streamWatchRunnable != null) return@post
            RingDataLogger.appendEvent("HEART_MONITOR_RESUME", emptyMap())
            device.releaseExclusiveModes("heart_monitor_resume") {
                handler.post { beginActivePolling() }
            }
        }
    }

    /**
     * Entry point after connection and release. It enables auto-monitoring if requested, turns the
     * stream on, and probes it before choosing stream mode or polling.
     */
    private fun beginActivePolling() {
        if (!monitoring) return
        cancelConnectionWait()
        if (!connection.isReady()) {
            scheduleConnectionWait()
            return
        }
        enableDeviceAutoMonitorIfNeeded()
        emitSnapshot(HeartMonitorPhase.Waiting, null)
        // The ack alone is not enough. After SPORT_STREAM_PROBE_MS the stream counts only if a
        // realUploadHeart sample actually arrived and is fresh.
        requestSportStream { streamAck ->
            handler.postDelayed({
                if (monitoring && connection.isReady()) {
                    if (isSportStreamHealthy()) {
                        enterSportStreamMode("sport_stream_ready")
                    } else {
                        RingDataLogger.appendEvent(
                            event = "HEART_POLL_FALLBACK",
                            fields = mapOf("reason" to "sport_stream_not_delivering", "streamAck" to streamAck)
                        )
                        scheduleMeasure(immediate = true)
                    }
                    return@postDelayed
                }
                // Connection dropped during the probe, so it waits for reconnect instead of
                // polling.
                if (monitoring && !connection.isReady()) {
                    scheduleConnectionWait()
                }
            }, SPORT_STREAM_PROBE_MS)
        }
    }

    /**
     * Sends the auto-measure setting only when start asked for it, and reports whether the request
     * was sent. The device reply is only logged.
     */
    private fun enableDeviceAutoMonitorIfNeeded(): Boolean {
        if (!deviceAutoEnabled) return false
        device.settingHeartMonitor(mode = 1, intervalMinutes = 1) { response ->
            RingDataLogger.appendEvent(
                event = "HEART_DEVICE_AUTO",
                fields = mapOf("code" to response.code, "intervalMin" to 1)
            )
        }
        return true
    }

    /**
     * Any nonzero reply code marks the stream as off. onResult runs on the handler with the acked
     * state.
     */
    private fun requestSportStream(onResult: ((Boolean) -> Unit)? = null) {
        device.appRealSportFromDevice(enable = 1) { response ->
            sportStreamEnabled = response.code == 0
            RingDataLogger.appendEvent(
                event = "HEART_SPORT_STREAM",
                fields = mapOf("code" to response.code, "enabled" to sportStreamEnabled)
            )
            handler.post { onResult?.invoke(sportStreamEnabled) }
        }
    }

    /**
     * Healthy means the enable was acknowledged and a stream sample arrived within the stale
     * window. For example, with a 30 s interval the window is 15 s, so a sample 16 s old counts as
     * stale.
     */
    private fun isSportStreamHealthy(): Boolean {
        if (!sportStreamEnabled || lastSportHeartAtMs <= 0L) return false
        return System.currentTimeMillis() - lastSportHeartAtMs < sportStreamStaleMs()
    }

    /**
     * Half the poll interval, clamped to 8–20 s. Examples: 10 s gives 5 s, raised to 8 s; 30 s
     * gives 15 s; 60 s gives 30 s, lowered to 20 s.
     */
    private fun sportStreamStaleMs(): Long =
        (measureIntervalMs() / 2L).coerceIn(SPORT_STREAM_STALE_MIN_MS, SPORT_STREAM_STALE_MAX_MS)

    /** Пришёл поток пульса — опрос не нужен; watchdog только если поток замолчал. */
    private fun deliverSportStreamSample(sample: HeartRateSample) {
        // Recording the arrival time before the health check below lets this very sample make the
        // stream healthy.
        lastSportHeartAtMs = System.currentTimeMillis()
        lastSportSample = sample
        listener.onSample(sample)
        emitSnapshot(HeartMonitorPhase.Received, null)
        // If a fallback poll is waiting and no cycle is open, a fresh stream sample cancels the
        // poll and switches to stream watching.
        if (!inFlight && measureRunnable != null && isSportStreamHealthy()) {
            cancelScheduledMeasure()
            enterSportStreamMode("sport_stream_sample")
        }
    }

    /** Режим «слушаем поток» вместо опроса. */
    private fun enterSportStreamMode(reason: String) {
        cancelScheduledMeasure()
        RingDataLogger.appendEvent(
            event = "HEART_SPORT_STREAM_MODE",
            fields = mapOf(
                "reason" to reason,
                "lastBpm" to lastSportSample?.bpm,
                "staleMs" to (System.currentTimeMillis() - lastSportHeartAtMs)
            )
        )
        // The first watch tick runs on the next handler turn and republishes the latest bpm at
        // once.
        scheduleStreamWatch(immediate = true)
    }

    /** Поток жив — периодически дублируем последний bpm наверх; без лишних getAllRealData. */
    private fun scheduleStreamWatch(immediate: Boolean = false) {
        cancelStreamWatch()
        val now = System.currentTimeMillis()
        val interval = measureIntervalMs()
        // immediate gives a delay of 0. Otherwise the delay is the full interval, e.g. 30 000 ms.
        val runAt = if (immediate) now else now + interval
        nextRequestAtMs = runAt
        val delay = (runAt - now).coerceAtLeast(0L)
        val runnable = Runnable {
            if (!monitoring) return@Runnable
            if (!connection.isReady()) {
                emitSnapshot(HeartMonitorPhase.Disconnected, null)
                // Clearing stream health on disconnect forces a fresh probe after reconnection,
                // instead of trusting an old timestamp.
                markSportStreamLost()
                scheduleConnectionWait()
                return@Runnable
            }
            if (isSportStreamHealthy()) {
                // Reports the latest stream sample as a cycle result each interval, so the
                // listener sees the same cadence as in polling mode.
                lastSportSample?.let { listener.onCycleComplete(it) }
                emitSnapshot(HeartMonitorPhase.Received, null)
                scheduleStreamWatch(immediate = false)
                return@Runnable
            }
            RingDataLogger.appendEvent(
                event = "HEART_SPORT_STREAM_STALE",
                fields = mapOf(
                    "streamAck" to sportStreamEnabled,
                    "lastHeartAgeMs" to if (lastSportHeartAtMs > 0L) {
                        System.currentTimeMillis() - lastSportHeartAtMs
                    } else {
                        -1L
                    }
                )
            )
            // Health is cleared and this watch cancelled before re-requesting, so only a sample
            // arriving after the new request can pass the probe.
            markSportStreamLost()
            requestSportStream { streamAck ->
                handler.postDelayed({
                    if (!monitoring || !connection.isReady()) return@postDelayed
                    if (isSportStreamHealthy()) {
                        enterSportStreamMode("sport_stream_recovered")
                    } else {
                        RingDataLogger.appendEvent(
                            event = "HEART_POLL_FALLBACK",
                            fields = mapOf("reason" to "sport_stream_stale", "streamAck" to streamAck)
                        )
                        scheduleMeasure(immediate = true)
                    }
                }, SPORT_STREAM_PROBE_MS)
            }
        }
        streamWatchRunnable = runnable
        handler.postDelayed(runnable, delay)
        emitSnapshot(
            phase = HeartMonitorPhase.Received,
            message = null
        )
    }

    /**
     * Resets stream health and stops the watch chain. It does not touch a pending poll.
     */
    private fun markSportStreamLost() {
        sportStreamEnabled = false
        lastSportHeartAtMs = 0L
        cancelStreamWatch()
    }

    /**
     * Unsubscribes any previous registration first, so repeated calls never register the same
     * listener twice.
     */
    private fun setupSubscriptions() {
        realDataSubscription?.unsubscribe()
        realDataSubscription = RealDataDispatcher.addListener(realDataListener)
        deviceToAppSubscription?.unsubscribe()
        deviceToAppSubscription = DeviceToAppDispatcher.addListener(deviceToAppListener)
    }

    fun isMonitoring(): Boolean = monitoring

    /**
     * Also runs when monitoring is false but subscriptions are still held, so it can finish a
     * partial teardown.
     */
    fun stop() {
        if (!monitoring && realDataSubscription == null) return
        monitoring = false
        inFlight = false
        // Bumping the generation invalidates every device callback and timeout captured by the
        // current cycle.
        generation++
        sportStreamEnabled = false
        lastSportHeartAtMs = 0L
        lastSportSample = null
        cancelTimeout()
        cancelFallbackTimeout()
        cancelScheduledMeasure()
        cancelStreamWatch()
        cancelConnectionWait()
        // Every timer and subscription is dropped before the final Idle snapshot, which reports
        // monitoring=false and no next request.
        nextRequestAtMs = null
        cycleSampleCount = 0
        cycleLastSample = null
        realDataSubscription?.unsubscribe()
        realDataSubscription = null
        deviceToAppSubscription?.unsubscribe()
        deviceToAppSubscription = null
        device.releaseExclusiveModes("heart_monitor_stop")
        RingDataLogger.appendEvent("HEART_MONITOR_STOP", emptyMap())
        emitSnapshot(HeartMonitorPhase.Idle, null)
    }

    /** Запрашивает архив пульса с кольца; [onDone] получает код ответа. */
    fun syncHeartHistory(onDone: ((Int) -> Unit)? = null) {
        // Works whether or not monitoring is active. The reply is logged, and onDone gets the code
        // on the handler.
        device.healthHistoryData(SdkDataTypes.healthHistoryHeart) { response ->
            RingDataLogger.writeHealthHistoryResponse(
                dataType = SdkDataTypes.healthHistoryHeart,
                code = response.code,
                ratio = response.ratio,
                resultMap = response.data
            )
            handler.post { onDone?.invoke(response.code) }
        }
    }

    /**
     * Clamping is done by preferences, and the stored value is returned. A pending watch or poll
     * is rescheduled from now with the new interval; an open cycle picks it up in finishCycle.
     */
    fun applyPollIntervalSec(totalSeconds: Int): Int {
        val clamped = preferences.setHeartPollIntervalSec(totalSeconds)
        if (monitoring && !inFlight) {
            when {
                streamWatchRunnable != null -> scheduleStreamWatch(immediate = false)
                measureRunnable != null -> scheduleMeasure(immediate = false)
            }
        }
        return clamped
    }

    fun currentPollIntervalSec(): Int = preferences.getHeartPollIntervalSec()

    private fun measureIntervalMs(): Long = preferences.getHeartPollIntervalMs()

    /**
     * At most one wait chain exists. It rechecks every 5 s and, once ready, releases exclusive
     * modes and restarts polling through beginActivePolling.
     */
    private fun scheduleConnectionWait() {
        if (connectionWaitRunnable != null) return
        val runnable = object : Runnable {
            override fun run() {
                if (!monitoring) {
                    connectionWaitRunnable = null
                    return
                }
                if (connection.isReady()) {
                    connectionWaitRunnable = null
                    device.releaseExclusiveModes("heart_monitor_wait_ready") {
                        handler.post { beginActivePolling() }
                    }
                } else {
                    emitSnapshot(HeartMonitorPhase.Disconnected, null)
                    // Each failed check clears stream health, so no old sample can suppress the
                    // probe after reconnect.
                    markSportStreamLost()
                    // Reposts itself with this, and connectionWaitRunnable still points to it, so
                    // cancelConnectionWait keeps working.
                    handler.postDelayed(this, CONNECTION_WAIT_RETRY_MS)
                }
            }
        }
        connectionWaitRunnable = runnable
        handler.postDelayed(runnable, CONNECTION_WAIT_RETRY_MS)
    }

    /**
     * Планирует **только fallback опрос**, когда спорт-поток не работает.
     * [immediate] — первый запрос сразу после probe.
     */
    private fun scheduleMeasure(immediate: Boolean) {
        // A healthy stream always wins, so no poll is scheduled while stream samples are fresh.
        if (isSportStreamHealthy()) {
            enterSportStreamMode("sport_stream_active_skip_poll")
            return
        }
        // Both chains are cancelled, so at most one poll-or-watch runnable is pending afterwards.
        cancelStreamWatch()
        cancelScheduledMeasure()
        val now = System.currentTimeMillis()
        val interval = measureIntervalMs()
        val runAt = if (immediate) now else now + interval
        nextRequestAtMs = runAt
        val delay = (runAt - now).coerceAtLeast(0L)
        val runnable = Runnable {
            if (!monitoring) return@Runnable
            if (!connection.isReady()) {
                emitSnapshot(HeartMonitorPhase.Disconnected, null)
                scheduleConnectionWait()
                return@Runnable
            }
            startOneMeasurement()
        }
        measureRunnable = runnable
        handler.postDelayed(runnable, delay)
        emitSnapshot(HeartMonitorPhase.Waiting, null)
    }

    /**
     * Re-checks stream health and connection, because either may have changed since the poll was
     * scheduled.
     */
    private fun startOneMeasurement() {
        if (inFlight) return
        if (isSportStreamHealthy()) {
            enterSportStreamMode("sport_stream_active_skip_poll")
            return
        }
        if (!connection.isReady()) {
            scheduleConnectionWait()
            return
        }
        inFlight = true
        cycleSampleCount = 0
        cycleLastSample = null
        // Each cycle gets its own generation value, captured as gen for the callbacks below.
        generation++
        val gen = generation
        cycleStartedAt = System.currentTimeMillis()
        emitSnapshot(HeartMonitorPhase.Requesting, null)
        RingDataLogger.appendEvent(
            event = "HEART_CYCLE_START",
            fields = mapOf(
                "token" to gen,
                "intervalSec" to preferences.getHeartPollIntervalSec(),
                "intervalMs" to measureIntervalMs()
            )
        )
        // A nonzero start reply ends the cycle at once. A zero reply just waits for samples or the
        // result event.
        device.appStartMeasurement(switch = 1, type = 0) { response ->
            handler.post {
                if (!monitoring || gen != generation) return@post
                RingDataLogger.appendEvent(
                    event = "HEART_CYCLE_START_ACK",
                    fields = mapOf("code" to response.code, "token" to gen)
                )
                if (response.code != 0) {
                    finishCycle("start_failed_${response.code}")
                } else {
                    emitSnapshot(HeartMonitorPhase.Waiting, null)
                }
            }
        }
        // The cycle timeout is bounded by responseTimeoutMs (30 s by default). If samples arrived
        // by then, the cycle ends with them; otherwise a one-shot read is tried.
        cancelTimeout()
        val timeoutTask = Runnable {
            if (!monitoring || gen != generation) return@Runnable
            RingDataLogger.appendEvent(
                event = "HEART_CYCLE_TIMEOUT",
                fields = mapOf(
                    "token" to gen,
                    "elapsedMs" to (System.currentTimeMillis() - cycleStartedAt),
                    "sampleCount" to cycleSampleCount
                )
            )
            emitSnapshot(HeartMonitorPhase.NoResponse, null)
            if (cycleSampleCount > 0) {
                finishCycle("timeout_with_samples")
            } else {
                fallbackReadOnce(gen, "timeout")
            }
        }
        timeoutRunnable = timeoutTask
        handler.postDelayed(timeoutTask, responseTimeoutMs)
    }

    /**
     * Drops samples arriving after the cycle closed or from a replaced cycle, so counts stay per
     * cycle.
     */
    private fun deliverCycleSample(sample: HeartRateSample, gen: Int) {
        if (!monitoring || gen != generation || !inFlight) return
        cycleSampleCount++
        cycleLastSample = sample
        RingDataLogger.appendEvent(
            event = "HEART_CYCLE_REAL",
            fields = mapOf(
                "bpm" to sample.bpm,
                "source" to sample.source,
                "elapsedMs" to (System.currentTimeMillis() - cycleStartedAt),
                "sampleCount" to cycleSampleCount
            )
        )
        listener.onSample(sample)
        emitSnapshot(HeartMonitorPhase.Received, null)
    }

    /** Разовое getAllRealData, когда за цикл не пришло ни одного сэмпла пульса. */
    private fun fallbackReadOnce(gen: Int, reason: String) {
        // A 5 s timer bounds the wait for getAllRealData. If it fires first, the cycle ends with
        // whatever samples it already has.
        cancelFallbackTimeout()
        val fallbackTask = Runnable {
            if (!monitoring || gen != generation || !inFlight) return@Runnable
            RingDataLogger.appendEvent(
                event = "HEART_CYCLE_FALLBACK_TIMEOUT",
                fields = mapOf(
                    "reason" to reason,
                    "elapsedMs" to (System.currentTimeMillis() - cycleStartedAt),
                    "sampleCount" to cycleSampleCount
                )
            )
            finishCycle(
                if (cycleSampleCount > 0) "fallback_timeout_with_samples"
                else "fallback_timeout_$reason"
            )
        }
        fallbackTimeoutRunnable = fallbackTask
        handler.postDelayed(fallbackTask, FALLBACK_RESPONSE_TIMEOUT_MS)
        device.getAllRealData { response ->
            handler.post {
                if (!monitoring || gen != generation) return@post
                cancelFallbackTimeout()
                val bpm = HeartRateParser.extractBpm(response.data)
                RingDataLogger.appendEvent(
                    event = "HEART_CYCLE_FALLBACK",
                    fields = mapOf(
                        "reason" to reason,
                        "code" to response.code,
                        "bpm" to bpm,
                        "elapsedMs" to (System.currentTimeMillis() - cycleStartedAt)
                    )
                )
                // The read value is injected only when no sample arrived, so it never overrides
                // real readings.
                if (bpm != null && cycleSampleCount == 0) {
                    deliverCycleSample(
                        HeartRateSample(
                            timeMs = System.currentTimeMillis(),
                            bpm = bpm,
                            source = "getAllRealDataFromDevice"
                        ),
                        gen
                    )
                }
                // The outcome string separates success from "no_bpm_" plus the reason that
                // triggered the read.
                finishCycle(if (bpm != null || cycleSampleCount > 0) "fallback_ok" else "no_bpm_$reason")
            }
        }
    }

    /**
     * Returns early if no cycle is open, so a timeout, a result event and the read reply can each
     * call it and only the first one acts.
     */
    private fun finishCycle(outcome: String) {
        if (!inFlight) return
        cancelTimeout()
        cancelFallbackTimeout()
        inFlight = false
        val elapsed = System.currentTimeMillis() - cycleStartedAt
        val summary = cycleLastSample
        RingDataLogger.appendEvent(
            event = "HEART_CYCLE_END",
            fields = mapOf(
                "outcome" to outcome,
                "bpm" to summary?.bpm,
                "elapsedMs" to elapsed,
                "sampleCount" to cycleSampleCount
            )
        )
        // Accumulators are cleared after the listener call, so the summary passed is the last
        // sample of this cycle.
        listener.onCycleComplete(summary)
        cycleSampleCount = 0
        cycleLastSample = null
        // After stop the cycle is still reported, but nothing new is scheduled.
        if (!monitoring) return
        if (isSportStreamHealthy()) {
            scheduleStreamWatch(immediate = false)
            emitSnapshot(HeartMonitorPhase.Received, null)
            return
        }
        // Keeps cycles one interval apart counting from their start, with at least 5 s between
        // them. Examples: a 30 s interval and a 12 s cycle wait 18 s; a 28 s cycle waits 2 s,
        // raised to 5 s.
        val remainingInterval = (measureIntervalMs() - elapsed).coerceAtLeast(MIN_GAP_BETWEEN_CYCLES_MS)
        nextRequestAtMs = System.currentTimeMillis() + remainingInterval
        cancelScheduledMeasure()
        val runnable = Runnable {
            if (!monitoring) return@Runnable
            if (!connection.isReady()) {
                scheduleConnectionWait()
                return@Runnable
            }
            startOneMeasurement()
        }
        measureRunnable = runnable
        handler.postDelayed(runnable, remainingInterval)
        emitSnapshot(HeartMonitorPhase.Waiting, null)
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    private fun cancelFallbackTimeout() {
        fallbackTimeoutRunnable?.let { handler.removeCallbacks(it) }
        fallbackTimeoutRunnable = null
    }

    private fun cancelScheduledMeasure() {
        measureRunnable?.let { handler.removeCallbacks(it) }
        measureRunnable = null
    }

    private fun cancelStreamWatch() {
        streamWatchRunnable?.let { handler.removeCallbacks(it) }
        streamWatchRunnable = null
    }

    private fun cancelConnectionWait() {
        connectionWaitRunnable?.let { handler.removeCallbacks(it) }
        connectionWaitRunnable = null
    }

    /**
     * Reads the current fields, so callers update state before emitting.
     */
    private fun emitSnapshot(phase: HeartMonitorPhase, message: String?) {
        listener.onSnapshot(
            HeartMonitorSnapshot(
                monitoring = monitoring,
                phase = phase,
                nextRequestAtMs = nextRequestAtMs,
                inFlight = inFlight,
                pollIntervalSec = preferences.getHeartPollIntervalSec(),
                message = message
            )
        )
    }

    private fun isSportHeartDataType(dataType: Int): Boolean =
        dataType == SdkDataTypes.realUploadHeart ||
            dataType == 1539 ||
            dataType == 1549 ||
            dataType == 1536

    /**
     * Types without a fixed label get a hex suffix; for example, 255 becomes "Real_0xff".
     */
    private fun realSourceLabel(dataType: Int): String = when (dataType) {
        SdkDataTypes.realUploadHeart -> "Real_UploadHeart"
        1539 -> "Real_UploadBlood"
        1549 -> "Real_UploadOGA"
        else -> "Real_0x${dataType.toString(16)}"
    }

    /**
     * Timing constants for retry, cycle spacing, timeouts, the stream stale window and the probe
     * delay.
     */
    companion object {
        private const val MIN_GAP_BETWEEN_CYCLES_MS = 5_000L
        /** Пока ждём подключение. */
        private const val CONNECTION_WAIT_RETRY_MS = 5_000L
        const val DEFAULT_MEASURE_INTERVAL_MS = 30_000L
        /**
         * Used as the default for responseTimeoutMs, the per-cycle timeout.
         */
        const val DEFAULT_RESPONSE_TIMEOUT_MS = 30_000L
        private const val FALLBACK_RESPONSE_TIMEOUT_MS = 5_000L
        private const val SPORT_STREAM_STALE_MIN_MS = 8_000L
        private const val SPORT_STREAM_STALE_MAX_MS = 20_000L
        /** После App_RealSport_FromDevice дать чипу время подтвердить поток пульса. */
        private const val SPORT_STREAM_PROBE_MS = 400L
    }
}

/*
 * Drives the screen for an ECG and heart-rate-variability session on a ring device, where the
 * session itself runs in a foreground service. The activity binds to that service in onStart,
 * registers a listener, and rebuilds its own state from the service whenever it connects or
 * resumes. Listener callbacks are posted onto the main looper, where snapshots, RR batches and
 * finish or stop events update the stage text, progress bar and charts. After a session, the
 * collected RR intervals can be sent to the ECG API or shared as files taken from the session
 * logger.
 */
package ru.zendafen.cfu.healthring

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.math.roundToInt
import ru.zendafen.cfu.healthring.databinding.ActivityEcgHrvBinding
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.ecg.EcgHrvSessionController
import ru.zendafen.healthring.ecg.EcgSessionSnapshot
import ru.zendafen.healthring.ecg.EcgStage
import ru.zendafen.healthring.logging.EcgSessionLogger
import ru.zendafen.healthring.service.HealthRingForegroundService
import ru.zendafen.healthring.service.HealthRingServiceClient

/**
 * Local fields such as running and lastRr mirror the service's session; syncUiFromService
 * overwrites them, so the service's state takes precedence after a reconnect or resume.
 */
class EcgHrvActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEcgHrvBinding
    /**
     * Every listener callback and the API callback go through this handler, so view updates run on
     * the main thread whichever thread delivers them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** The base address comes from the ecg_api_base_url setting when one is saved. */
    private val api by lazy {
        getSharedPreferences(ECG_API_PREFS, MODE_PRIVATE).getString(KEY_ECG_API_BASE_URL, null)
            ?.let { EcgHrvApi(it) } ?: EcgHrvApi()
    }

    /**
     * Logger of the current or last session, taken from the service or from finish and stop
     * events; the send and share actions do nothing useful while it is null.
     */
    private var logger: EcgSessionLogger? = null
    /**
     * Latest full RR list in milliseconds, replaced on each batch rather than appended; it feeds
     * the API call, the Postman file and the RR charts.
     */
    private var lastRr: List<Int> = emptyList()
    private var running = false
    /**
     * Set when start is pressed before the service is bound; the connection listener consumes it
     * once and then clears it.
     */
    private var pendingStart = false
    /** Set while a file is being shared; cleared when the screen resumes. */
    private var sharingFile = false

    /**
     * Lazy because binding is lateinit: building the map before onCreate inflates the layout would
     * throw, and by the first access in setupChartTabs the binding exists.
     */
    private val chartTabs: Map<ChartTab, FrameLayout> by lazy {
        mapOf(
            ChartTab.ECG to binding.tabEcg,
            ChartTab.HISTOGRAM to binding.tabHistogram,
            ChartTab.RHYTHMOGRAM to binding.tabRhythmogram,
            ChartTab.SCATTER to binding.tabScatter,
            ChartTab.SPECTRUM to binding.tabSpectrum,
        )
    }
    private var selectedChart = ChartTab.ECG

    private var contactSheet: BottomSheetDialog? = null
    /**
     * Zero at first, so the first RR batch is always drawn.
     */
    private var lastRrUiUpdateAt: Long = 0

    /**
     * Every callback only posts work to the main handler; the real handling lives in the apply
     * methods below.
     */
    private val ecgListener = object : EcgHrvSessionController.Listener {
        override fun onSnapshot(snapshot: EcgSessionSnapshot) {
            mainHandler.post { applySnapshot(snapshot) }
        }

        override fun onEcgSamples(samples: List<Int>) {
            mainHandler.post { binding.viewEcgWave.addSamples(samples) }
        }

        override fun onRrIntervals(rr: List<Int>) {
            mainHandler.post { applyRrIntervals(rr) }
        }

        override fun onFinished(rr: List<Int>, logger: EcgSessionLogger) {
            mainHandler.post { applyFinished(rr, logger) }
        }

        override fun onStopped(reason: String, rr: List<Int>, logger: EcgSessionLogger) {
            mainHandler.post { applyStopped(reason, rr, logger) }
        }
    }

    private val serviceConnectionListener = object : HealthRingServiceClient.ConnectionListener {
        // The service gets this activity as its launch target, then the listener is added before
        // syncing, so events after the sync are not missed.
        override fun onServiceConnected(service: HealthRingForegroundService) {
            service.setLaunchActivityClass(EcgHrvActivity::class.java)
            service.addEcgListener(ecgListener)
            syncUiFromService(service)
            // A start that waited for the binding only proceeds if the ring is still ready;
            // otherwise the flag is cleared and nothing is started.
            if (pendingStart) {
                pendingStart = false
                if (HealthRingManager.connection.isReady()) {
                    startSessionInternal(service)
                    // Synced again, so the screen shows the session just started.
                    syncUiFromService(service)
                }
            }
        }

        override fun onServiceDisconnected() = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEcgHrvBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.ecg_screen_title)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // The header time is stamped once when the screen is created, for example "3 March 2025,
        // 14:05" for the pattern shown, and does not change when a session starts later.
        binding.textSessionTime.text = DateFormat.format(
            "d MMMM yyyy, HH:mm",
            System.currentTimeMillis(),
        )
        setupChartTabs()
        // The screen starts in the idle state; the real session state arrives once the service
        // connects in onStart.
        updateStartStopButton(running = false)

        binding.buttonStartStop.setOnClickListener {
            // The same button stops or starts depending on the local running flag.
            if (running) stopSession("manual_stop") else startSession()
        }
        binding.buttonShareSession.setOnClickListener { shareSessionLog() }
        binding.buttonSharePostman.setOnClickListener { sharePostmanJson() }
        binding.buttonSendApi.setOnClickListener { sendToApi() }

        updateConnection()
        renderIdle()
    }

    override fun onStart() {
        super.onStart()
        HealthRingServiceClient.bind(this, serviceConnectionListener)
    }

    override fun onStop() {
        // The listener is removed while the service reference is still reachable, and only then is
        // the binding released.
        HealthRingServiceClient.withService { it.removeEcgListener(ecgListener) }
        HealthRingServiceClient.unbind(this, serviceConnectionListener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Any share started earlier is treated as done once the user comes back to this screen.
        sharingFile = false
        updateConnection()
        // Only runs if the service is already bound; on a fresh start the connection listener does
        // the sync instead.
        HealthRingServiceClient.withService { syncUiFromService(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Three outcomes: no ring connection shows a toast and stops; an unbound service defers the
     * real start to the connection listener via pendingStart; a bound service starts at once. In
     * both start paths the UI is reset and the contact sheet is shown first.
     */
    private fun startSession() {
        if (!HealthRingManager.connection.isReady()) {
            Toast.makeText(this, R.string.ecg_need_connection, Toast.LENGTH_LONG).show()
            updateConnection()
            return
        }
        val service = HealthRingServiceClient.service
        if (service == null) {
            pendingStart = true
            prepareUiForStart()
            HealthRingServiceClient.bind(this, serviceConnectionListener)
            return
        }
        prepareUiForStart()
        startSessionInternal(service)
    }

    /**
     * Clears all charts, results and the RR list so nothing from the previous session remains, and
     * locks the duration field while the session runs.
     */
    private fun prepareUiForStart() {
        running = true
        binding.editDurationMinutes.isEnabled = false
        lastRr = emptyList()
        binding.viewEcgWave.clear()
        binding.viewHistogram.setValues(emptyList())
        binding.viewSpectrum.setValues(emptyList())
        binding.viewRhythmogram.setValues(emptyList())
        binding.viewScatter.setPairs(emptyList())
        binding.textResults.text = ""
        binding.buttonSendApi.isEnabled = false
        binding.buttonSharePostman.isEnabled = false
        updateStartStopButton(running = true)
        binding.progressMeasurement.progress = 0
        binding.buttonShareSession.isEnabled = true
        binding.buttonSharePostman.isEnabled = true

        showContactSheet()
    }

    /**
     * Duration is read again here, so with a deferred start the value in the field at connection
     * time is used. The metadata map carries both the clamped milliseconds and the raw text the
     * user typed.
     */
    private fun startSessionInternal(service: HealthRingForegroundService) {
        val durationMs = currentMeasurementDurationMs()
        service.setLaunchActivityClass(EcgHrvActivity::class.java)
        val minutesRaw = binding.editDurationMinutes.text?.toString().orEmpty()
        service.startEcgSession(
            durationMs,
            mapOf(
                "measurementMs" to durationMs,
                "measurementMinutesInput" to minutesRaw,
                "source" to "EcgHrvActivity",
            ),
        )
        // The logger is fetched after startEcgSession, so it belongs to the session just started;
        // an initial RR request with an empty list and the current age is written right away.
        logger = service.currentEcgLogger()
        logger?.writePostmanRrRequest(emptyList(), currentAge())
        logger?.event("screen_start_session")
    }

    /**
     * A stop is ignored only when both this screen and the service say no session is active; if
     * the local flag is false but the service still has a session, it is still stopped.
     */
    private fun stopSession(reason: String) {
        if (!running) {
            if (HealthRingServiceClient.service?.isEcgSessionActive() != true) return
        }
        running = false
        HealthRingServiceClient.withService { it.stopEcgSession(reason) }
        contactSheet?.dismiss()
        contactSheet = null
        binding.editDurationMinutes.isEnabled = true
        updateStartStopButton(running = false)
        // Sending is only offered when RR intervals were collected, and Postman sharing only when
        // the request file exists on disk.
        binding.buttonSendApi.isEnabled = lastRr.isNotEmpty()
        binding.buttonSharePostman.isEnabled =
            logger?.postmanRrRequestFile()?.isFile == true
    }

    /**
     * Rebuilds screen state from the service after a bind or resume, for example when the activity
     * was recreated while the service kept measuring. Only the RR-based charts are redrawn here,
     * and only when RR data exists.
     */
    private fun syncUiFromService(service: HealthRingForegroundService) {
        running = service.isEcgSessionActive()
        logger = service.currentEcgLogger()
        lastRr = service.currentEcgRr()
        updateStartStopButton(running)
        binding.editDurationMinutes.isEnabled = !running
        // Start/stop stays clickable during a session even without a ring connection, so a running
        // session can always be stopped.
        binding.buttonStartStop.isEnabled = HealthRingManager.connection.isReady() || running
        if (running) {
            binding.buttonShareSession.isEnabled = true
            binding.buttonSharePostman.isEnabled = true
        } else {
            binding.buttonSendApi.isEnabled = lastRr.isNotEmpty()
        }
        val stage = service.currentEcgStage()
        // Once the service has moved past waiting for contact, a leftover contact sheet is closed.
        if (stage == EcgStage.Calibration || stage == EcgStage.Measuring) {
            contactSheet?.dismiss()
            contactSheet = null
        }
        if (lastRr.isNotEmpty()) {
            binding.viewRhythmogram.setValues(lastRr)
            binding.viewScatter.setPairs(lastRr.zipWithNext())
            binding.viewHistogram.setValues(buildHistogram(lastRr))
        }
    }

    /**
     * Renders one service snapshot: sheet dismissal, pulse banner, stage, a details block, debug
     * fields and the progress bar.
     */
    private fun applySnapshot(snapshot: EcgSessionSnapshot) {
        dismissContactSheetIfReady(snapshot.stage)
        updatePulseBanner(snapshot.lastHeart)
        binding.textStage.text = stageText(snapshot.stage)
        val details = buildString {
            append(snapshot.message).append('\n')
            append("RR: ").append(snapshot.rrCount)
            append(" · ECG batches: ").append(snapshot.ecgBatchCount)
            snapshot.lastHeart?.let { append(" · HR: ").append(it) }
            snapshot.lastHrv?.let { append(" · HRV: ").append(it) }
            append('\n')
            append("elapsed=").append(formatMs(snapshot.elapsedMs))
            if (snapshot.stage == EcgStage.Measuring) {
                append(" · left=").append(formatMs(snapshot.remainingMs))
            }
        }
        binding.textDetails.text = details
        binding.textDebug.text = buildString {
            append("lastDataType=").append(snapshot.lastDataType ?: "—").append('\n')
            append("lastStatus=").append(snapshot.lastStatus ?: "—")
        }
        // Progress is shown only while measuring, as elapsed over elapsed plus remaining; for
        // example 60000 ms elapsed and 240000 ms left gives 20. A zero total, or any other stage,
        // shows 0.
        val progress = if (snapshot.stage == EcgStage.Measuring) {
            val total = snapshot.elapsedMs + snapshot.remainingMs
            if (total > 0) {
                ((snapshot.elapsedMs.toDouble() / total) * 100.0)
                    .roundToInt()
                    .coerceIn(0, 100)
            } else {
                0
            }
        } else {
            0
        }
        binding.progressMeasurement.progress = progress
    }

    /**
     * The RR list and the logger's Postman request are updated on every batch, but charts redraw
     * at most once per RR_UI_UPDATE_THROTTLE_MS. A batch that falls inside the window stays
     * undrawn until a later batch, or a service sync, redraws the charts.
     */
    private fun applyRrIntervals(rr: List<Int>) {
        lastRr = rr
        logger?.requestPostmanRrRequestWrite(rr, currentAge())
        val now = System.currentTimeMillis()
        if (now - lastRrUiUpdateAt < RR_UI_UPDATE_THROTTLE_MS) {
            return
        }
        lastRrUiUpdateAt = now
        binding.viewRhythmogram.setValues(rr)
        binding.viewScatter.setPairs(rr.zipWithNext())
        binding.viewHistogram.setValues(buildHistogram(rr))
    }

    /**
     * Normal end of a session: it mirrors stopSession, and also writes the final RR request so the
     * Postman file reflects the full list before share is enabled.
     */
    private fun applyFinished(rr: List<Int>, sessionLogger: EcgSessionLogger) {
        running = false
        lastRr = rr
        logger = sessionLogger
        sessionLogger.writePostmanRrRequest(rr, currentAge())
        contactSheet?.dismiss()
        contactSheet = null
        binding.editDurationMinutes.isEnabled = true
        updateStartStopButton(running = false)
        binding.buttonSendApi.isEnabled = rr.isNotEmpty()
        binding.buttonShareSession.isEnabled = true
        binding.buttonSharePostman.isEnabled = sessionLogger.postmanRrRequestFile().isFile
        binding.textResults.text = getString(R.string.ecg_finished_hint, rr.size)
    }

    /**
     * Same steps as applyFinished, but the results text reports the stop reason and the number of
     * RR intervals collected.
     */
    private fun applyStopped(reason: String, rr: List<Int>, sessionLogger: EcgSessionLogger) {
        running = false
        lastRr = rr
        logger = sessionLogger
        sessionLogger.writePostmanRrRequest(rr, currentAge())
        contactSheet?.dismiss()
        contactSheet = null
        binding.editDurationMinutes.isEnabled = true
        updateStartStopButton(running = false)
        binding.buttonSendApi.isEnabled = rr.isNotEmpty()
        binding.buttonShareSession.isEnabled = true
        binding.buttonSharePostman.isEnabled = sessionLogger.postmanRrRequestFile().isFile
        binding.textResults.text = "Сессия остановлена: $reason\nRR собрано: ${rr.size}"
    }

    /**
     * Any previous sheet is closed first, so at most one is shown. The sheet cannot be cancelled
     * by back or an outside tap, so it closes only through its stop button or a stage change seen
     * by applySnapshot or syncUiFromService.
     */
    private fun showContactSheet() {
        contactSheet?.dismiss()
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_ecg_contact, null)
        view.findViewById<View>(R.id.buttonStopFromSheet).setOnClickListener {
            stopSession("contact_sheet_cancel")
            sheet.dismiss()
        }
        sheet.setContentView(view)
        sheet.setCancelable(false)
        contactSheet = sheet
        sheet.show()
    }

    /**
     * WaitingContact, ContactLost, Idle and Error leave the sheet as it is; a lost contact does
     * not bring back a sheet that is already closed.
     */
    private fun dismissContactSheetIfReady(stage: EcgStage) {
        if (stage == EcgStage.Calibration ||
            stage == EcgStage.Measuring ||
            stage == EcgStage.Finished
        ) {
            contactSheet?.dismiss()
            contactSheet = null
        }
    }

    private fun setupChartTabs() {
        chartTabs.forEach { (tab, container) ->
            container.setOnClickListener { selectChart(tab) }
        }
        selectChart(ChartTab.ECG)
    }

    /**
     * Only visibility changes: hidden chart views keep receiving data, so switching tabs shows
     * their current contents at once.
     */
    private fun selectChart(tab: ChartTab) {
        selectedChart = tab
        chartTabs.forEach { (candidate, view) ->
            view.setBackgroundResource(
                if (candidate == tab) R.drawable.bg_ios_tab_selected else R.drawable.bg_ios_tab_default,
            )
        }
        binding.viewEcgWave.isVisible = tab == ChartTab.ECG
        binding.viewHistogram.isVisible = tab == ChartTab.HISTOGRAM
        binding.viewRhythmogram.isVisible = tab == ChartTab.RHYTHMOGRAM
        binding.viewScatter.isVisible = tab == ChartTab.SCATTER
        binding.viewSpectrum.isVisible = tab == ChartTab.SPECTRUM
        binding.textChartTitle.text = when (tab) {
            ChartTab.ECG -> getString(R.string.ecg_chart_ecg_title)
            ChartTab.HISTOGRAM -> getString(R.string.ecg_chart_histogram_title)
            ChartTab.RHYTHMOGRAM -> getString(R.string.ecg_chart_rhythm_title)
            ChartTab.SCATTER -> getString(R.string.ecg_chart_scatter_title)
            ChartTab.SPECTRUM -> getString(R.string.ecg_chart_spectrum_title)
        }
    }

    private fun updateStartStopButton(running: Boolean) {
        if (running) {
            binding.imageStartStop.setImageResource(R.drawable.bg_ios_stop_icon)
            binding.buttonStartStop.contentDescription = getString(R.string.ecg_stop)
        } else {
            binding.imageStartStop.setImageResource(R.drawable.ic_ios_ecg_white)
            binding.buttonStartStop.contentDescription = getString(R.string.ecg_start)
        }
    }

    /**
     * A null heart rate shows the empty-banner text instead of a number.
     */
    private fun updatePulseBanner(heartRate: Int?) {
        binding.textPulseValue.text = if (heartRate != null) {
            getString(R.string.ecg_pulse_value, heartRate)
        } else {
            getString(R.string.ecg_pulse_banner_empty)
        }
    }

    /**
     * Requires a session logger and a non-empty RR list, each with its own toast. The button stays
     * disabled while the request is in flight and is re-enabled on both success and failure.
     */
    private fun sendToApi() {
        val sessionLogger = logger ?: run {
            Toast.makeText(this, R.string.ecg_no_session, Toast.LENGTH_SHORT).show()
            return
        }
        if (lastRr.isEmpty()) {
            Toast.makeText(this, R.string.ecg_no_rr, Toast.LENGTH_SHORT).show()
            return
        }
        val token = getString(R.string.ecg_api_token_default)
        val header = getString(R.string.ecg_api_header_default)
        val age = currentAge()
        binding.buttonSendApi.isEnabled = false
        binding.textStage.text = uiStageText(EcgUiStage.SendingApi)
        binding.textResults.text = getString(R.string.ecg_api_sending)
        // The last known RR list and the age field value at tap time are sent; a blank or
        // non-numeric age is passed as null.
        api.sendCalculation(token, header, age, lastRr, sessionLogger) { result ->
            mainHandler.post {
                binding.buttonSendApi.isEnabled = true
                result.fold(
                    onSuccess = { apiResult ->
                        binding.textStage.text = uiStageText(EcgUiStage.ApiDone)
                        renderApiResult(apiResult)
                    },
                    onFailure = { error ->
                        binding.textStage.text = stageText(EcgStage.Error)
                        binding.textResults.text = "API error: ${error.message ?: error}"
                    },
                )
            }
        }
    }

    /**
     * When the response body could not be parsed, the HTTP code and the first 4000 characters of
     * the raw body are shown. Otherwise the spectrum chart is filled from the response, which is
     * the only place that chart gets data, and each missing section is skipped.
     */
    private fun renderApiResult(result: EcgApiResult) {
        val body = result.parsed
        if (body == null) {
            binding.textResults.text = "HTTP ${result.code}\n${result.body.take(4000)}"
            return
        }
        binding.viewSpectrum.setValues(body.nervousWaveSpectrumSystem?.waveSpectrum ?: emptyList())
        binding.textResults.text = buildString {
            append("HTTP ").append(result.code).append('\n')
            append("Активность сердца / основные показатели").append('\n')
            body.mainIndicator?.let { m ->
                append("Функциональное состояние: ").append(m.functionalCondition.format()).append('\n')
                append("Надёжность: ").append(m.reliability.format()).append('\n')
                append("Биологический возраст: ").append(m.biologicalAge ?: "—").append('\n')
                append("Адаптация: ").append(m.adaptationPossibilities.format()).append('\n')
                append("Вегетативная регуляция: ").append(m.vegetativeRegulation.format()).append('\n')
                append("Нейрогуморальная регуляция: ").append(m.neurohumoralRegulation.format()).append('\n')
                append("Психоэмоциональное состояние: ").append(m.psychoemotionalCondition.format()).append('\n')
            }
            append('\n')
            append("Дополнительно").append('\n')
            body.additionalIndicators?.let { a ->
                append("SDNN: ").append(a.SDNN.format()).append('\n')
                append("RMSSD: ").append(a.RMSSD.format()).append('\n')
                append("HRV_index: ").append(a.hrvIndex.format()).append('\n')
                append("LF/HF: ").append(a.LFHF.format()).append('\n')
                append("TP: ").append(a.TP.format()).append('\n')
            }
            body.rhythmogram?.let { r ->
                append('\n')
                append("Ритмограмма: avg=").append(r.rrAvg.format()).append(" min=").append(r.rrMin.format())
                    .append(" max=").append(r.rrMax.format()).append(" filtered=")
                    .append(r.filteredRrIntervalsNumber ?: "—").append('\n')
            }
        }
    }

    /**
     * Without a logger nothing happens. A failure while building the zip is caught and shown as a
     * toast instead of crashing the screen.
     */
    private fun shareSessionLog() {
        val sessionLogger = logger ?: return
        val zip = runCatching { sessionLogger.zip() }
            .getOrElse {
                Toast.makeText(this, "Не удалось собрать zip: ${it.message}", Toast.LENGTH_LONG).show()
                return
            }
        sharingFile = true
        LogShare.shareFile(this, zip, getString(R.string.ecg_share_session))
    }

    /**
     * Writes the request synchronously with the current RR list and age, then calls awaitIdle on
     * the logger before checking that the file exists. A missing file is reported as having no RR
     * data.
     */
    private fun sharePostmanJson() {
        val sessionLogger = logger ?: return
        val json = sessionLogger.writePostmanRrRequest(lastRr, currentAge(), async = false)
        sessionLogger.awaitIdle()
        if (!json.isFile) {
            Toast.makeText(this, R.string.ecg_no_rr, Toast.LENGTH_SHORT).show()
            return
        }
        sharingFile = true
        LogShare.shareFile(this, json, getString(R.string.ecg_share_postman_json))
    }

    private fun renderIdle() {
        binding.textStage.text = stageText(EcgStage.Idle)
        binding.textDetails.text = getString(R.string.ecg_idle_hint)
        binding.textDebug.text = ""
        binding.progressMeasurement.progress = 0
    }

    /**
     * The connection notice text is set every time, but only shown when the ring is not ready.
     */
    private fun updateConnection() {
        val ok = HealthRingManager.connection.isReady()
        binding.textConnection.isVisible = !ok
        binding.textConnection.text = getString(R.string.ecg_need_connection)
        // Stop stays available during a running session even after the connection drops.
        binding.buttonStartStop.isEnabled = ok || running
    }

    /**
     * Exhaustive over EcgStage, so a new stage value will not compile until it gets a text here.
     */
    private fun stageText(stage: EcgStage): String = when (stage) {
        EcgStage.Idle -> getString(R.string.ecg_stage_idle)
        EcgStage.WaitingContact -> getString(R.string.ecg_stage_waiting_contact)
        EcgStage.Calibration -> getString(R.string.ecg_stage_calibration)
        EcgStage.Measuring -> getString(R.string.ecg_stage_measuring)
        EcgStage.ContactLost -> getString(R.string.ecg_stage_contact_lost)
        EcgStage.Finished -> getString(R.string.ecg_stage_finished)
        EcgStage.Error -> getString(R.string.ecg_stage_error)
    }

    private fun uiStageText(stage: EcgUiStage): String = when (stage) {
        EcgUiStage.SendingApi -> getString(R.string.ecg_stage_sending_api)
        EcgUiStage.ApiDone -> getString(R.string.ecg_stage_api_done)
    }

    /**
     * Counts RR values into 12 bins spread evenly between the list's minimum and maximum, using
     * rounding to the nearest bin. For [800, 850, 900]: range 100, so 800 lands in bin 0, 850
     * gives 5.5 and rounds to bin 6, and 900 lands in bin 11. If all values are equal, the range
     * is coerced to 1 and every value falls into bin 0.
     */
    private fun buildHistogram(rr: List<Int>): List<Int> {
        if (rr.isEmpty()) return emptyList()
        val min = rr.minOrNull() ?: return emptyList()
        val max = rr.maxOrNull() ?: return emptyList()
        val bins = IntArray(12)
        val range = (max - min).coerceAtLeast(1)
        rr.forEach { value ->
            val idx = (((value - min).toDouble() / range) * (bins.size - 1)).roundToInt()
                .coerceIn(0, bins.lastIndex)
            bins[idx]++
        }
        return bins.toList()
    }

    /**
     * Whole seconds as minutes:seconds; 125000 ms becomes 125 s, shown as "02:05". Minutes are not
     * wrapped into hours.
     */
    private fun formatMs(ms: Long): String {
        val sec = ms / 1000
        return "%02d:%02d".format(sec / 60, sec % 60)
    }

    /**
     * Null shows as a dash. Two decimals are formatted with the default locale, so the decimal
     * separator can be a comma.
     */
    private fun Double?.format(): String = this?.let { "%.2f".format(it) } ?: "—"

    /**
     * A blank or non-integer age field yields null.
     */
    private fun currentAge(): Int? = binding.editAge.text?.toString()?.toIntOrNull()

    /**
     * A comma is accepted as the decimal separator, blank or unparsable input falls back to 5
     * minutes, and the result is clamped to 0.5–30 minutes. For example, "2,5" gives 150000 ms,
     * "0.1" gives 30000 ms and "45" gives 1800000 ms.
     */
    private fun currentMeasurementDurationMs(): Long {
        val minutes = binding.editDurationMinutes.text
            ?.toString()
            ?.replace(',', '.')
            ?.toDoubleOrNull()
            ?: 5.0
        val clamped = minutes.coerceIn(0.5, 30.0)
        return (clamped * 60_000.0).toLong()
    }

    private enum class ChartTab {
        ECG,
        HISTOGRAM,
        RHYTHMOGRAM,
        SCATTER,
        SPECTRUM,
    }

    companion object {
        /**
         * Minimum gap between RR chart redraws in applyRrIntervals.
         */
        private const val RR_UI_UPDATE_THROTTLE_MS = 1000L
        /**
         * Preferences file and key read by api for an optional base URL.
         */
        const val ECG_API_PREFS = "ecg_api"
        const val KEY_ECG_API_BASE_URL = "ecg_api_base_url"
    }
}

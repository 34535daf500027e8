/*
 * A debug screen for a connected ring. It toggles traffic logging, saves the heart poll interval,
 * polls live data, captures real-time callbacks, requests health history and downloads collect
 * blobs, writing every result through RingDataLogger. It reads connection, device and preferences
 * from HealthRingManager. Live polling is a runnable that reposts itself on the main handler while
 * isLivePoll is true; onPause stops it and onResume starts it again. Collect sync chains callbacks
 * for types 0..7: a list request, then that type's blob jobs one by one, then the next type, with
 * collectPhaseRunning blocking a second start meanwhile.
 */
package ru.zendafen.cfu.healthring

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import ru.zendafen.cfu.healthring.databinding.ActivityToolsBinding
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.device.RealDataSubscription
import ru.zendafen.healthring.device.SdkDataTypes
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.prefs.HeartRingPreferences
import ru.zendafen.healthring.util.BatteryOptimizationHelper

class ToolsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityToolsBinding
    /**
     * Poll ticks and every collect step are posted to this handler, so they run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Mirrors the live-poll switch; pollRunnable checks it on each tick, so clearing it ends the
     * chain even if a tick is already queued.
     */
    private var isLivePoll = false

    /**
     * These are getters, so each access reads HealthRingManager's current value rather than a copy
     * taken at creation.
     */
    private val connection get() = HealthRingManager.connection
    private val device get() = HealthRingManager.device
    private val preferences get() = HealthRingManager.preferences

    /**
     * Stops ensureRealDataPipeline from adding a second listener when the switch is turned on
     * again; the off path resets it.
     */
    private var realPipelineRegistered = false
    private var realDataSubscription: RealDataSubscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityToolsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tools_screen_title)
        binding.toolbar.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        binding.textLogPath.text = RingDataLogger.getLogsDir(this).absolutePath

        binding.editHeartPollInterval.setText(preferences.getHeartPollIntervalSec().toString())
        binding.switchRingTrafficLog.isChecked = RingDataLogger.isTrafficLogEnabled()
        updateTrafficLogStatus()
        binding.switchRingTrafficLog.setOnCheckedChangeListener { _, enabled ->
            RingDataLogger.setTrafficLogEnabled(this, enabled)
            updateTrafficLogStatus()
            val msg = if (enabled) R.string.ring_traffic_log_enabled_toast else R.string.ring_traffic_log_disabled_toast
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        binding.buttonSaveHeartPollInterval.setOnClickListener {
            saveHeartPollInterval()
        }

        binding.buttonBleHelp.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.ble_troubleshoot_title)
                .setMessage(R.string.ble_troubleshoot_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        binding.switchLivePoll.setOnCheckedChangeListener { _, isChecked ->
            isLivePoll = isChecked
            if (isChecked) {
                // Setting the switch back to false re-enters this listener with false, which
                // clears isLivePoll and removes any queued tick.
                if (!connection.isReady()) {
                    Toast.makeText(this, "Сначала подключитесь к устройству", Toast.LENGTH_LONG).show()
                    binding.switchLivePoll.isChecked = false
                    return@setOnCheckedChangeListener
                }
                // Removing first keeps one chain: without it a queued tick plus this post would
                // poll twice per second.
                mainHandler.removeCallbacks(pollRunnable)
                mainHandler.post(pollRunnable)
            } else {
                mainHandler.removeCallbacks(pollRunnable)
            }
        }

        binding.switchRealCallbacks.setOnCheckedChangeListener { _, isChecked ->
            acceptRealCallbacks = isChecked
            // If not connected, resetting the switch re-enters the listener, which sets
            // acceptRealCallbacks back to false.
            if (isChecked) {
                if (!connection.isReady()) {
                    Toast.makeText(this, "Сначала подключитесь к устройству", Toast.LENGTH_LONG).show()
                    binding.switchRealCallbacks.isChecked = false
                    return@setOnCheckedChangeListener
                }
                ensureRealDataPipeline()
            } else {
                // The off path drops the listener and clears the flag so the next switch-on
                // registers again, then sends 0 where ensureRealDataPipeline sends 1.
                realDataSubscription?.unsubscribe()
                realDataSubscription = null
                realPipelineRegistered = false
                device.appRealSportFromDevice(0) { }
            }
        }

        binding.buttonSyncHealthHistory.setOnClickListener {
            syncHealthHistory()
        }

        binding.buttonSyncCollectBlobs.setOnClickListener {
            // collectPhaseRunning stays true from startCollectFullPipeline until runTypeAt passes
            // the last type.
            if (collectPhaseRunning) {
                Toast.makeText(this, "Синхронизация уже идёт", Toast.LENGTH_SHORT).show()
            } else {
                startCollectFullPipeline()
            }
        }

        binding.buttonDeviceInfo.setOnClickListener {
            startActivity(Intent(this, DeviceInfoActivity::class.java))
        }
        binding.buttonSdkCommands.setOnClickListener {
            startActivity(Intent(this, SdkCommandsActivity::class.java))
        }
        binding.buttonBrowseLogs.setOnClickListener {
            startActivity(Intent(this, LogsBrowserActivity::class.java))
        }
        binding.buttonShareLast.setOnClickListener {
            shareLatestLog()
        }
        binding.buttonOpenLogs.setOnClickListener {
            copyLogsPathToClipboard()
        }
        binding.buttonBatteryOptimization.setOnClickListener {
            openBatteryOptimizationSettings()
        }
    }

    override fun onResume() {
        super.onResume()
        binding.switchRingTrafficLog.isChecked = RingDataLogger.isTrafficLogEnabled()
        updateTrafficLogStatus()
        // onResume also runs after onCreate, but isLivePoll starts false, so polling begins only
        // from the switch.
        if (isLivePoll) mainHandler.post(pollRunnable)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun saveHeartPollInterval() {
        // A null or blank field becomes "", which toIntOrNull turns into null and reports as
        // invalid.
        val raw = binding.editHeartPollInterval.text?.toString()?.trim().orEmpty()
        val seconds = raw.toIntOrNull()
        if (seconds == null ||
            seconds !in HeartRingPreferences.MIN_HEART_POLL_INTERVAL_SEC..HeartRingPreferences.MAX_HEART_POLL_INTERVAL_SEC
        ) {
            Toast.makeText(this, R.string.heart_poll_interval_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        val saved = preferences.setHeartPollIntervalSec(seconds)
        // The field shows the value setHeartPollIntervalSec returns rather than the typed text, so
        // it matches what preferences hold.
        binding.editHeartPollInterval.setText(saved.toString())
        Toast.makeText(this, getString(R.string.heart_poll_interval_saved, saved), Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        // Stops the poll chain while paused; isLivePoll keeps its value, so onResume restarts it.
        mainHandler.removeCallbacks(pollRunnable)
        super.onPause()
    }

    override fun onDestroy() {
        // Unsubscribes the real-data listener when the activity is destroyed.
        realDataSubscription?.unsubscribe()
        super.onDestroy()
    }

    /**
     * Gates debugRealListener: the listener can stay registered while callbacks are ignored.
     */
    private var acceptRealCallbacks = false
    private var collectPhaseRunning = false

    private fun ensureRealDataPipeline() {
        if (realPipelineRegistered) return
        device.appRealSportFromDevice(1) {}
        realDataSubscription = device.addRealDataListener(debugRealListener)
        realPipelineRegistered = true
    }

    /**
     * Each callback is logged under its data type, so dt 5 is tagged "REAL_CALLBACK_5".
     */
    private val debugRealListener: (Int, Map<String, Any?>?) -> Unit = { dt, data ->
        if (acceptRealCallbacks) {
            RingDataLogger.appendSdkMap("REAL_CALLBACK_$dt", data)
        }
    }

    private val pollRunnable =
        object : Runnable {
            override fun run() {
                // When not connected the tick skips the request but still reschedules every 1000
                // ms, so polling picks up again after reconnecting.
                if (isLivePoll && connection.isReady()) {
                    device.getAllRealData { r -> RingDataLogger.appendSdkMap("REAL_POLL", r.data) }
                }
                if (isLivePoll) mainHandler.postDelayed(this, 1_000L)
            }
        }

    /**
     * All six history types are requested at once without waiting; the toast confirms the requests
     * were sent, not that responses arrived.
     */
    private fun syncHealthHistory() {
        if (!connection.isReady()) {
            Toast.makeText(this, "Нет подключения", Toast.LENGTH_SHORT).show()
            return
        }
        pullHistory(SdkDataTypes.healthHistorySport)
        pullHistory(SdkDataTypes.healthHistorySleep)
        pullHistory(SdkDataTypes.healthHistoryHeart)
        pullHistory(SdkDataTypes.healthHistoryBlood)
        pullHistory(SdkDataTypes.healthHistoryAll)
        pullHistory(SdkDataTypes.healthHistoryComprehensive)
        Toast.makeText(
            this,
            "Запросы истории отправлены → папки HealthRingLogs/health_history/…",
            Toast.LENGTH_LONG,
        ).show()
    }

    private fun pullHistory(type: Int) {
        // The closure keeps type, so each response is filed under the type that requested it,
        // whatever order the responses arrive in.
        device.healthHistoryData(type) { response ->
            RingDataLogger.writeHealthHistoryResponse(
                dataType = type,
                code = response.code,
                ratio = response.ratio,
                resultMap = response.data,
            )
        }
    }

    private fun startCollectFullPipeline() {
        if (!connection.isReady()) {
            Toast.makeText(this, "Нет подключения", Toast.LENGTH_SHORT).show()
            return
        }
        collectPhaseRunning = true
        // Eight types, 0 through 7, processed in order starting at index 0.
        val types = (0..7).toList()
        runTypeAt(types, 0)
    }

    // Walks the collect types one after another: list request, then its blob downloads, then the next type.
    private fun runTypeAt(types: List<Int>, index: Int) {
        // Past the last type the flag is cleared, which lets the button start a new sync.
        if (index >= types.size) {
            collectPhaseRunning = false
            mainHandler.post {
                Toast.makeText(this, "Collect-синхронизация завершена", Toast.LENGTH_LONG).show()
            }
            return
        }
        val t = types[index]
        device.collectHistoryListData(t) { listResp ->
            RingDataLogger.appendSdkMap(
                "COLLECT_LIST_0x${t.toString(16)}",
                mapOf(
                    "code" to listResp.code,
                    "ratio" to listResp.ratio,
                    "data" to listResp.data,
                ),
            )
            val jobs = extractBlobJobs(t, listResp.data)
            // The next type's list request is issued only from the done callback, after every blob
            // of this type has been handled.
            mainHandler.post {
                runBlobJobsSequentially(jobs) {
                    runTypeAt(types, index + 1)
                }
            }
        }
    }

    // Type 1 entries are fetched by serial number, all others by send timestamp.
    private fun extractBlobJobs(type: Int, map: Map<String, Any?>?): MutableList<BlobJob> {
        val out = mutableListOf<BlobJob>()
        // A missing or non-list "data" entry yields no jobs, so runBlobJobsSequentially calls done
        // at once and the sync moves to the next type.
        val arr = map?.get("data") as? List<*> ?: return out
        for (item in arr) {
            val hm = item as? Map<*, *> ?: continue
            val time = (hm["collectSendTime"] as? Number)?.toLong()
            val idx = (hm["collectSN"] as? Number)?.toInt()
            // For example, type 1 with collectSN 3 gives BlobJob(1, null, 3) and type 4 with
            // collectSendTime 1700 gives BlobJob(4, 1700, null). A type 1 entry without collectSN
            // but with a time falls through to the timestamp job, and entries with neither are
            // skipped.
            when {
                type == 1 && idx != null -> out.add(BlobJob(type, null, idx))
                time != null -> out.add(BlobJob(type, time, null))
            }
        }
        return out
    }

    // Consumes the job list one entry at a time and calls done once it is empty.
    private fun runBlobJobsSequentially(jobs: MutableList<BlobJob>, done: () -> Unit) {
        if (jobs.isEmpty()) {
            done()
            return
        }
        // removeAt mutates the shared list, and the same list is passed to each recursive call, so
        // every call takes the next job.
        val j = jobs.removeAt(0)
        // Read for each job; without a bound MAC the file names start with "unknown".
        val mac = connection.getBindDeviceMac() ?: "unknown"
        when {
            j.type == 1 && j.index != null -> {
                // With MAC AA and index 3 the file is "AA_t01_i3"; the timestamp branch gives
                // "AA_t4_ts1700" for type 4, time 1700, with the type in unpadded decimal.
                device.collectHistoryDataWithIndex(1, j.index) { r ->
                    val bytes = r.data?.get("data") as? ByteArray
                    RingDataLogger.writeBinaryWithMeta(
                        "${mac}_t01_i${j.index}",
                        bytes,
                        mapOf("code" to r.code, "type" to j.type, "index" to j.index),
                    )
                    // Continuing through a post runs the next request on the main thread from a
                    // fresh stack rather than inside the SDK callback.
                    mainHandler.post { runBlobJobsSequentially(jobs, done) }
                }
            }
            j.time != null -> {
                device.collectHistoryDataWithTimestamp(j.type, j.time) { r ->
                    val bytes = r.data?.get("data") as? ByteArray
                    RingDataLogger.writeBinaryWithMeta(
                        "${mac}_t${j.type}_ts${j.time}",
                        bytes,
                        mapOf("code" to r.code, "type" to j.type, "time" to j.time),
                    )
                    mainHandler.post { runBlobJobsSequentially(jobs, done) }
                }
            }
            else -> mainHandler.post { runBlobJobsSequentially(jobs, done) }
        }
    }

    private fun openBatteryOptimizationSettings() {
        if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(this)) {
            Toast.makeText(this, R.string.battery_opt_already, Toast.LENGTH_SHORT).show()
            return
        }
        // If starting the request intent throws, the general settings intent is opened instead.
        runCatching {
            startActivity(BatteryOptimizationHelper.buildRequestIntent(this))
        }.onFailure {
            startActivity(BatteryOptimizationHelper.buildSettingsIntent())
        }
    }

    private fun shareLatestLog() {
        // The zipped traffic log is preferred; the newest log file is shared only when the zip is
        // null or not a regular file.
        val zip = RingDataLogger.zipTrafficLogForShare(this)
        if (zip != null && zip.isFile) {
            LogShare.shareFile(this, zip, getString(R.string.share_ring_traffic_log))
            return
        }
        val file = RingDataLogger.latestLogFile(this)
        if (file == null) {
            Toast.makeText(this, R.string.no_log_files, Toast.LENGTH_SHORT).show()
            return
        }
        LogShare.shareFile(this, file, getString(R.string.share_last_log))
    }

    private fun updateTrafficLogStatus() {
        // Three states: off, active with the file name and formatted size, or waiting when logging
        // is on but no file exists yet.
        if (!RingDataLogger.isTrafficLogEnabled()) {
            binding.textTrafficLogStatus.text = getString(R.string.ring_traffic_log_off)
            return
        }
        val file = RingDataLogger.activeTrafficLogFile(this)
        if (file != null && file.isFile) {
            binding.textTrafficLogStatus.text = getString(
                R.string.ring_traffic_log_active,
                file.name,
                RingDataLogger.formatFileSize(file.length()),
            )
        } else {
            binding.textTrafficLogStatus.text = getString(R.string.ring_traffic_log_waiting)
        }
    }

    private fun copyLogsPathToClipboard() {
        val dir = RingDataLogger.getLogsDir(this)
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the absolute logs path as plain text labeled "HealthRingLogs"; the snackbar
        // repeats it.
        cm.setPrimaryClip(ClipData.newPlainText("HealthRingLogs", dir.absolutePath))
        Snackbar
            .make(binding.root, "Путь скопирован:\n${dir.absolutePath}", Snackbar.LENGTH_LONG)
            .show()
    }
}

/*
 * Runs the heart-rate monitoring screen: it starts and stops polling in the foreground service and
 * shows how polling is going. In onStart the screen binds through HealthRingServiceClient, and
 * once connected it registers heartListener. The listener's snapshot, sample and cycle callbacks
 * are posted to the main looper and handled by applySnapshot, applySample and addHistory. The
 * monitoring flag is the state they share: it is set from the service on connect and after a
 * toggle, and again from every snapshot. It decides the toggle icon and which texts are shown. The
 * chart series and the history list live only in this activity and start empty on each create.
 */
package ru.zendafen.cfu.healthring

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.zendafen.cfu.healthring.databinding.ActivityHeartMonitorBinding
import ru.zendafen.cfu.healthring.databinding.ItemHeartHistoryBinding
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.device.HeartMonitorPhase
import ru.zendafen.healthring.device.HeartMonitorSnapshot
import ru.zendafen.healthring.device.HeartRateMonitorController
import ru.zendafen.healthring.device.HeartRateSample
import ru.zendafen.healthring.device.HeartRateSeries
import ru.zendafen.healthring.service.HealthRingForegroundService
import ru.zendafen.healthring.service.HealthRingServiceClient

class HeartMonitorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHeartMonitorBinding
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Collects every sample the service delivers; the chart and the empty hints both read
     * series.points() after each one is added.
     */
    private val series = HeartRateSeries()
    private val historyAdapter = HeartHistoryAdapter()
    /**
     * Holds the last monitoring state reported by the service or a snapshot. It starts false, so
     * the first render is the stopped state.
     */
    private var monitoring = false

    /**
     * Views are touched only on the main looper, so every callback is posted there whatever thread
     * it arrives on.
     */
    private val heartListener = object : HeartRateMonitorController.Listener {
        override fun onSnapshot(snapshot: HeartMonitorSnapshot) {
            mainHandler.post { applySnapshot(snapshot) }
        }

        override fun onSample(sample: HeartRateSample) {
            mainHandler.post { applySample(sample) }
        }

        override fun onCycleComplete(summary: HeartRateSample?) {
            // A cycle that ended without a value adds no history row.
            if (summary == null) return
            mainHandler.post { addHistory(summary) }
        }
    }

    private val serviceConnectionListener = object : HealthRingServiceClient.ConnectionListener {
        override fun onServiceConnected(service: HealthRingForegroundService) {
            // Registered on every connect because the service is rebound in each onStart and the
            // listener is removed in onStop.
            service.addHeartMonitorListener(heartListener)
            syncUiFromService(service)
        }

        // Nothing is cleared on disconnect, so the screen keeps its last texts until the next
        // connect refreshes them.
        override fun onServiceDisconnected() = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHeartMonitorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.heart_screen_title)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        binding.recyclerHeartHistory.layoutManager = LinearLayoutManager(this)
        binding.recyclerHeartHistory.adapter = historyAdapter

        binding.buttonToggleMonitor.setOnClickListener { toggleMonitoring() }
        binding.buttonSyncHeartHistory.setOnClickListener { syncHistory() }

        // Renders the stopped state before any service exists, because the real state only arrives
        // once the bind made in onStart connects.
        updateToggleButton()
        renderStopped()
        updateChartEmpty()
        updateHistoryEmpty()
        updateConnectionHint()
    }

    override fun onStart() {
        super.onStart()
        // Refreshed on every start, since the ring connection may have changed while the screen
        // was hidden.
        updateConnectionHint()
        HealthRingServiceClient.bind(this, serviceConnectionListener)
    }

    override fun onStop() {
        // The listener is removed before unbinding, so no callbacks reach this screen after it
        // stops.
        HealthRingServiceClient.withService { it.removeHeartMonitorListener(heartListener) }
        HealthRingServiceClient.unbind(this, serviceConnectionListener)
        super.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Does nothing but show a toast while the service is not bound yet, for example right after
     * onStart before the connection callback.
     */
    private fun toggleMonitoring() {
        val service = HealthRingServiceClient.service
        if (service == null) {
            Toast.makeText(this, R.string.heart_service_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // Decides by the local flag, which was last set from the service or from a snapshot.
        if (monitoring) {
            service.stopHeartMonitoring()
        } else {
            // Set only on start, so the notification opens this screen while monitoring runs.
            service.setLaunchActivityClass(HeartMonitorActivity::class.java)
            // The device-auto switch is read only here, at start; changing it during monitoring
            // has no effect until the next start.
            service.startHeartMonitoring(useDeviceAutoMode = binding.switchDeviceAuto.isChecked)
        }
        // The button follows what the service reports, not what was asked for.
        syncUiFromService(service)
    }

    /**
     * The sync callback's code is shown in the toast as it comes, without being interpreted.
     */
    private fun syncHistory() {
        val service = HealthRingServiceClient.service
        if (service == null) {
            Toast.makeText(this, R.string.heart_service_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // The result may come back on a background thread, so the toast is posted to the main
        // looper.
        service.syncHeartHistory { code ->
            mainHandler.post {
                Toast.makeText(
                    this,
                    getString(R.string.heart_history_sync_done, code),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * The service does not replay its last snapshot, so on connect only the monitoring flag and
     * the interval are known; the phase texts wait for the next snapshot.
     */
    private fun syncUiFromService(service: HealthRingForegroundService) {
        // Replaces the local flag with the service's answer, so any snapshot received earlier is
        // overridden.
        monitoring = service.isHeartMonitoring()
        updateToggleButton()
        binding.textPollInterval.text =
            getString(R.string.heart_poll_interval_current, service.currentPollIntervalSec())
        // While monitoring, the phase texts are left as the last snapshot set them.
        if (!monitoring) renderStopped()
    }

    private fun applySnapshot(snapshot: HeartMonitorSnapshot) {
        // Each snapshot overrides the flag as well, so the button stays right even if the state
        // changed without the button being pressed.
        monitoring = snapshot.monitoring
        updateToggleButton()
        updateConnectionHint()
        // Waiting with a request in flight is the ring measuring after it acknowledged the start;
        // without one it is the pause until the next poll.
        val measuringAfterAck = snapshot.inFlight && snapshot.phase == HeartMonitorPhase.Waiting
        // For example, inFlight true with phase Waiting becomes Requesting, which turns on the
        // spinner and the "measuring" title below; every other phase is shown as reported.
        val phase = if (measuringAfterAck) HeartMonitorPhase.Requesting else snapshot.phase
        // A message from the snapshot replaces only the status line; the monitor-state line always
        // shows the phase text.
        binding.textHeartStatus.text = snapshot.message ?: phaseText(phase)
        binding.textMonitorState.text =
            if (monitoring) phaseText(phase) else getString(R.string.heart_state_stopped)
        val measuring = monitoring && phase == HeartMonitorPhase.Requesting
        binding.progressMeasuring.isVisible = measuring
        // The title has three outcomes: measuring, a received value while monitoring, and the
        // plain title for every other case, including stopped.
        binding.textInstructionTitle.text = getString(
            when {
                measuring -> R.string.heart_instruction_title_measuring
                monitoring && phase == HeartMonitorPhase.Received -> R.string.heart_instruction_title_done
                else -> R.string.heart_instruction_title
            },
        )
        binding.textInstructionBody.text = getString(
            if (monitoring) instructionBody(phase) else R.string.heart_instruction_idle,
        )
        // Computed once, when the snapshot arrives.
        binding.textNextRequest.text = nextRequestText(snapshot)
        // Refreshed from each snapshot, so an interval change in the service shows up without
        // reconnecting.
        binding.textPollInterval.text =
            getString(R.string.heart_poll_interval_current, snapshot.pollIntervalSec)
    }

    private fun applySample(sample: HeartRateSample) {
        binding.textBpmValue.text = "${sample.bpm} ${getString(R.string.heart_unit_bpm)}"
        binding.textLastUpdate.text =
            getString(R.string.heart_last_update, formatTime(sample.timeMs))
        // The sample is added before the chart is redrawn, so setSamples always gets the full
        // series including this value.
        series.add(sample)
        binding.viewHeartChart.setSamples(series.points())
        updateChartEmpty()
    }

    private fun addHistory(summary: HeartRateSample) {
        // The newest summary goes to index 0, matching the newest-first order of the list.
        historyAdapter.addFirst(summary)
        // Scrolls to the top so the row just added is in view.
        binding.recyclerHeartHistory.scrollToPosition(0)
        updateHistoryEmpty()
    }

    /** Screen state with monitoring off, before or without any snapshot. */
    private fun renderStopped() {
        // Uses the same texts as applySnapshot gives when monitoring is false, so both stopped
        // views look alike.
        binding.textHeartStatus.text = phaseText(HeartMonitorPhase.Idle)
        binding.textMonitorState.text = getString(R.string.heart_state_stopped)
        binding.textInstructionTitle.text = getString(R.string.heart_instruction_title)
        binding.textInstructionBody.text = getString(R.string.heart_instruction_idle)
        binding.progressMeasuring.isVisible = false
        binding.textNextRequest.text = getString(R.string.heart_next_request_idle)
    }

    private fun updateToggleButton() {
        if (monitoring) {
            binding.viewToggleMonitorIcon.setImageResource(R.drawable.bg_ios_stop_icon)
            binding.buttonToggleMonitor.contentDescription = getString(R.string.heart_stop_monitoring)
        } else {
            binding.viewToggleMonitorIcon.setImageResource(R.drawable.ic_ios_heart_white)
            binding.buttonToggleMonitor.contentDescription = getString(R.string.heart_start_monitoring)
        }
    }

    private fun updateConnectionHint() {
        // Reads the ring connection from HealthRingManager directly rather than from the service,
        // so the hint works before binding.
        val ready = HealthRingManager.connection.isReady()
        binding.textConnectionHint.isVisible = !ready
        binding.textConnectionHint.text = getString(R.string.heart_not_connected)
    }

    private fun updateChartEmpty() {
        // Both the chart placeholder and the empty hint follow the same check.
        val empty = series.points().isEmpty()
        binding.textChartEmpty.isVisible = empty
        binding.textEmptyHint.isVisible = empty
    }

    private fun updateHistoryEmpty() {
        // Shown only while no cycle summary has arrived since the screen was created.
        binding.textHistoryEmpty.isVisible = historyAdapter.itemCount == 0
    }

    /**
     * Seconds are rounded up and never negative, e.g. 12 001 ms left gives 13, an overdue request
     * gives 0. The value is computed when the snapshot arrives and is not ticked down.
     */
    private fun nextRequestText(snapshot: HeartMonitorSnapshot): String {
        if (!snapshot.monitoring) return getString(R.string.heart_next_request_idle)
        // A monitoring snapshot without a scheduled time shows the text for the first request.
        val at = snapshot.nextRequestAtMs ?: return getString(R.string.heart_next_request_first)
        // Clamped to zero, so a time already passed reads as 0 seconds. With exactly 1 ms left the
        // result is 1 second.
        val leftMs = (at - System.currentTimeMillis()).coerceAtLeast(0L)
        val seconds = ((leftMs + 999L) / 1000L).toInt()
        return getString(R.string.heart_next_request, seconds)
    }

    /**
     * The when is exhaustive over the enum, so adding a phase breaks the build until this mapping
     * and instructionBody both handle it.
     */
    private fun phaseText(phase: HeartMonitorPhase): String = when (phase) {
        HeartMonitorPhase.Idle -> getString(R.string.heart_state_idle)
        HeartMonitorPhase.Disconnected -> getString(R.string.heart_state_disconnected)
        HeartMonitorPhase.Waiting -> getString(R.string.heart_state_waiting)
        HeartMonitorPhase.Requesting -> getString(R.string.heart_state_requesting)
        HeartMonitorPhase.Received -> getString(R.string.heart_state_received)
        HeartMonitorPhase.NoResponse -> getString(R.string.heart_state_no_response)
    }

    private fun instructionBody(phase: HeartMonitorPhase): Int = when (phase) {
        HeartMonitorPhase.Idle -> R.string.heart_instruction_idle
        HeartMonitorPhase.Disconnected -> R.string.heart_instruction_not_connected
        HeartMonitorPhase.Waiting -> R.string.heart_instruction_between
        HeartMonitorPhase.Requesting -> R.string.heart_instruction_requesting
        HeartMonitorPhase.Received -> R.string.heart_instruction_received
        HeartMonitorPhase.NoResponse -> R.string.heart_instruction_no_response
    }

    /** Newest cycle summary first; the list lives only as long as this screen. */
    private class HeartHistoryAdapter : RecyclerView.Adapter<HeartHistoryAdapter.VH>() {

        /**
         * Ordered newest first; only addFirst writes to it.
         */
        private val items = ArrayList<HeartRateSample>()

        fun addFirst(sample: HeartRateSample) {
            items.add(0, sample)
            // Notifies a single insert at the top, which shifts the existing rows down without
            // rebinding all of them.
            notifyItemInserted(0)
        }

        class VH(val binding: ItemHeartHistoryBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val inflater = LayoutInflater.from(parent.context)
            /**
             * attachToParent is false because RecyclerView attaches the row itself.
             */
            return VH(ItemHeartHistoryBinding.inflate(inflater, parent, false))
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val sample = items[position]
            val context = holder.binding.root.context
            holder.binding.textBpm.text =
                "${sample.bpm} ${context.getString(R.string.heart_unit_bpm)}"
            // The source string is shown as stored in the sample.
            holder.binding.textSource.text = sample.source
            holder.binding.textTime.text = formatTime(sample.timeMs)
        }
    }
}

/**
 * Shows local time of day in 24-hour form without the date, so history rows from different days
 * look alike.
 */
private fun formatTime(timeMs: Long): String = DateFormat.format("HH:mm:ss", timeMs).toString()

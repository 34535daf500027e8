/*
 * Turns a HealthRingConnection into a self-contained status card with a list of scanned rings.
 * bind() wires a renderer and a RingStatusController to the connection, and unbind() tears them
 * down in reverse. Scan results from the controller and the connection's cached devices both go
 * into one mutable list, which the list adapter reads directly. Scans are allowed through an
 * interceptor that checks BlePermissions and otherwise asks the host for the permission dialog.
 * When configured, bind() also schedules an auto-reconnect after a delay.
 */
package ru.zendafen.healthring.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.zendafen.healthring.R
import ru.zendafen.healthring.connection.HealthRingConnection
import ru.zendafen.healthring.databinding.ViewRingStatusPanelBinding
import ru.zendafen.healthring.model.ScannedDevice

/**
 * Готовый блок статуса кольца для любого приложения.
 *
 * ```kotlin
 * panel.bind(
 *     conn = HealthRingManager.connection,
 *     permissions = object : RingStatusPanelView.BlePermissions {
 *         override fun hasPermissions() = ringPermissions.hasBlePermissions()
 *     },
 * )
 * panel.onRequestBlePermissions = { ringPermissions.requestBlePermissions(this) }
 * ```
 */
open class RingStatusPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read only inside bind(), so it takes effect for the next bind.
     */
    data class PanelConfig(
        /** Автоподключение при bind, если разрешения уже выданы. */
        val attemptAutoReconnectOnBind: Boolean = true,
        val autoReconnectDelayMs: Long = 400L,
    )

    fun interface BlePermissions {
        fun hasPermissions(): Boolean
    }

    private val binding = ViewRingStatusPanelBinding.inflate(LayoutInflater.from(context), this, true)

    private var connection: HealthRingConnection? = null
    private var permissions: BlePermissions? = null
    private var statusRenderer: RingStatusRenderer? = null
    private var controller: RingStatusController? = null
    private var bound = false
    private var config: PanelConfig = PanelConfig()

    /**
     * The same list instance is handed to deviceAdapter, so it is changed in place and then
     * followed by notifyDataSetChanged(), never replaced.
     */
    private val devices = mutableListOf<ScannedDevice>()
    /**
     * Tapping a row connects to that device's MAC; after unbind() the connection is null and the
     * tap does nothing.
     */
    private val deviceAdapter = ScanDeviceAdapter(devices) { device ->
        connection?.connect(device.mac)
    }

    /** Вызов системного диалога BLE-разрешений (в Activity). */
    var onRequestBlePermissions: (() -> Unit)? = null

    init {
        binding.statusCardContainer.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Subclasses override this to supply their own design; it is called once per bind().
     */
    protected open fun createStatusRenderer(): RingStatusRenderer = MaterialRingStatusRenderer(context)

    fun configure(config: PanelConfig) {
        this.config = config
    }

    fun bind(
        conn: HealthRingConnection,
        permissions: BlePermissions? = null,
    ) {
        // A second bind() while bound is ignored, so the first connection stays attached.
        if (bound) return
        unbind()
        bound = true
        this.connection = conn
        this.permissions = permissions

        // The renderer must own the container before setupDeviceList() asks it for its
        // RecyclerView.
        statusRenderer = createStatusRenderer().also { renderer ->
            renderer.bind(binding.statusCardContainer)
            setupDeviceList(renderer)
        }
        // statusRenderer was assigned just above, so the local holds the same instance for the
        // lambdas below.
        val renderer = statusRenderer!!

        controller = RingStatusController(
            connection = conn,
            renderer = renderer,
            scanListener = { found ->
                devices.clear()
                devices.addAll(found)
                deviceAdapter.notifyDataSetChanged()
                renderer.renderDeviceList(found)
            },
            scanStartInterceptor = {
                val perm = permissions
                if (perm == null || perm.hasPermissions()) {
                    // Returning true lets the scan start, and null permissions count as granted.
                    true
                } else {
                    // Instead of scanning, the host's dialog callback runs and false blocks this
                    // scan.
                    onRequestBlePermissions?.invoke()
                    false
                }
            },
        ).also { it.bind() }

        // Pre-fills the list from devices the connection already found, so it isn't empty until
        // the next scan callback.
        conn.getScannedDevices().let { cached ->
            devices.clear()
            devices.addAll(cached)
            deviceAdapter.notifyDataSetChanged()
            renderer.renderDeviceList(cached)
        }

        if (config.attemptAutoReconnectOnBind) {
            // Null permissions yield null, which != false treats as allowed; only an explicit
            // false blocks reconnecting.
            val canReconnect = permissions?.hasPermissions() != false
            if (canReconnect && !conn.isReady()) {
                // Runs on the view's handler after the delay (400 ms by default), and only when
                // the ring isn't already ready.
                postDelayed({ conn.scheduleAutoReconnectOnStartup(0L) }, config.autoReconnectDelayMs)
            }
        }
    }

    fun unbind() {
        if (!bound) return
        bound = false
        // Teardown runs controller first, then renderer, then clears the container's views,
        // reversing the order of bind().
        controller?.unbind()
        controller = null
        statusRenderer?.unbind()
        statusRenderer = null
        binding.statusCardContainer.removeAllViews()
        connection = null
        permissions = null
        devices.clear()
        deviceAdapter.notifyDataSetChanged()
    }

    val isBound: Boolean get() = bound

    private fun setupDeviceList(renderer: RingStatusRenderer) {
        // A renderer without a list returns null, and then the adapter is simply never attached.
        val list = renderer.deviceListView() ?: return
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = deviceAdapter
        // Turned off so the list doesn't take nested scrolling from an enclosing scroll container.
        list.isNestedScrollingEnabled = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!bound) {
            connection?.let { conn -> bind(conn, permissions) }
        }
    }

    /**
     * Reads the panel's shared list directly, so the panel must notify it after every change.
     */
    private class ScanDeviceAdapter(
        private val items: List<ScannedDevice>,
        private val onPick: (ScannedDevice) -> Unit,
    ) : RecyclerView.Adapter<ScanDeviceAdapter.VH>() {

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val name = itemView.findViewById<TextView>(R.id.textName)
            private val mac = itemView.findViewById<TextView>(R.id.textMac)
            private val rssi = itemView.findViewById<TextView>(R.id.textRssi)

            fun bind(device: ScannedDevice, onPick: (ScannedDevice) -> Unit) {
                // A device with no name shows a dash instead.
                name.text = device.name ?: "—"
                mac.text = device.mac
                rssi.text = itemView.context.getString(R.string.healthring_rssi, device.rssi)
                itemView.setOnClickListener { onPick(device) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ring_scan_device, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onPick)
        }
    }
}

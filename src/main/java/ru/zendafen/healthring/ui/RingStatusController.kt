package ru.zendafen.healthring.ui

import ru.zendafen.healthring.connection.HealthRingConnection
import ru.zendafen.healthring.model.RingScanListener
import ru.zendafen.healthring.model.RingStatusListener
import ru.zendafen.healthring.model.ScannedDevice

/**
 * Связывает [HealthRingConnection] с [RingStatusRenderer].
 *
 * @param connection единый клиент BLE-кольца
 * @param renderer стратегия отображения статуса
 * @param scanListener колбэк для отображения найденных устройств (опционально)
 * @param uiMapper маппер сырого статуса в модель UI
 * @param scanStartInterceptor вызывается перед поиском; `false` — отменить нажатие
 */
class RingStatusController(
    private val connection: HealthRingConnection,
    private val renderer: RingStatusRenderer,
    private val scanListener: RingStatusScanListener? = null,
    private val uiMapper: RingStatusUiMapper = RingStatusUiMapper(),
    private val scanStartInterceptor: (() -> Boolean)? = null,
) {
    /**
     * Колбэк обновления списка найденных BLE-устройств.
     */
    fun interface RingStatusScanListener {
        fun onDevicesChanged(devices: List<ScannedDevice>)
    }
    private var bound = false

    /**
     * Both listeners are stored as fields, so unbind can remove the same instances that bind
     * registered.
     */
    private val statusListener = RingStatusListener { status ->
        renderer.render(uiMapper.toUiModel(status))
    }

    private val deviceScanListener = RingScanListener {
        // The callback's own arguments are ignored, and the full current list is always read from
        // connection.
        scanListener?.onDevicesChanged(connection.getScannedDevices())
    }

    private val actionListener = object : RingStatusActionListener {
        override fun onReconnectClicked() {
            connection.forceReconnect()
        }

        override fun onDisconnectClicked() {
            connection.disconnect()
        }

        override fun onChangeDeviceClicked() {
            // The device is forgotten even if the interceptor then vetoes the scan.
            connection.forgetDevice()
            // With no interceptor, scanning is always allowed.
            val canScan = scanStartInterceptor?.invoke() ?: true
            if (canScan) connection.startScan()
        }

        override fun onScanStartClicked() {
            val canScan = scanStartInterceptor?.invoke() ?: true
            if (canScan) connection.startScan()
        }

        override fun onScanStopClicked() {
            connection.stopScan()
        }

        override fun onDeviceSelected(mac: String) {
            connection.connect(mac)
        }
    }

    /**
     * Подписывается на статус и список устройств, подключает коллбэки UI.
     */
    fun bind() {
        // The bound flag stops a repeated bind from registering the listeners twice, and stops a
        // repeated unbind from removing them twice.
        if (bound) return
        bound = true
        renderer.setActionListener(actionListener)
        connection.addStatusListener(statusListener)
        connection.addScanListener(deviceScanListener)
    }

    /**
     * Снимает подписки при уничтожении экрана.
     */
    fun unbind() {
        if (!bound) return
        bound = false
        connection.removeStatusListener(statusListener)
        connection.removeScanListener(deviceScanListener)
        renderer.setActionListener(null)
    }
}

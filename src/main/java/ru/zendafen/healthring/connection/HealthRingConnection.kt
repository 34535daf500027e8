package ru.zendafen.healthring.connection

import ru.zendafen.healthring.model.RingConnectCallback
import ru.zendafen.healthring.model.RingScanListener
import ru.zendafen.healthring.model.RingStatus
import ru.zendafen.healthring.model.RingStatusListener
import ru.zendafen.healthring.model.ScannedDevice

/**
 * Подключение к кольцу, скан эфира и статус.
 */
public interface HealthRingConnection {

    /** Список найденных при скане устройств. */
    public fun getScannedDevices(): List<ScannedDevice>

    /** Схема авторизации чипа текущего устройства. */
    public fun getChipScheme(): Int

    /**
     * Принудительное переподключение.
     * @param callback результат подключения (необязательный)
     */
    public fun forceReconnect(callback: RingConnectCallback? = null)

    /**
     * Переподключение к устройству.
     * @param callback результат подключения (необязательный)
     */
    public fun reconnect(callback: RingConnectCallback? = null)

    /**
     * Подключение по MAC.
     */
    public fun connect(mac: String, callback: RingConnectCallback? = null)

    /**
     * Starts a scan. Found devices are exposed through scannedDevices, and scan listeners are
     * notified.
     */
    public fun startScan()

    public fun stopScan()

    /** Очищает текущие найденные устройства. */
    public fun clearScannedDevices()

    /** Последний выбранный MAC. */
    public fun getLastSelectedMac(): String?
    public fun setLastSelectedMac(mac: String?)

    /**
     * Result of the chip authorization started by ensureChipAuthIfNeeded.
     */
    public fun getAuthPass(): Boolean

    public fun getStatus(): RingStatus

    /**
     * Name, MAC and firmware version of the bound device, kept until forgetDevice.
     */
    public fun getBindDeviceName(): String?
    public fun getBindDeviceMac(): String?
    public fun getBindDeviceVersion(): String?

    /**
     * Remove a listener with the same instance that was added.
     */
    public fun addScanListener(listener: RingScanListener)
    public fun removeScanListener(listener: RingScanListener)

    /**
     * Remove a listener with the same instance that was added.
     */
    public fun addStatusListener(listener: RingStatusListener)
    public fun removeStatusListener(listener: RingStatusListener)

    /** Устройство подключено и готово к работе. */
    public fun isReady(): Boolean

    /**
     * Closes the link. A reconnect must be requested explicitly with reconnect, connect or
     * forceReconnect.
     */
    public fun disconnect()

    /**
     * Запустить авторизацию чипа, если она требуется.
     */
    public fun ensureChipAuthIfNeeded()

    /** Автоматическое переподключение при старте с задержкой [delayMs]. */
    public fun scheduleAutoReconnectOnStartup(delayMs: Long = 400L)

    /** Забыть привязанное устройство. */
    public fun forgetDevice()

}

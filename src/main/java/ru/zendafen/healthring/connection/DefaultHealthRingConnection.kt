/*
 * Implements the ring connection on top of the vendor BLE client: scanning, connect, disconnect,
 * forced reconnect, forgetting the bound device and a one-time auto-reconnect after startup. SDK
 * callbacks can arrive on any thread and are posted to the main looper, where scan results are
 * collected and status listeners get a status rebuilt from the SDK. Shared flags coordinate these
 * methods: disconnect and forget block the startup reconnect, while connect and forceReconnect
 * turn SDK auto-reconnect back on. installGlobalListeners must be called once after construction
 * so that state changes and device data reach this class.
 */
package ru.zendafen.healthring.connection

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.gatt.Reconnect
import com.yucheng.ycbtsdk.response.BleConnectResponse
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse
import com.yucheng.ycbtsdk.response.BleScanResponse
import com.yucheng.ycbtsdk.utils.SPUtil

import java.util.concurrent.CopyOnWriteArraySet

import ru.zendafen.healthring.HealthRingConfig
import ru.zendafen.healthring.device.DeviceToAppDispatcher
import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.model.RingConnectCallback
import ru.zendafen.healthring.model.RingScanListener
import ru.zendafen.healthring.model.RingStatus
import ru.zendafen.healthring.model.RingStatusListener
import ru.zendafen.healthring.model.ScannedDevice

class DefaultHealthRingConnection(
    private val appContext: Context,
    private val config: HealthRingConfig,
) : HealthRingConnection {

    /**
     * Callbacks that touch listeners or the scan map are posted here so that they run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val statusListeners = CopyOnWriteArraySet<RingStatusListener>()
    private val scanListeners = CopyOnWriteArraySet<RingScanListener>()
    /**
     * Keyed by MAC in insertion order, so getScannedDevices returns devices in the order they were
     * first seen.
     */
    private val scannedDevices = LinkedHashMap<String, ScannedDevice>()
    /**
     * Fallback MAC for status and forceReconnect when the SDK reports no bound device.
     */
    private var lastSelectedMac: String? = null
    private var globalListenersInstalled = false
    /**
     * Set once the startup auto-reconnect has run or the user has disconnected; a state callback
     * with code 3 clears it again.
     */
    private var autoReconnectAttempted = false
    /**
     * Blocks the startup auto-reconnect until connect or forceReconnect clears it.
     */
    private var userRequestedDisconnect = false
    /**
     * True while a forced reconnect waits for its delayed connect; any further forceReconnect call
     * in that window returns without doing anything.
     */
    private var forceReconnectPending = false

    private val bleStateListener = BleConnectResponse { code ->
        if (code == 3) {
            // Clearing the flag lets a later attemptAutoReconnectOnStartup run again.
            autoReconnectAttempted = false
        }
        BleStateMapper.logTransition(
            "BLE_STATE_CALLBACK",
            code,
            mapOf(
                "mac" to YCBTClient.getBindDeviceMac(),
                "name" to YCBTClient.getBindDeviceName(),
            ),
        )
        // This runs on the SDK callback thread, so notifyStatusChanged reposts to main before any
        // listener is called.
        notifyStatusChanged()
    }

    private val deviceToAppListener = object : BleDeviceToAppDataResponse {
        override fun onDataResponse(dataType: Int, dataMap: HashMap<*, *>?) {
            // Flattens the SDK map to string keys plus dataType: dataType 5 with map {1=x} becomes
            // {dataType=5, "1"=x}, a null map yields only dataType, and a map key named dataType
            // overwrites the first entry.
            val payload = hashMapOf<String, Any?>()
            payload["dataType"] = dataType
            dataMap?.forEach { (key, value) ->
                payload[key.toString()] = value
            }
            RingDataLogger.appendSdkMap("DEVICE_TO_APP", payload)
            DeviceToAppDispatcher.dispatch(dataType, payload)
        }
    }

    /**
     * Scan results without a MAC are dropped.
     */
    private val scanCallback = BleScanResponse { _, scanDeviceBean ->
        val mac = scanDeviceBean?.deviceMac ?: return@BleScanResponse
        val device = ScannedDevice(
            mac = mac,
            name = scanDeviceBean.deviceName,
            rssi = scanDeviceBean.deviceRssi,
        )
        mainHandler.post {
            // putIfAbsent keeps the first record per MAC, so a later sighting with a new RSSI is
            // not stored, yet listeners are still called for every sighting.
            scannedDevices.putIfAbsent(mac, device)
            scanListeners.forEach { it.onDeviceFound(device) }
        }
    }

    fun installGlobalListeners() {
        // Prevents the same SDK listeners from being registered twice.
        if (globalListenersInstalled) return
        globalListenersInstalled = true
        YCBTClient.registerBleStateChange(bleStateListener)
        YCBTClient.deviceToApp(deviceToAppListener)
    }

    override fun addStatusListener(listener: RingStatusListener) {
        statusListeners.add(listener)
        // The new listener gets the current status at once, on the caller's thread, which is not
        // necessarily the main thread.
        listener.onStatusChanged(getStatus())
    }

    override fun removeStatusListener(listener: RingStatusListener) {
        statusListeners.remove(listener)
    }

    override fun getStatus(): RingStatus {
        val code = YCBTClient.connectState()
        // The MAC falls back to lastSelectedMac when the SDK has no bound device; the name has no
        // such fallback.
        return RingStatus(
            stateCode = code,
            state = BleStateMapper.toConnectionState(code),
            deviceMac = YCBTClient.getBindDeviceMac() ?: lastSelectedMac,
            deviceName = YCBTClient.getBindDeviceName(),
            isReady = BleStateMapper.isReady(code),
        )
    }

    override fun isReady(): Boolean = BleStateMapper.isReady(YCBTClient.connectState())

    override fun addScanListener(listener: RingScanListener) {
        scanListeners.add(listener)
        // Replays every device found so far, so a listener added mid-scan still sees the full
        // list.
        scannedDevices.values.forEach { listener.onDeviceFound(it) }
    }

    override fun removeScanListener(listener: RingScanListener) {
        scanListeners.remove(listener)
    }

    override fun getScannedDevices(): List<ScannedDevice> = scannedDevices.values.toList()

    override fun clearScannedDevices() {
        scannedDevices.clear()
    }

    override fun startScan() {
        // Each scan starts from an empty list, so devices from the previous scan are not replayed
        // to new listeners.
        clearScannedDevices()
        YCBTClient.startScanBle(scanCallback, 6)
    }

    override fun stopScan() {
        YCBTClient.stopScanBle()
    }

    override fun connect(mac: String, callback: RingConnectCallback?) {
        // Clears the user-disconnect flag and re-enables SDK auto-reconnect, which still stays off
        // when config.autoReconnect is false.
        userRequestedDisconnect = false
        setAutoReconnectEnabled(true)
        lastSelectedMac = mac
        stopScan()
        RingDataLogger.logTrafficRequest("connectBle", mapOf("mac" to mac))
        // The SDK result is handled on main: auth is retried when the code counts as ready,
        // listeners get the new status, and then the caller's callback gets the raw code.
        YCBTClient.connectBle(mac) { code ->
            mainHandler.post {
                RingDataLogger.appendEvent("CONNECT_CB", mapOf("code" to code, "mac" to mac))
                if (BleStateMapper.isReady(code)) {
                    ensureChipAuthIfNeeded()
                }
                notifyStatusChanged()
                callback?.onResult(code)
            }
        }
    }

    override fun disconnect() {
        userRequestedDisconnect = true
        // Marking the startup attempt as done keeps a pending scheduleAutoReconnectOnStartup from
        // reconnecting after this explicit disconnect.
        autoReconnectAttempted = true
        forceReconnectPending = false
        setAutoReconnectEnabled(false)
        stopScan()
        RingDataLogger.logTrafficRequest("disconnectBle")
        // Queued SDK commands are dropped before the link is closed.
        YCBTClient.resetQueue()
        YCBTClient.disconnectBle()
        notifyStatusChanged()
    }

    override fun reconnect(callback: RingConnectCallback?) {
        forceReconnect(callback)
    }

    override fun forceReconnect(callback: RingConnectCallback?) {
        // Example: with calls at 0 ms and 300 ms, the second returns here and only one connect
        // runs, at 600 ms.
        if (forceReconnectPending) return
        // The MAC is read now, before the disconnect below, so the delayed step reconnects to the
        // same device.
        val mac = YCBTClient.getBindDeviceMac() ?: lastSelectedMac
        userRequestedDisconnect = false
        setAutoReconnectEnabled(true)
        forceReconnectPending = true

        RingDataLogger.appendEvent(
            "FORCE_RECONNECT",
            mapOf("mac" to mac, "state" to YCBTClient.connectState()),
        )
        stopScan()
        YCBTClient.resetQueue()
        YCBTClient.disconnectBle()
        notifyStatusChanged()

        // The flag is cleared before connecting, so a callback that calls forceReconnect again can
        // schedule a new attempt. A disconnect or forgetDevice meanwhile clears it and cancels this.
        mainHandler.postDelayed({
            if (!forceReconnectPending) return@postDelayed
            forceReconnectPending = false
            // Without a known MAC the SDK's own reconnect is used; otherwise connect runs, which
            // again stops scanning and re-enables auto-reconnect.
            if (mac.isNullOrBlank()) {
                RingDataLogger.appendEvent("FORCE_RECONNECT_FALLBACK_SDK", emptyMap())
                YCBTClient.reconnectBle(
                    createConnectCallback("RECONNECT_BLE_CB", mac, callback),
                )
            } else {
                connect(mac, callback)
            }
        }, FORCE_RECONNECT_DELAY_MS)
    }

    override fun forgetDevice() {
        // The MAC is read before anything is cleared so that the FORGET_DEVICE event still records
        // it.
        val mac = YCBTClient.getBindDeviceMac() ?: lastSelectedMac
        userRequestedDisconnect = true
        autoReconnectAttempted = true
        forceReconnectPending = false
        setAutoReconnectEnabled(false)
        stopScan()
        YCBTClient.resetQueue()
        YCBTClient.disconnectBle()
        // Overwrites the SDK's saved bound MAC and name; lastSelectedMac is also cleared below.
        SPUtil.saveBindedDeviceMac("")
        SPUtil.saveBindedDeviceName("")
        lastSelectedMac = null
        clearScannedDevices()
        RingDataLogger.appendEvent("FORGET_DEVICE", mapOf("mac" to mac))
        notifyStatusChanged()
    }

    override fun scheduleAutoReconnectOnStartup(delayMs: Long) {
        // This only schedules the attempt; the checks run when the delay expires, so a disconnect
        // in between still prevents it.
        mainHandler.postDelayed({ attemptAutoReconnectOnStartup() }, delayMs)
    }

    private fun attemptAutoReconnectOnStartup() {
        if (autoReconnectAttempted || userRequestedDisconnect) return
        // The flag is set before the remaining checks, so the attempt is used up even when the
        // ring is already ready or no MAC is bound.
        autoReconnectAttempted = true
        if (isReady()) return
        val mac = YCBTClient.getBindDeviceMac()
        if (mac.isNullOrBlank()) return
        RingDataLogger.appendEvent("AUTO_RECONNECT_START", mapOf("mac" to mac))
        // Goes through forceReconnect, so it disconnects first and connects after the fixed delay.
        reconnect()
    }

    private fun setAutoReconnectEnabled(enabled: Boolean) {
        // The effective setting is the AND of both flags: enabled true with config.autoReconnect
        // false still turns the SDK helper off.
        Reconnect.getInstance().init(appContext, enabled && config.autoReconnect)
    }

    /**
     * Gives the SDK reconnect path the same main-thread handling as connect's callback, tagged
     * with the given event name.
     */
    private fun createConnectCallback(
        eventName: String,
        mac: String?,
        callback: RingConnectCallback?,
    ) = BleConnectResponse { code ->
        mainHandler.post {
            RingDataLogger.appendEvent(eventName, mapOf("code" to code, "mac" to mac))
            if (BleStateMapper.isReady(code)) {
                ensureChipAuthIfNeeded()
            }
            notifyStatusChanged()
            callback?.onResult(code)
        }
    }

    override fun getBindDeviceMac(): String? = YCBTClient.getBindDeviceMac()

    override fun getBindDeviceName(): String? = YCBTClient.getBindDeviceName()

    override fun getBindDeviceVersion(): String? = YCBTClient.getBindDeviceVersion()

    override fun getChipScheme(): Int = YCBTClient.getChipScheme()

    override fun getAuthPass(): Boolean = YCBTClient.getAuthPass()

    override fun ensureChipAuthIfNeeded() {
        // Acts only for chip scheme 3 when auth has not yet passed; in every other case nothing is
        // done.
        if (YCBTClient.getChipScheme() == 3 && !YCBTClient.getAuthPass()) {
            YCBTClient.setAuthPass(null)
            RingDataLogger.appendEvent("AUTH_RETRY", mapOf("chipScheme" to 3))
        }
    }

    override fun getLastSelectedMac(): String? = lastSelectedMac

    override fun setLastSelectedMac(mac: String?) {
        // Listeners are notified because getStatus may now report this MAC when the SDK has none
        // bound.
        lastSelectedMac = mac
        notifyStatusChanged()
    }

    private fun notifyStatusChanged() {
        // Makes listeners run on the main thread, whichever thread triggered the change.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { notifyStatusChangedOnMain() }
            return
        }
        notifyStatusChangedOnMain()
    }

    private fun notifyStatusChangedOnMain() {
        // The status is rebuilt from the SDK at notify time, so a posted notification reports the
        // state when it runs, not when it was queued.
        val status = getStatus()
        BleStateMapper.logTransition(
            "STATUS_NOTIFY",
            status.stateCode,
            mapOf(
                "isReadyField" to status.isReady,
                "state" to status.state.name,
                "mac" to status.deviceMac,
            ),
        )
        statusListeners.forEach { it.onStatusChanged(status) }
    }

    companion object {
        /**
         * Delay between the forced disconnect and the new connect attempt.
         */
        private const val FORCE_RECONNECT_DELAY_MS = 600L
    }
}

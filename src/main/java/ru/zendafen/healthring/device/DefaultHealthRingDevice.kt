/*
 * Most operations here call a static YCBTClient method. Each logs the request through
 * RingDataLogger first and hands the SDK a BleDataResponse built by wrap, which logs the raw reply
 * and maps it to a framework RingDataResponse. Catalogue commands go through SdkCommandCatalog,
 * and real-data listeners live in the global RealDataDispatcher. The ECG test feeds that
 * dispatcher itself while it runs, and its end reply calls rebindToSdk before reaching the caller.
 */
package ru.zendafen.healthring.device

import android.content.Context
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import com.yucheng.ycbtsdk.response.BleRealDataResponse
import ru.zendafen.healthring.connection.HealthRingConnection
import ru.zendafen.healthring.internal.SdkResponseMapper
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.model.RingDataCallback
import ru.zendafen.healthring.model.RingDataResponse

/**
 * Реализация [HealthRingDevice] поверх [YCBTClient] и [SdkResponseMapper].
 *
 * Передаваемые колбэки [RingDataCallback] и возвращаемые [RingDataResponse] —
 * модели фреймворка, не SDK-классы.
 */
internal class DefaultHealthRingDevice(
    private val appContext: Context,
    private val connection: HealthRingConnection
) : HealthRingDevice {

    /**
     * Built from the application context; listCommands and executeCommand both read this single
     * instance.
     */
    private val commandCatalog = SdkCommandCatalog(appContext)

    override fun listCommands(): List<SdkCommandDescriptor> = commandCatalog.list()

    override fun executeCommand(commandId: String, callback: RingDataCallback) {
        // The catalogue's raw code, ratio and map are mapped directly, without the traffic logging
        // that wrap adds to the other calls.
        commandCatalog.execute(commandId) { code, ratio, hashMap ->
            callback.onResponse(SdkResponseMapper.fromSdk(code, ratio, hashMap))
        }
    }

    override fun getAllRealData(callback: RingDataCallback) {
        // Each request logs its operation name and arguments before the SDK call, and passes the
        // same name to wrap so request and response log entries match.
        RingDataLogger.logTrafficRequest("getAllRealDataFromDevice")
        YCBTClient.getAllRealDataFromDevice(wrap("getAllRealDataFromDevice", callback))
    }

    override fun healthHistoryData(dataType: Int, callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest("healthHistoryData", mapOf("dataType" to dataType))
        YCBTClient.healthHistoryData(dataType, wrap("healthHistoryData", callback))
    }

    override fun collectHistoryListData(type: Int, callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest("collectHistoryListData", mapOf("type" to type))
        YCBTClient.collectHistoryListData(type, wrap("collectHistoryListData", callback))
    }

    override fun collectHistoryDataWithIndex(type: Int, index: Int, callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest("collectHistoryDataWithIndex", mapOf("type" to type, "index" to index))
        YCBTClient.collectHistoryDataWithIndex(type, index, wrap("collectHistoryDataWithIndex", callback))
    }

    override fun collectHistoryDataWithTimestamp(type: Int, timestamp: Long, callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest(
            "collectHistoryDataWithTimestamp",
            mapOf("type" to type, "timestamp" to timestamp)
        )
        YCBTClient.collectHistoryDataWithTimestamp(type, timestamp, wrap("collectHistoryDataWithTimestamp", callback))
    }

    /**
     * Arguments go to the SDK unchanged; this class does no range checking on switch or type.
     */
    override fun appStartMeasurement(switch: Int, type: Int, callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest("appStartMeasurement", mapOf("switch" to switch, "type" to type))
        YCBTClient.appStartMeasurement(
            switch,
            type,
            wrap("appStartMeasurement", callback)
        )
    }

    /**
     * Регистрирует слушателя в глобальном [RealDataDispatcher].
     */
    override fun appRegisterRealDataCallback(callback: (Int, Map<String, Any?>?) -> Unit) {
        // The subscription returned by addListener is discarded, so a listener added this way can
        // only be removed through removeRealDataListener.
        RealDataDispatcher.addListener(callback)
    }

    override fun addRealDataListener(listener: (Int, Map<String, Any?>?) -> Unit): RealDataSubscription {
        // Unlike appRegisterRealDataCallback, the subscription is handed back so the caller can
        // unsubscribe through it.
        return RealDataDispatcher.addListener(listener)
    }

    override fun removeRealDataListener(listener: (Int, Map<String, Any?>?) -> Unit) {
        RealDataDispatcher.removeListener(listener)
    }

    override fun settingHeartMonitor(mode: Int, intervalMinutes: Int, callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest(
            "settingHeartMonitor",
            mapOf("mode" to mode, "intervalMinutes" to intervalMinutes)
        )
        YCBTClient.settingHeartMonitor(
            mode,
            intervalMinutes,
            wrap("settingHeartMonitor", callback)
        )
    }

    override fun appRealSportFromDevice(enable: Int, callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest("appRealSportFromDevice", mapOf("enable" to enable))
        YCBTClient.appRealSportFromDevice(enable, wrap("appRealSportFromDevice", callback))
    }

    /**
     * The cast below is unchecked because generics are erased: any non-null HashMap passes as
     * Map<String, Any?> whatever its key types, and only a null map yields null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun appEcgTestStart(
        callback: RingDataCallback,
        realTimeCallback: (Int, Map<String, Any?>?) -> Unit
    ) {
        RingDataLogger.logTrafficRequest("appEcgTestStart")
        YCBTClient.appEcgTestStart(
            wrap("appEcgTestStart", callback),
            object : BleRealDataResponse {
                // Each ECG frame is logged, given to realTimeCallback, then republished through
                // RealDataDispatcher so general real-data listeners see it too; if
                // realTimeCallback throws, the republish is skipped.
                override fun onRealDataResponse(dataType: Int, hashMap: HashMap<*, *>?) {
                    val map = hashMap as? Map<String, Any?>
                    RingDataLogger.logTrafficRealData(dataType, map)
                    realTimeCallback(dataType, map)
                    RealDataDispatcher.dispatchFromExternal(dataType, map)
                }
            }
        )
    }

    override fun appEcgTestEnd(callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest("appEcgTestEnd")
        // The inner callback runs rebindToSdk before forwarding, so the rebind has happened by the
        // time the caller sees the end response, whatever its code.
        YCBTClient.appEcgTestEnd(wrap("appEcgTestEnd", RingDataCallback { response ->
            RealDataDispatcher.rebindToSdk()
            callback.onResponse(response)
        }))
    }

    override fun releaseExclusiveModes(reason: String, onDone: (() -> Unit)?) {
        // Delegates with this instance; which modes get released is decided inside
        // RingMeasurementCleanup.
        RingMeasurementCleanup.releaseExclusiveModes(this, reason, onDone)
    }

    override fun settingRestoreFactory(callback: RingDataCallback) {
        RingDataLogger.logTrafficRequest("settingRestoreFactory")
        YCBTClient.settingRestoreFactory(wrap("settingRestoreFactory", callback))
    }

    /** Логирует ответ SDK и передаёт его в [callback] в виде модели фреймворка. */
    private fun wrap(operation: String, callback: RingDataCallback): BleDataResponse {
        // A null map is passed through to the logger and the mapper.
        return BleDataResponse { code, ratio, hashMap ->
            RingDataLogger.logTrafficResponse(operation, code, ratio, hashMap)
            // Logging comes before mapping, so the raw code and map reach the log even if the
            // caller's callback throws.
            callback.onResponse(SdkResponseMapper.fromSdk(code, ratio, hashMap))
        }
    }
}

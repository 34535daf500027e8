/*
 * Exposes a fixed set of YCBTClient SDK calls as commands that can be listed and then run by
 * string id. Each command is an Entry: a descriptor plus a lambda that starts the SDK call with a
 * response callback. execute finds the entry by id, logs the request, and passes the SDK a
 * wrapping callback that logs the response before handing it to the caller. The command list and
 * its id lookup map are built once, when the catalog is constructed. A separate top-level function
 * returns an ordered list of device-info steps that reuse a subset of the same SDK calls.
 */
package ru.zendafen.healthring.device

import android.content.Context
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import ru.zendafen.healthring.logging.RingDataLogger

class SdkCommandCatalog(private val appContext: Context) {
    /**
     * Insertion order here is the order list() returns; built during construction, so each lambda
     * captures appContext.
     */
    private val entries: List<Entry> = buildList {
        add(entry("settingTime", "settingTime") { YCBTClient.settingTime(it) })
        add(entry("getDeviceInfo", "getDeviceInfo") { YCBTClient.getDeviceInfo(it) })
        add(entry("getDeviceName", "getDeviceName") { YCBTClient.getDeviceName(it) })
        add(entry("getDeviceUserConfig", "getDeviceUserConfig") { YCBTClient.getDeviceUserConfig(it) })
        add(entry("getChipScheme", "getChipScheme") { YCBTClient.getChipScheme(it) })
        add(entry("getThemeInfo", "getThemeInfo") { YCBTClient.getThemeInfo(it) })
        add(entry("getDeviceScreenInfo", "getDeviceScreenInfo") { YCBTClient.getDeviceScreenInfo(it) })
        add(entry("getScreenParameters", "getScreenParameters") { YCBTClient.getScreenParameters(it) })
        add(entry("getScreenInfo", "getScreenInfo") { YCBTClient.getScreenInfo(it) })
        add(entry("getRealTemp", "getRealTemp") { YCBTClient.getRealTemp(it) })
        add(entry("getRealBloodOxygen", "getRealBloodOxygen") { YCBTClient.getRealBloodOxygen(it) })
        add(entry("getCurrentAmbientLightIntensity", "getCurrentAmbientLightIntensity") { YCBTClient.getCurrentAmbientLightIntensity(it) })
        add(entry("getCurrentAmbientTempAndHumidity", "getCurrentAmbientTempAndHumidity") { YCBTClient.getCurrentAmbientTempAndHumidity(it) })
        add(entry("getCurrentSystemWorkingMode", "getCurrentSystemWorkingMode") { YCBTClient.getCurrentSystemWorkingMode(it) })
        add(entry("getNowStep", "getNowStep") { YCBTClient.getNowStep(it) })
        add(entry("getElectrodeLocationInfo", "getElectrodeLocationInfo") { YCBTClient.getElectrodeLocationInfo(it) })
        add(entry("getEventReminderInfo", "getEventReminderInfo") { YCBTClient.getEventReminderInfo(it) })
        add(entry("getHistoryOutline", "getHistoryOutline") { YCBTClient.getHistoryOutline(it) })
        add(entry("getScheduleInfo", "getScheduleInfo") { YCBTClient.getScheduleInfo(it) })
        add(entry("getStatusOfManualMode", "getStatusOfManualMode") { YCBTClient.getStatusOfManualMode(it) })
        add(entry("getUploadConfigurationInfoOfReminder", "getUploadConfigurationInfoOfReminder") { YCBTClient.getUploadConfigurationInfoOfReminder(it) })
        add(entry("getAllRealDataFromDevice", "getAllRealDataFromDevice") { YCBTClient.getAllRealDataFromDevice(it) })
        add(entry("collectEcgList", "collectEcgList") { YCBTClient.collectEcgList(it) })
        add(entry("collectPpgList", "collectPpgList") { YCBTClient.collectPpgList(it) })
        // Each pair yields one collectHistoryListData command. hex.toString(16) adds no zero
        // padding, so 0x05 gives the id "collectHistoryListData(0x5)" and the label
        // "collectHistoryListData 0x5 (Magnetometer)".
        val collectTypes = listOf(
            0x00 to "ECG",
            0x01 to "PPG",
            0x02 to "Accel3",
            0x03 to "Accel6",
            0x04 to "Accel9",
            0x05 to "Magnetometer",
            0x06 to "InflatedBP",
            0x07 to "PPI",
        )
        for ((hex, name) in collectTypes) {
            // The id omits the display name, so callers must pass the unpadded hex form exactly as
            // built here.
            add(entry("collectHistoryListData(0x${hex.toString(16)})", "collectHistoryListData 0x${hex.toString(16)} ($name)") {
                YCBTClient.collectHistoryListData(hex, it)
            })
        }
        // The type arguments come from SdkDataTypes; the id strings only name them and are not
        // checked against their values.
        add(entry("healthHistoryData(Health_HistorySport)", "healthHistoryData Sport") { YCBTClient.healthHistoryData(SdkDataTypes.healthHistorySport, it) })
        add(entry("healthHistoryData(Health_HistorySleep)", "healthHistoryData Sleep") { YCBTClient.healthHistoryData(SdkDataTypes.healthHistorySleep, it) })
        add(entry("healthHistoryData(Health_HistoryHeart)", "healthHistoryData Heart") { YCBTClient.healthHistoryData(SdkDataTypes.healthHistoryHeart, it) })
        add(entry("healthHistoryData(Health_HistoryBlood)", "healthHistoryData Blood") { YCBTClient.healthHistoryData(SdkDataTypes.healthHistoryBlood, it) })
        add(entry("healthHistoryData(Health_HistoryAll)", "healthHistoryData All (combined)") { YCBTClient.healthHistoryData(SdkDataTypes.healthHistoryAll, it) })
        add(entry("healthHistoryData(Health_HistoryComprehensiveMeasureData)", "healthHistoryData Comprehensive") { YCBTClient.healthHistoryData(SdkDataTypes.healthHistoryComprehensive, it) })
        // The only command whose SDK call takes the application Context besides the callback.
        add(entry("getDeviceContacts", "getDeviceContacts") { YCBTClient.getDeviceContacts(appContext, it) })
        // The Russian label text is a warning that this command resets the ring to factory
        // settings; it is run like every other entry, with no confirmation in this class.
        add(entry("settingRestoreFactory", "settingRestoreFactory — СБРОС КОЛЬЦА (заводские)") { YCBTClient.settingRestoreFactory(it) })
    }

    /**
     * associateBy keeps the last entry for a repeated id; the ids above are distinct, so every
     * entry can be reached by its id.
     */
    private val byId: Map<String, Entry> = entries.associateBy { it.descriptor.id }

    /**
     * Exposes only the descriptors; the lambdas stay private to this class.
     */
    fun list(): List<SdkCommandDescriptor> = entries.map { it.descriptor }

    /**
     * An unknown id throws IllegalArgumentException before anything is logged or sent.
     */
    fun execute(commandId: String, callback: BleDataResponse) {
        val entry = byId[commandId] ?: throw IllegalArgumentException("Unknown SDK command: $commandId")
        RingDataLogger.logTrafficRequest("sdkCommand/$commandId")
        // The request and response logs share the "sdkCommand/<id>" tag, so they can be paired.
        // The response is logged first and then forwarded unchanged to the caller's callback.
        entry.execute(BleDataResponse { code, ratio, hashMap ->
            RingDataLogger.logTrafficResponse("sdkCommand/$commandId", code, ratio, hashMap)
            callback.onDataResponse(code, ratio, hashMap)
        })
    }

    /**
     * Wraps id and label into a descriptor so the list above stays one line per command.
     */
    private fun entry(id: String, label: String, block: (BleDataResponse) -> Unit): Entry =
        Entry(SdkCommandDescriptor(id = id, label = label), block)

    /**
     * Pairs what callers see (the descriptor) with the SDK call that runs the command.
     */
    private data class Entry(
        val descriptor: SdkCommandDescriptor,
        val execute: (BleDataResponse) -> Unit,
    )
}

/**
 * Returns a new list on each call, in fixed order. These steps call the SDK directly, so they skip
 * the catalog's id lookup and traffic logging.
 */
internal fun buildDeviceInfoSteps(): List<DeviceInfoStep> = listOf(
    DeviceInfoStep(label = "getDeviceInfo", executeBle = { YCBTClient.getDeviceInfo(it) }),
    DeviceInfoStep(label = "getDeviceName", executeBle = { YCBTClient.getDeviceName(it) }),
    DeviceInfoStep(label = "getDeviceUserConfig", executeBle = { YCBTClient.getDeviceUserConfig(it) }),
    DeviceInfoStep(label = "getChipScheme", executeBle = { YCBTClient.getChipScheme(it) }),
    DeviceInfoStep(label = "getThemeInfo", executeBle = { YCBTClient.getThemeInfo(it) }),
    DeviceInfoStep(label = "getDeviceScreenInfo", executeBle = { YCBTClient.getDeviceScreenInfo(it) }),
    DeviceInfoStep(label = "getScreenParameters", executeBle = { YCBTClient.getScreenParameters(it) }),
    DeviceInfoStep(label = "getScreenInfo", executeBle = { YCBTClient.getScreenInfo(it) }),
    DeviceInfoStep(label = "getRealTemp", executeBle = { YCBTClient.getRealTemp(it) }),
    DeviceInfoStep(label = "getRealBloodOxygen", executeBle = { YCBTClient.getRealBloodOxygen(it) }),
    DeviceInfoStep(label = "getNowStep", executeBle = { YCBTClient.getNowStep(it) })
)

/*
 * Translates the SDK's raw integer BLE state codes into a RingConnectionState, log names, short
 * Russian labels and a diagnostic field map. diagnose builds that map from sdkStateName, isReady
 * and toConnectionState. logTransition adds caller extras to the map, writes one Logcat line, then
 * sends it to RingDataLogger's traffic log or its event log. Every RingDataLogger call is wrapped
 * in runCatching, so logger failures do not reach callers.
 */
package ru.zendafen.healthring.internal

import android.util.Log
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.model.RingConnectionState

/**
 * Маппинг кодов BLEState из SDK в понятный UI и логи.
 *
 * Коды: TimeOut=1, NotOpen=2, Disconnect=3, Disconnecting=4, Connecting=5, Connected=6,
 * ServicesDiscovered=7, CharacteristicDiscovered=8, CharacteristicNotification=9, ReadWriteOK=10
 */
object BleStateMapper {

    private const val TAG = "HealthRingStatus"

    /**
     * Only 10 is READY, and the codes 5 through 9 all become CONNECTING. For example, 7
     * (ServicesDiscovered) gives CONNECTING, while 0 or 11 gives UNKNOWN.
     */
    fun toConnectionState(code: Int): RingConnectionState =
        when (code) {
            1 -> RingConnectionState.TIMEOUT
            2 -> RingConnectionState.BLUETOOTH_OFF
            3 -> RingConnectionState.DISCONNECTED
            4 -> RingConnectionState.DISCONNECTING
            10 -> RingConnectionState.READY
            in 5 until 10 -> RingConnectionState.CONNECTING
            else -> RingConnectionState.UNKNOWN
        }

    fun isReady(code: Int): Boolean = code == 10

    fun sdkStateName(code: Int): String =
        when (code) {
            1 -> "TimeOut"
            2 -> "NotOpen"
            3 -> "Disconnect"
            4 -> "Disconnecting"
            5 -> "Connecting"
            6 -> "Connected"
            7 -> "ServicesDiscovered"
            8 -> "CharacteristicDiscovered"
            9 -> "CharacteristicNotification"
            10 -> "ReadWriteOK"
            else -> "Unknown($code)"
        }

    /**
     * The three fixed constants appear in every map next to the derived values. For example, code
     * 9 gives inConnectingRange=true, isReady=false and connectionState=CONNECTING.
     */
    fun diagnose(code: Int): Map<String, Any?> = mapOf(
        "sdkCode" to code,
        "sdkStateName" to sdkStateName(code),
        "readWriteOkConst" to 10,
        "connectingConst" to 5,
        "notificationConst" to 9,
        "inConnectingRange" to (code in 5 until 10),
        "isReady" to isReady(code),
        "connectionState" to toConnectionState(code).name,
    )

    /** Логирует переход состояния в Logcat и в RingDataLogger. */
    fun logTransition(
        source: String,
        code: Int,
        extra: Map<String, Any?> = emptyMap(),
    ) {
        // With map plus, an extra entry replaces a diagnostic entry that has the same key. For
        // example, an extra "sdkCode" overrides the computed one.
        val fields = diagnose(code) + extra
        Log.i(TAG, "$source: ${formatPayload(fields)}")
        // If RingDataLogger throws, the exception is swallowed here, and the Logcat line above has
        // already been written.
        runCatching {
            // "source" is placed first, so an extra entry also named "source" overrides it.
            if (RingDataLogger.isTrafficLogEnabled()) {
                RingDataLogger.logTraffic(
                    kind = "BLE",
                    operation = source,
                    payload = mapOf("source" to source) + fields,
                )
            } else {
                RingDataLogger.appendEvent(
                    event = "BLE_STATUS",
                    fields = mapOf("source" to source) + fields,
                )
            }
        }
    }

    /**
     * Nothing here records earlier calls, so each call writes both the Logcat line and the event
     * again.
     */
    fun logSdkConstantsOnce() {
        Log.i(
            TAG,
            "SDK BLEState constants: TimeOut=1, NotOpen=2, " +
                "Disconnect=3, Disconnecting=4, " +
                "Connecting=5, Connected=6, " +
                "ServicesDiscovered=7, " +
                "CharacteristicDiscovered=8, " +
                "CharacteristicNotification=9, " +
                "ReadWriteOK=10",
        )
        runCatching {
            RingDataLogger.appendEvent(
                "BLE_SDK_CONSTANTS",
                mapOf(
                    "ReadWriteOK" to 10,
                    "Connecting" to 5,
                    "CharacteristicNotification" to 9,
                ),
            )
        }
    }

    /**
     * Entries are joined in map insertion order, for example "sdkCode=10,
     * sdkStateName=ReadWriteOK, readWriteOkConst=10, …".
     */
    private fun formatPayload(payload: Map<String, Any?>): String =
        payload.entries.joinToString(", ") { (k, v) -> "$k=$v" }

    /** Короткая русская подпись состояния. */
    fun labelRu(code: Int): String =
        when (code) {
            1 -> "Таймаут"
            2 -> "Bluetooth выключен или недоступен"
            3 -> "Отключено"
            4 -> "Отключается"
            5 -> "Устанавливается соединение"
            6 -> "Соединено (GATT)"
            7 -> "Сервисы найдены"
            8 -> "Характеристики найдены"
            9 -> "Включены уведомления"
            10 -> "Канал готов"
            else -> "Неизвестное состояние"
        }

    /** Короткая сводка состояния одной строкой. */
    fun summaryRu(code: Int): String =
        when {
            // isReady is checked first. Codes outside 1 through 10 fall through to labelRu, which
            // returns its unknown-state label.
            isReady(code) -> "Подключено"
            code == 1 -> "Таймаут Bluetooth"
            code == 2 -> "Включите Bluetooth"
            code == 3 -> "Не подключено"
            code == 4 -> "Отключается…"
            code in 5 until 10 -> "Идёт подключение…"
            else -> labelRu(code)
        }
}

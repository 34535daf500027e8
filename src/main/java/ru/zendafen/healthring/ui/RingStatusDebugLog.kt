/*
 * Writes two kinds of status diagnostics. logUiModel records a mapped UI model next to its raw
 * status and decoded state code, while logRender records the accent and colour actually drawn.
 * Each one builds a field map, prints it to logcat as comma-separated key=value pairs and also
 * passes it to RingDataLogger under its own event name.
 */
package ru.zendafen.healthring.ui

import android.util.Log
import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.model.RingConnectionState
import ru.zendafen.healthring.model.RingStatus

/**
 * Логирование маппера статуса кольца в UI.
 *
 * @property TAG тег для `adb logcat` (`HealthRingStatus`)
 */
internal object RingStatusDebugLog {
    private const val TAG = "HealthRingStatus"

    /**
     * Сравнивает сырой [RingStatus] с [RingStatusUiModel] после маппинга.
     */
    fun logUiModel(raw: RingStatus, model: RingStatusUiModel) {
        // linkedMapOf keeps insertion order, so the logcat line lists these fields in this order,
        // followed by the entries from diagnose.
        val fields = linkedMapOf<String, Any?>(
            "title" to model.title,
            "subtitle" to model.subtitle,
            "accent" to model.accent.name,
            "isReady" to model.isReady,
            "rawIsReady" to raw.isReady,
            "state" to model.state.name,
            "showProgress" to model.showProgressIndicator,
            "showConnectionActions" to model.showConnectionActions,
            "showScan" to (!model.showConnectionActions &&
                model.state != RingConnectionState.CONNECTING),
            "mac" to model.deviceMac,
        ).apply {
            // Entries from diagnose are added last and replace any field above that has the same
            // key.
            putAll(BleStateMapper.diagnose(raw.stateCode))
        }
        Log.i(TAG, "uiModel: ${fields.entries.joinToString { "${it.key}=${it.value}" }}")
        // Any exception from the event logger is discarded, so a failing log write never breaks
        // mapping or rendering; the logcat line has already been written by then.
        runCatching {
            RingDataLogger.appendEvent("STATUS_UI_MODEL", fields)
        }
    }

    /**
     * Логирует фактически отрисованный цвет и заголовок.
     */
    fun logRender(
        model: RingStatusUiModel,
        accentUsed: RingStatusAccent,
        colorHex: String,
    ) {
        val fields = mapOf(
            "title" to model.title,
            "accentUsed" to accentUsed.name,
            "colorHex" to colorHex,
            "isReady" to model.isReady,
            "modelAccent" to model.accent.name,
            "sdkCode" to model.stateCode,
        )
        Log.i(TAG, "render: ${fields.entries.joinToString { "${it.key}=${it.value}" }}")
        runCatching {
            RingDataLogger.appendEvent("STATUS_UI_RENDER", fields)
        }
    }
}

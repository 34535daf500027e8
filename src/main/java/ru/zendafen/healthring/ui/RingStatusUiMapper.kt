/*
 * Converts a RingStatus into the RingStatusUiModel that renderers draw. Readiness is taken first
 * and then drives the accent, whether connection buttons show, the hint and the closing line of
 * the technical text. Each model built is also passed to RingStatusDebugLog.
 */
package ru.zendafen.healthring.ui

import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.model.RingConnectionState
import ru.zendafen.healthring.model.RingStatus

class RingStatusUiMapper {
    fun toUiModel(status: RingStatus): RingStatusUiModel {
        val code = status.stateCode
        // A ring counts as ready if either the status flag or the mapped SDK code says so.
        val deviceReady = status.isReady || BleStateMapper.isReady(code)
        val showActions = shouldShowConnectionActions(status, deviceReady)
        // Branches are checked in order, so a ready ring gets READY even while its state is still
        // CONNECTING.
        val accent = when {
            deviceReady -> RingStatusAccent.READY
            status.state == RingConnectionState.CONNECTING -> RingStatusAccent.PROGRESS
            status.state == RingConnectionState.TIMEOUT ||
                status.state == RingConnectionState.BLUETOOTH_OFF ->
                RingStatusAccent.ERROR
            else -> RingStatusAccent.IDLE
        }
        val pillSubtitle = buildString {
            append(BleStateMapper.labelRu(code))
            // The MAC is appended only when buttons show, giving "<label> · <mac>"; otherwise the
            // subtitle is just the label.
            if (showActions) status.deviceMac?.let { append(" · ").append(it) }
        }
        // Holds the label, raw SDK code and state name, then MAC and name lines only when
        // non-null, and a note when ready.
        val technical = buildString {
            append(BleStateMapper.labelRu(code))
            append(" — код SDK: ").append(code)
            append(" (").append(BleStateMapper.sdkStateName(code)).append(")")
            status.deviceMac?.let { append("\nMAC: ").append(it) }
            status.deviceName?.let { append("\nИмя: ").append(it) }
            if (deviceReady) {
                append("\n\nКанал готов — можно отправлять команды к кольцу.")
            }
        }
        return RingStatusUiModel(
            state = status.state,
            stateCode = code,
            title = BleStateMapper.summaryRu(code),
            subtitle = pillSubtitle,
            detailText = technical,
            deviceMac = status.deviceMac,
            deviceName = status.deviceName,
            isReady = deviceReady,
            showConnectionActions = showActions,
            connectionHint = connectionHint(status, deviceReady, showActions),
            accent = accent,
            showProgressIndicator = status.state == RingConnectionState.CONNECTING,
        ).also { RingStatusDebugLog.logUiModel(status, it) }
    }

    /** Кнопки всегда при готовности, иначе только при наличии MAC и состоянии не DISCONNECTED/BLUETOOTH_OFF. */
    private fun shouldShowConnectionActions(
        status: RingStatus,
        deviceReady: Boolean,
    ): Boolean = when {
        // Examples: ready with no MAC gives true; CONNECTING with a MAC gives true; DISCONNECTED
        // with a MAC gives false; any non-ready state with a blank MAC gives false.
        deviceReady -> true
        status.deviceMac.isNullOrBlank() -> false
        status.state == RingConnectionState.DISCONNECTED ||
            status.state == RingConnectionState.BLUETOOTH_OFF -> false
        else -> true
    }

    private fun connectionHint(
        status: RingStatus,
        deviceReady: Boolean,
        showConnectionActions: Boolean,
    ): String? {
        // The hint is null whenever the buttons are hidden, so it only ever appears next to them.
        if (!showConnectionActions) return null
        return when {
            // Ready is checked before CONNECTING, matching the accent priority above.
            deviceReady -> "Если команды не проходят — нажмите «Переподключить»."
            status.state == RingConnectionState.CONNECTING ->
                "Подключение затянулось? Нажмите «Отключить» или «Сменить кольцо»."
            else -> "Соединение нестабильно — переподключите или смените кольцо."
        }
    }
}

package ru.zendafen.healthring.ui

import ru.zendafen.healthring.model.RingConnectionState

/**
 * Модель карточки статуса, построенная [RingStatusUiMapper].
 */
data class RingStatusUiModel(
    val state: RingConnectionState,
    val stateCode: Int,
    val title: String,
    val subtitle: String,
    val detailText: String,
    val deviceMac: String?,
    val deviceName: String?,
    val isReady: Boolean,
    val showConnectionActions: Boolean,
    val connectionHint: String?,
    val accent: RingStatusAccent,
    val showProgressIndicator: Boolean,
)

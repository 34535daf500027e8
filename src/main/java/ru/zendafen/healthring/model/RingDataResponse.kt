package ru.zendafen.healthring.model

/**
 * Ответ SDK.
 *
 * @param code код ответа SDK
 * @param ratio прогресс
 * @param data данные SDK (может быть null)
 */
data class RingDataResponse(
    val code: Int,
    val ratio: Float,
    val data: Map<String, Any?>?,
)

package ru.zendafen.healthring.device

/**
 * Один замер ЧСС.
 *
 * @param timeMs время замера, мс epoch
 * @param bpm удары в минуту
 * @param source откуда пришёл замер (тип real-data или команда)
 */
data class HeartRateSample(
    val timeMs: Long,
    val bpm: Int,
    val source: String,
)

/*
 * Immutable snapshot of an ECG session's stage, message, RR and batch counts, elapsed and
 * remaining time, plus nullable last heart, HRV, data-type and status readings.
 */
package ru.zendafen.healthring.ecg

data class EcgSessionSnapshot(
    val stage: EcgStage,
    val message: String,
    val rrCount: Int,
    val ecgBatchCount: Int,
    val elapsedMs: Long,
    val remainingMs: Long,
    val lastHeart: Int?,
    val lastHrv: Int?,
    val lastDataType: Int?,
    val lastStatus: Map<String, Any?>?
)

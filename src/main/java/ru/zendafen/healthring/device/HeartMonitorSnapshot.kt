/*
 * Holds one immutable view of heart-monitoring state, with data-class equality and copy.
 */
package ru.zendafen.healthring.device

data class HeartMonitorSnapshot(
    val monitoring: Boolean,
    val phase: HeartMonitorPhase,
    val nextRequestAtMs: Long?,
    val inFlight: Boolean,
    val pollIntervalSec: Int,
    val message: String? = null
)

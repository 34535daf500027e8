/*
 * Phases that the heart screen maps to its status and instruction texts.
 */
package ru.zendafen.healthring.device

/** Фаза опроса пульса. */
enum class HeartMonitorPhase {
    Idle,
    Disconnected,
    Waiting,
    Requesting,
    Received,
    NoResponse,
}

/*
 * Stages of an ECG/HRV session, including error and contact-loss outcomes.
 */
package ru.zendafen.healthring.ecg

/** Этап ECG/HRV сессии. */
enum class EcgStage {
    Idle,
    WaitingContact,
    Calibration,
    Measuring,
    Finished,
    Error,
    ContactLost,
}

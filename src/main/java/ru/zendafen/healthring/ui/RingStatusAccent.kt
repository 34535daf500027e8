package ru.zendafen.healthring.ui

/** Цветовой акцент карточки статуса. */
enum class RingStatusAccent {
    READY,
    PROGRESS,
    IDLE,
    ERROR,
}

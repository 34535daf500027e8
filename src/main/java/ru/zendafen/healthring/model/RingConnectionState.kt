package ru.zendafen.healthring.model

/** Состояние связи с кольцом, выведенное из кода BLEState SDK. */
enum class RingConnectionState {
    TIMEOUT,
    BLUETOOTH_OFF,
    DISCONNECTED,
    DISCONNECTING,
    CONNECTING,
    READY,
    UNKNOWN,
}

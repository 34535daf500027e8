package ru.zendafen.healthring.model

/** Результат подключения: сырой код BLEState SDK. */
fun interface RingConnectCallback {
    fun onResult(code: Int)
}

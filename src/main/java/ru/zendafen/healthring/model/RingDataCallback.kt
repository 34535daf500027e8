package ru.zendafen.healthring.model

/** Ответ SDK на команду в модели фреймворка. */
fun interface RingDataCallback {
    fun onResponse(response: RingDataResponse)
}

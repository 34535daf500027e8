package ru.zendafen.healthring.model

/** Слушатель изменений статуса подключения. */
fun interface RingStatusListener {
    fun onStatusChanged(status: RingStatus)
}

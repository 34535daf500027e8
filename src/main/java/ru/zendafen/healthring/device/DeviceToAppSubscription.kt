package ru.zendafen.healthring.device

/** Подписка на данные, которые кольцо шлёт само; [unsubscribe] снимает листенер. */
fun interface DeviceToAppSubscription {
    fun unsubscribe()
}

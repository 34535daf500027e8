package ru.zendafen.healthring.device

/** Подписка на real-data; [unsubscribe] снимает листенер. */
fun interface RealDataSubscription {
    fun unsubscribe()
}

/*
 * Keeps one process-wide set of listeners for incoming device data; dispatch calls each of them in
 * turn.
 */
package ru.zendafen.healthring.device

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Рассылка входящих данных с устройства подписчикам.
 */
internal object DeviceToAppDispatcher {

    /**
     * A copy-on-write set lets listeners be added or removed during dispatch, and adding the same
     * lambda twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<(Int, Map<String, Any?>?) -> Unit>()

    fun dispatch(dataType: Int, dataMap: Map<String, Any?>?) {
        listeners.forEach { listener ->
            try {
                listener(dataType, dataMap)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    fun addListener(listener: (Int, Map<String, Any?>?) -> Unit): DeviceToAppSubscription {
        listeners.add(listener)
        return DeviceToAppSubscription { removeListener(listener) }
    }

    fun removeListener(listener: (Int, Map<String, Any?>?) -> Unit) {
        listeners.remove(listener)
    }
}

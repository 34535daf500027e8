/*
 * Fans SDK real-time data events out to a set of listener lambdas. The one sdkCallback object logs
 * each event through RingDataLogger and then calls every listener, while dispatchFromExternal
 * delivers an event the same way without logging. addListener registers the callback with the SDK
 * before it adds the listener, and returns a subscription that removes that listener.
 */
package ru.zendafen.healthring.device

import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleRealDataResponse
import java.util.concurrent.CopyOnWriteArraySet
import ru.zendafen.healthring.logging.RingDataLogger

/**
 * Единственная регистрация [YCBTClient.appRegisterRealDataCallBack]; остальное — листенеры.
 */
object RealDataDispatcher {
    /**
     * A copy-on-write set lets listeners be added or removed during dispatch without breaking
     * iteration; adding the same lambda instance twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<(Int, Map<String, Any?>?) -> Unit>()
    private var registeredWithSdk = false

    private val sdkCallback = object : BleRealDataResponse {
        override fun onRealDataResponse(dataType: Int, hashMap: HashMap<*, *>?) {
            // The cast does not check key or value types, and a null payload reaches listeners as
            // null.
            @Suppress("UNCHECKED_CAST")
            val map = hashMap as? Map<String, Any?>
            RingDataLogger.logTrafficRealData(dataType, map)
            listeners.forEach { listener ->
                try {
                    listener(dataType, map)
                } catch (e: Exception) {
                }
            }
        }
    }

    @Synchronized
    fun ensureRegistered() {
        rebindToSdk()
    }

    /** Повторная регистрация колбэка в SDK. */
    @Synchronized
    fun rebindToSdk() {
        YCBTClient.appRegisterRealDataCallBack(sdkCallback)
        registeredWithSdk = true
    }

    /**
     * Транслирует событие в листенеры без логирования.
     */
    fun dispatchFromExternal(dataType: Int, map: Map<String, Any?>?) {
        listeners.forEach { listener ->
            try {
                listener(dataType, map)
            } catch (e: Exception) {
            }
        }
    }

    /** @return подписка, снимающая этот листенер */
    fun addListener(listener: (dataType: Int, map: Map<String, Any?>?) -> Unit): RealDataSubscription {
        ensureRegistered()
        listeners.add(listener)
        // Removal relies on lambda equality, so the exact instance passed in must be the one
        // removed.
        return RealDataSubscription { removeListener(listener) }
    }

    fun removeListener(listener: (dataType: Int, map: Map<String, Any?>?) -> Unit) {
        listeners.remove(listener)
    }

    /** Есть ли активные листенеры. */
    fun hasListeners(): Boolean = listeners.isNotEmpty()
}

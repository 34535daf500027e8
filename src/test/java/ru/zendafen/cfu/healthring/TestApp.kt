package ru.zendafen.cfu.healthring

import androidx.core.content.FileProvider
import com.yucheng.ycbtsdk.sim.RingSimulator
import java.util.concurrent.atomic.AtomicReference
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.device.RealDataDispatcher
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.service.HealthRingServiceClient

/**
 * The app as a fresh process starts it. Robolectric keeps the ring layer's singletons from one test
 * to the next, so they are emptied first; then HealthRingApp initialises the layer as usual.
 */
class TestApp : HealthRingApp() {
    override fun onCreate() {
        RingSimulator.reset()
        setStatic(HealthRingManager::class.java, "initialized", false)
        (getStatic(RingDataLogger::class.java, "appContext") as AtomicReference<*>).set(null)
        (getStatic(RingDataLogger::class.java, "trafficSessionFile") as AtomicReference<*>).set(null)
        setStatic(HealthRingServiceClient::class.java, "service", null)
        setStatic(HealthRingServiceClient::class.java, "bound", false)
        (getStatic(HealthRingServiceClient::class.java, "connectionListeners") as MutableSet<*>).clear()
        (getStatic(RealDataDispatcher::class.java, "listeners") as MutableSet<*>).clear()
        (getStatic(Class.forName("ru.zendafen.healthring.device.DeviceToAppDispatcher"), "listeners") as MutableSet<*>).clear()
        // FileProvider keeps the roots of the previous test's data folders.
        (getStatic(FileProvider::class.java, "sCache") as MutableMap<*, *>).clear()
        super.onCreate()
    }

    private fun getStatic(cls: Class<*>, name: String): Any? =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun setStatic(cls: Class<*>, name: String, value: Any?) {
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}

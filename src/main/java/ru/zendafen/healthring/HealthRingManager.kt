/*
 * Sets up a process-wide entry point that, on the first initialize call, starts the ring logger,
 * initializes the vendor BLE client and its reconnect helper, and then builds the connection, the
 * device wrapper over it and the two preference stores. Global SDK listeners are installed only
 * after the connection and device exist, and the real-data dispatcher is registered last. The
 * lateinit properties can be read and the foreground service started only after initialize has
 * run.
 */
package ru.zendafen.healthring

import android.content.Context

import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.gatt.Reconnect

import ru.zendafen.healthring.connection.DefaultHealthRingConnection
import ru.zendafen.healthring.connection.HealthRingConnection
import ru.zendafen.healthring.device.DefaultHealthRingDevice
import ru.zendafen.healthring.device.HealthRingDevice
import ru.zendafen.healthring.device.RealDataDispatcher
import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.prefs.HeartRingPreferences
import ru.zendafen.healthring.prefs.RingLoggingPreferences
import ru.zendafen.healthring.service.HealthRingForegroundService
import ru.zendafen.healthring.service.HealthRingServiceClient

/**
 * Точка входа в SDK.
 */
object HealthRingManager {

    private var initialized = false

    lateinit var connection: HealthRingConnection
        private set

    lateinit var preferences: HeartRingPreferences
        private set

    lateinit var logging: RingLoggingPreferences
        private set

    lateinit var device: HealthRingDevice
        private set

    fun initialize(context: Context, config: HealthRingConfig = HealthRingConfig()) {
        // Repeat calls return here, so a different config passed after a successful setup has no
        // effect.
        if (initialized) return

        // The application context is used so the long-lived singleton never holds on to an
        // Activity.
        val appContext = context.applicationContext
        RingDataLogger.init(appContext)

        BleStateMapper.logSdkConstantsOnce()

        // Both SDK singletons start with the configured flag; the connection later re-initializes
        // the reconnect helper on every connect, disconnect and forget.
        YCBTClient.initClient(appContext, config.autoReconnect)
        Reconnect.getInstance().init(appContext, config.autoReconnect)

        val impl = DefaultHealthRingConnection(appContext, config)
        connection = impl
        device = DefaultHealthRingDevice(appContext, impl)
        preferences = HeartRingPreferences(appContext)
        logging = RingLoggingPreferences(appContext)
        impl.installGlobalListeners()

        RealDataDispatcher.ensureRegistered()

        // This is set only after every step has succeeded, so if a step throws, the flag stays
        // false and the next call runs the whole setup again.
        initialized = true
    }

    val isInitialized: Boolean
        get() = initialized

    fun requireInitialized() {
        if (!initialized) {
            throw IllegalStateException("Call HealthRingManager.initialize() first")
        }
    }

    /**
     * Запускает foreground-сервис. Опционально передаёт сервису класс Activity для запуска.
     */
    fun ensureForegroundService(
        context: Context,
        launchActivityClass: Class<*>? = null,
    ) {
        // Throws IllegalStateException before any service is started when initialize has not run.
        requireInitialized()
        HealthRingForegroundService.start(context)
        if (launchActivityClass != null) {
            // The Activity class is passed to the service through the service client; when it is
            // null, the service is only started.
            HealthRingServiceClient.withService { service ->
                service.setLaunchActivityClass(launchActivityClass)
            }
        }
    }
}

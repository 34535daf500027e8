package ru.zendafen.healthring.device

import ru.zendafen.healthring.model.RingDataCallback

/**
 * Операции с устройством и данными через типы фреймворка:
 * [RingDataCallback], [RingDataResponse].
 *
 * Для произвольных методов SDK используйте [executeCommand].
 */
public interface HealthRingDevice {

    /* ---------------------------
     * Произвольные команды SDK
     * --------------------------- */

    /**
     * Каталог доступных SDK-команд.
     */
    public fun listCommands(): List<SdkCommandDescriptor>

    /**
     * Выполнить SDK-команду по id из [listCommands].
     * Результат приходит в общей модели [RingDataResponse].
     */
    public fun executeCommand(commandId: String, callback: RingDataCallback)

    /* ---------------------------
     * Real-time (колбэки)
     * --------------------------- */

    /** Запрос всех текущих данных с устройства. */
    public fun getAllRealData(callback: RingDataCallback)

    /* ---------------------------
     * Исторические данные
     * --------------------------- */

    /** Исторические health-данные указанного типа. */
    public fun healthHistoryData(dataType: Int, callback: RingDataCallback)

    /**
     * History reads by type, by index or by timestamp; each result is delivered as a
     * RingDataResponse.
     */
    public fun collectHistoryListData(type: Int, callback: RingDataCallback)
    public fun collectHistoryDataWithIndex(type: Int, index: Int, callback: RingDataCallback)
    public fun collectHistoryDataWithTimestamp(type: Int, timestamp: Long, callback: RingDataCallback)

    /* ---------------------------
     * Измерения (единый appStartMeasurement)
     * --------------------------- */

    /**
     * Запуск/остановка измерения указанного типа.
     */
    public fun appStartMeasurement(switch: Int, type: Int, callback: RingDataCallback)

    /**
     * Подписка на поток real-data.
     */
    public fun addRealDataListener(listener: (Int, Map<String, Any?>?) -> Unit): RealDataSubscription
    /**
     * Регистрация слушателя real-data (аналог [addRealDataListener] без возврата подписки).
     */
    public fun appRegisterRealDataCallback(callback: (Int, Map<String, Any?>?) -> Unit)

    /**
     * Pass the instance that was added. A subscription returned by addRealDataListener is the
     * other way to remove it.
     */
    public fun removeRealDataListener(listener: (Int, Map<String, Any?>?) -> Unit)

    /**
     * Настройка фонового мониторинга пульса.
     */
    public fun settingHeartMonitor(mode: Int, intervalMinutes: Int, callback: RingDataCallback)
    public fun appRealSportFromDevice(enable: Int, callback: RingDataCallback)
    /**
     * realTimeCallback may receive a null map. The default implementation also forwards each frame
     * to real-data listeners.
     */
    public fun appEcgTestStart(
        callback: RingDataCallback,
        realTimeCallback: (dataType: Int, dataMap: Map<String, Any?>?) -> Unit
    )
    /**
     * The default implementation rebinds real-data listeners to the SDK before calling callback.
     */
    public fun appEcgTestEnd(callback: RingDataCallback)
    /**
     * Default implementation delegates to RingMeasurementCleanup; onDone may be null.
     */
    public fun releaseExclusiveModes(reason: String, onDone: (() -> Unit)? = null)
    public fun settingRestoreFactory(callback: RingDataCallback)
}

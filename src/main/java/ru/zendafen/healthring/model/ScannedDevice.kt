package ru.zendafen.healthring.model

/**
 * Устройство, найденное при BLE-сканировании.
 *
 * @param mac MAC-адрес устройства
 * @param name имя устройства (может быть null)
 * @param rssi уровень сигнала
 */
data class ScannedDevice(
    val mac: String,
    val name: String?,
    val rssi: Int,
)

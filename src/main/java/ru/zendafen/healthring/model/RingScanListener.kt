package ru.zendafen.healthring.model

/** Слушатель найденных при скане устройств. */
fun interface RingScanListener {
    fun onDeviceFound(device: ScannedDevice)
}

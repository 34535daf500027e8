/*
 * Callbacks for the ring status card's buttons; only onDeviceSelected carries data, a MAC string.
 */
package ru.zendafen.healthring.ui

/** Нажатия в карточке статуса кольца. */
interface RingStatusActionListener {
    fun onReconnectClicked()
    fun onDisconnectClicked()
    fun onChangeDeviceClicked()
    fun onScanStartClicked()
    fun onScanStopClicked()
    fun onDeviceSelected(mac: String)
}

package ru.zendafen.healthring.model

/**
 * Текущее состояние связи с браслетом.
 *
 * @param stateCode сырой код BLEState из SDK:
 *   TimeOut=1, NotOpen=2, Disconnect=3, Disconnecting=4,
 *   Connecting=5, Connected=6, ServicesDiscovered=7,
 *   CharacteristicDiscovered=8, CharacteristicNotification=9,
 *   ReadWriteOK=10 (канал готов)
 */
data class RingStatus(
    val stateCode: Int,
    val state: RingConnectionState,
    val deviceMac: String?,
    val deviceName: String?,
    val isReady: Boolean,
)

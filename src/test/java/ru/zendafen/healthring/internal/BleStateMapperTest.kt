/*
 * Pins how SDK BLE state codes map to connection states, which single code counts as ready, and
 * the Russian status text for each code.
 */
package ru.zendafen.healthring.internal

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendafen.healthring.model.RingConnectionState.BLUETOOTH_OFF
import ru.zendafen.healthring.model.RingConnectionState.CONNECTING
import ru.zendafen.healthring.model.RingConnectionState.DISCONNECTED
import ru.zendafen.healthring.model.RingConnectionState.DISCONNECTING
import ru.zendafen.healthring.model.RingConnectionState.READY
import ru.zendafen.healthring.model.RingConnectionState.TIMEOUT
import ru.zendafen.healthring.model.RingConnectionState.UNKNOWN

@RunWith(RobolectricTestRunner::class)
class BleStateMapperTest {
    @Test
    fun sdkCodesGiveStateReadinessAndSummary() {
        val expected = listOf(
            TIMEOUT, BLUETOOTH_OFF, DISCONNECTED, DISCONNECTING,
            CONNECTING, CONNECTING, CONNECTING, CONNECTING, CONNECTING, READY,
        )
        // Codes 1 to 10 map in order, from 1 TIMEOUT to 10 READY, with 5 to 9 all CONNECTING; 0,
        // 11 and -1 fall to UNKNOWN.
        assertEquals(listOf(UNKNOWN) + expected + UNKNOWN, (0..11).map(BleStateMapper::toConnectionState))
        assertEquals(UNKNOWN, BleStateMapper.toConnectionState(-1))
        // Across -1 to 11, only code 10 counts as ready.
        assertEquals(listOf(10), (-1..11).filter(BleStateMapper::isReady))

        val summaries = mapOf(
            1 to "Таймаут Bluetooth", 2 to "Включите Bluetooth", 3 to "Не подключено",
            4 to "Отключается…", 5 to "Идёт подключение…", 9 to "Идёт подключение…",
            10 to "Подключено", 42 to "Неизвестное состояние",
        )
        // A code without its own text, such as 42, gives the unknown-state text. The code is
        // included in the assertion message so a failure names it.
        summaries.forEach { (code, text) -> assertEquals("code $code", text, BleStateMapper.summaryRu(code)) }
    }
}

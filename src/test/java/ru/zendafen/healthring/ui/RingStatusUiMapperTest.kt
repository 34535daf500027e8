/*
 * Checks how RingStatusUiMapper turns a ring status, built from a raw status code, into the UI
 * model's accent, progress and action flags, title, subtitle and hint, running under Robolectric.
 * Every status comes from the map helper, so the tests differ only in code, MAC and, once, the
 * connection state.
 */
package ru.zendafen.healthring.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.model.RingConnectionState
import ru.zendafen.healthring.model.RingStatus

@RunWith(RobolectricTestRunner::class)
class RingStatusUiMapperTest {
    private val mapper = RingStatusUiMapper()
    private val mac = "C0:FF:EE:12:34:56"

    /**
     * The state defaults to what BleStateMapper derives from the code, but readiness always comes
     * from BleStateMapper.isReady(code), so overriding only the state makes the two disagree; the
     * name is fixed to "Ring".
     */
    private fun map(code: Int, mac: String?, state: RingConnectionState = BleStateMapper.toConnectionState(code)) =
        mapper.toUiModel(RingStatus(code, state, mac, "Ring", BleStateMapper.isReady(code)))

    @Test
    fun readyWinsOverConnecting() {
        // Code 10 is paired with CONNECTING, so these assertions check that the ready outcome is
        // chosen over the progress one.
        val ui = map(10, mac, state = RingConnectionState.CONNECTING)
        assertEquals(RingStatusAccent.READY, ui.accent)
        assertTrue(ui.isReady)
        assertTrue(ui.showConnectionActions)
        assertEquals("Подключено", ui.title)
        assertEquals("Если команды не проходят — нажмите «Переподключить».", ui.connectionHint)
    }

    @Test
    fun connectingShowsProgressAndActionsOnlyWithMac() {
        val ui = map(7, mac)
        assertEquals(RingStatusAccent.PROGRESS, ui.accent)
        assertTrue(ui.showProgressIndicator)
        assertTrue(ui.showConnectionActions)
        assertEquals("Сервисы найдены · $mac", ui.subtitle)
        assertEquals("Подключение затянулось? Нажмите «Отключить» или «Сменить кольцо».", ui.connectionHint)

        // A null MAC and a whitespace-only MAC both count as absent: no actions, no hint, and the
        // subtitle loses its " · MAC" suffix.
        for (noMac in listOf(null, " ")) {
            val bare = map(7, noMac)
            assertFalse(bare.showConnectionActions)
            assertNull(bare.connectionHint)
            assertEquals("Сервисы найдены", bare.subtitle)
        }
    }

    @Test
    fun timeoutAndBluetoothOffAreErrorsDisconnectedIsIdle() {
        val timeout = map(1, mac)
        assertEquals(RingStatusAccent.ERROR, timeout.accent)
        assertFalse(timeout.showProgressIndicator)
        assertTrue(timeout.showConnectionActions)
        assertEquals("Соединение нестабильно — переподключите или смените кольцо.", timeout.connectionHint)

        // Unlike code 1, code 2 keeps the ERROR accent but offers no actions or hint, even though
        // a MAC is given.
        val off = map(2, mac)
        assertEquals(RingStatusAccent.ERROR, off.accent)
        assertFalse(off.showConnectionActions)
        assertNull(off.connectionHint)
        assertEquals("Bluetooth выключен или недоступен", off.subtitle)

        val disconnected = map(3, mac)
        assertEquals(RingStatusAccent.IDLE, disconnected.accent)
        assertFalse(disconnected.showConnectionActions)
        assertNull(disconnected.connectionHint)
        assertEquals("Отключено", disconnected.subtitle)
    }
}

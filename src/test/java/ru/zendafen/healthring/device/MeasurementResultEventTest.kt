/*
 * Checks how a raw SDK map becomes a measurement-result event: which dataType values and byte
 * payloads are accepted, and how the two bytes set the status flags.
 */
package ru.zendafen.healthring.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementResultEventTest {
    /**
     * Builds the map the parser reads: the given dataType, plus the ints narrowed into a ByteArray
     * under datas.
     */
    private fun parse(type: Any?, vararg bytes: Int) =
        MeasurementResultEvent.parse(mapOf("dataType" to type, "datas" to ByteArray(bytes.size) { bytes[it].toByte() }))

    @Test
    fun onlyType1038WithTwoBytes() {
        assertNull(parse(1037, 0, 1))
        assertNull(parse(1038, 0))
        assertNull(parse(null, 0, 1))
        // A list of ints is not a ByteArray, so it is rejected just like a short payload.
        assertNull(MeasurementResultEvent.parse(mapOf("dataType" to 1038, "datas" to listOf(0, 1))))
        assertNull(MeasurementResultEvent.parse(null))
        // A Long type is accepted, and bytes past the second are ignored.
        assertEquals(MeasurementResultEvent(0, 1), parse(1038L, 0, 1, 9))
        // Bytes are unsigned.
        assertEquals(MeasurementResultEvent(255, 200), parse(1038, -1, 200))
    }

    @Test
    fun statusFlags() {
        val cancel = parse(1038, 0, 0)!!
        val success = parse(1038, 0, 1)!!
        val fail = parse(1038, 0, 2)!!
        assertTrue(cancel.isHeartRate && cancel.isCancelled && !cancel.isSuccess && !cancel.isFailed)
        assertTrue(success.isSuccess && !success.isCancelled && !success.isFailed)
        assertTrue(fail.isFailed && !fail.isSuccess && !fail.isCancelled)
        // First byte 1 is not heart rate, and status 3 matches none of the flags.
        val other = parse(1038, 1, 3)!!
        assertFalse(other.isHeartRate || other.isSuccess || other.isFailed || other.isCancelled)
    }
}

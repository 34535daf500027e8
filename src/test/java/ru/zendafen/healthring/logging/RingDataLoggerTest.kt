/*
 * Checks where the ring data logger writes: plain events, the traffic session file, health history
 * by type, and binary blobs with their metadata. The logger writes on its own thread, so every
 * check polls the file system through await until the expected content appears or 5 s pass.
 * lines() parses JSON Lines files and reads a missing file as empty.
 */
package ru.zendafen.healthring.logging

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendafen.cfu.healthring.Rig
import ru.zendafen.healthring.device.SdkDataTypes

@RunWith(RobolectricTestRunner::class)
class RingDataLoggerTest {
    /**
     * A getter, so every use asks the logger for the logs folder again.
     */
    private val logs get() = RingDataLogger.getLogsDir(Rig.app)

    /** The logger writes on its own thread: wait in real time for [check]. */
    private fun <T> await(check: () -> T?): T {
        // Uses real wall-clock time, not simulated time, since the writes happen on the logger's
        // own thread.
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            // A non-null result ends the wait and is returned, so callers get the found line or
            // file directly.
            check()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("file not written in time")
            Thread.sleep(20)
        }
    }

    private fun lines(file: File): List<JsonObject> =
        if (!file.isFile) emptyList() else file.readLines().map { JsonParser.parseString(it).asJsonObject }

    @Test
    fun eventsGoToEventsJsonlOrOnlyToTheTrafficSession() {
        // With the traffic log off, an event goes to events.jsonl, with its name under source and
        // its fields under payload.
        val events = File(logs, "events.jsonl")
        RingDataLogger.appendEvent(event = "TEST_OFF", fields = mapOf("n" to 1))
        val off = await { lines(events).firstOrNull { it["source"].asString == "TEST_OFF" } }
        assertEquals(1, off["payload"].asJsonObject["n"].asInt)

        // Turning the traffic log on opens a session_*.jsonl file under ring_traffic and writes a
        // TRAFFIC_LOG_ENABLED entry into it.
        RingDataLogger.setTrafficLogEnabled(Rig.app, true)
        val session = RingDataLogger.activeTrafficLogFile(Rig.app)!!
        assertEquals("ring_traffic", session.parentFile!!.name)
        assertTrue(session.name.startsWith("session_") && session.name.endsWith(".jsonl"))
        // Once the traffic log is on, events go to the session file only, as kind EVT with the
        // name under op, and they no longer reach events.jsonl.
        RingDataLogger.appendEvent(event = "TEST_ON", fields = mapOf("n" to 2))
        val on = await { lines(session).firstOrNull { it["op"].asString == "TEST_ON" } }
        assertEquals("EVT", on["kind"].asString)
        assertEquals(2, on["payload"].asJsonObject["n"].asInt)
        assertTrue(lines(session).any { it["op"].asString == "TRAFFIC_LOG_ENABLED" })
        assertFalse(lines(events).any { it["source"].asString == "TEST_ON" })
    }

    @Test
    fun healthHistoryGoesToItsTypeFolder() {
        val folders = mapOf(
            SdkDataTypes.healthHistorySport to "Health_HistorySport",
            SdkDataTypes.healthHistorySleep to "Health_HistorySleep",
            SdkDataTypes.healthHistoryHeart to "Health_HistoryHeart",
            SdkDataTypes.healthHistoryBlood to "Health_HistoryBlood",
            SdkDataTypes.healthHistoryAll to "Health_HistoryAll",
            SdkDataTypes.healthHistoryComprehensive to "Health_HistoryComprehensiveMeasureData",
        )
        // One write per history type, each with a nested record that holds a ByteArray.
        folders.keys.forEach { type ->
            RingDataLogger.writeHealthHistoryResponse(
                type, 0, 1f, mapOf("data" to listOf(mapOf("heartValue" to 70, "raw" to byteArrayOf(1, 2)))),
            )
        }
        folders.forEach { (type, folder) ->
            val file = await { File(logs, "health_history/$folder").listFiles { f -> f.name.endsWith(".json") }?.singleOrNull() }
            val json = JsonParser.parseString(file.readText()).asJsonObject
            assertEquals(type, json["dataType"].asInt)
            assertEquals(0, json["code"].asInt)
            val record = json["data"].asJsonObject["data"].asJsonArray[0].asJsonObject
            assertEquals(70, record["heartValue"].asInt)
            // A byte array is stored as an object with a base64 field; bytes 1 and 2 encode to
            // AQI=.
            assertEquals("AQI=", record["raw"].asJsonObject["base64"].asString)
        }
    }

    @Test
    fun binaryBlobsAndTheirMeta() {
        val bytes = byteArrayOf(1, 2, 3, -1)
        // The colon, slash and space in the name each become an underscore in both file names.
        RingDataLogger.writeBinaryWithMeta("C0:FF/x y_t3_ts99", bytes, mapOf("code" to 0, "type" to 3))
        RingDataLogger.writeBinaryWithMeta("none_t01_i1", null, mapOf("code" to -1))
        val dir = File(logs, "binary")
        val meta = await { File(dir, "C0_FF_x_y_t3_ts99.meta.json").takeIf { it.isFile } }
        assertArrayEquals(bytes, File(dir, "C0_FF_x_y_t3_ts99.bin").readBytes())
        val json = JsonParser.parseString(meta.readText()).asJsonObject
        // bytesLength is the blob size, and meta fields such as type are copied in.
        assertEquals(4, json["bytesLength"].asInt)
        assertEquals(3, json["type"].asInt)

        // A null blob still gets a meta file with bytesLength 0, but no .bin file.
        val emptyMeta = await { File(dir, "none_t01_i1.meta.json").takeIf { it.isFile } }
        assertEquals(0, JsonParser.parseString(emptyMeta.readText()).asJsonObject["bytesLength"].asInt)
        assertFalse(File(dir, "none_t01_i1.bin").exists())
    }
}

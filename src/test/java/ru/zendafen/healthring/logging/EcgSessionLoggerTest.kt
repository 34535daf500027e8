/*
 * Checks that the ECG logger's zip sweep gives each session folder a zip of its files, and that it
 * rebuilds a zip once the folder is newer than it.
 */
package ru.zendafen.healthring.logging

import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendafen.cfu.healthring.Rig

@RunWith(RobolectricTestRunner::class)
class EcgSessionLoggerTest {
    private fun entries(zip: File) = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }

    @Test
    fun sessionFoldersWithoutAFreshZipGetOne() {
        val logger = EcgSessionLogger.start(Rig.app)
        logger.event("contact_status", mapOf("PPGStatus" to 0))
        logger.writeRrIntervals(listOf(800, 820), 1_640)
        // awaitIdle waits for the logger's pending writes, so the folder holds the events and both
        // RR files before the sweep.
        logger.awaitIdle()
        val zip = File(logger.dir().parentFile, logger.dir().name + ".zip")

        EcgSessionLogger.ensureSessionZipFiles(Rig.app)
        assertEquals(setOf("session_events.jsonl", "postman_rr_request.json", "rr_intervals.json"), entries(zip))

        // A file added later makes the folder newer than its zip, which is then rebuilt.
        File(logger.dir(), "failure.txt").writeText("reason=test")
        // The zip is backdated 10 s before the folder's time, so the folder is surely newer even
        // if both were written within the same clock tick.
        zip.setLastModified(logger.dir().lastModified() - 10_000)
        EcgSessionLogger.ensureSessionZipFiles(Rig.app)
        assertTrue("failure.txt" in entries(zip))
    }
}

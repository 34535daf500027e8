/*
 * Runs ECG/HRV sessions against the simulated ring with a 20 s measurement window. It checks both
 * the stage sequence the listener sees and the files the session logger writes. Snapshots fold
 * into a list of distinct consecutive stages, and the finish and stop callbacks store the RR list
 * or the stop reason. The cases cover a full run, lost contact, a refused start, no signal, and a
 * start without a ready ring. Each test that reads files calls logger.awaitIdle first, so the
 * logger's writes have landed before the JSON is parsed.
 */
package ru.zendafen.healthring.ecg

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.yucheng.ycbtsdk.sim.RingSimulator
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendafen.cfu.healthring.Rig
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.device.HealthRingDevice
import ru.zendafen.healthring.logging.EcgSessionLogger
import ru.zendafen.healthring.model.RingDataCallback
import ru.zendafen.healthring.model.RingDataResponse

@RunWith(RobolectricTestRunner::class)
class EcgHrvSessionControllerTest {
    private val stages = mutableListOf<EcgStage>()
    /**
     * Set only by onFinished, so null means the session never finished.
     */
    private var finished: List<Int>? = null
    private var stopReason: String? = null

    private val listener = object : EcgHrvSessionController.Listener {
        override fun onSnapshot(snapshot: EcgSessionSnapshot) {
            // Only a change of stage is recorded, so repeated snapshots in one stage appear once.
            if (stages.lastOrNull() != snapshot.stage) stages += snapshot.stage
        }
        override fun onEcgSamples(samples: List<Int>) {}
        override fun onRrIntervals(rr: List<Int>) {}
        override fun onFinished(rr: List<Int>, logger: EcgSessionLogger) { finished = rr }
        override fun onStopped(reason: String, rr: List<Int>, logger: EcgSessionLogger) { stopReason = reason }
    }

    /**
     * Created on first use, once per test instance, and shared by the controller and the json
     * reads.
     */
    private val logger by lazy { EcgSessionLogger.start(Rig.app) }

    /**
     * The device parameter lets a test pass a wrapper that overrides a single call.
     */
    private fun session(device: HealthRingDevice = HealthRingManager.device) = EcgHrvSessionController(
        logger, listener, HealthRingManager.connection, device,
        measurementMs = 20_000, handler = Handler(Looper.getMainLooper()),
    )

    /**
     * Parses a JSON file from this session's log folder.
     */
    private fun json(name: String) = JsonParser.parseString(File(logger.dir(), name).readText()).asJsonObject

    @Test
    fun sessionRunsToTheEndAndWritesItsFiles() {
        Rig.grantBle()
        Rig.connectRing()
        session().start()
        // 35 s leaves room after the 20 s window for the stages before it, so the session reaches
        // Finished.
        Rig.run(35_000)
        logger.awaitIdle()

        assertEquals(
            listOf(EcgStage.WaitingContact, EcgStage.Calibration, EcgStage.Measuring, EcgStage.Finished),
            stages,
        )
        val rr = finished!!
        // More than 20 RR values arrive, and each one must be a value the simulator plays.
        assertTrue(rr.size > 20 && rr.all { it in RingSimulator.getRrIntervals() })
        // The same RR list must appear in rr_intervals.json with its count, and again in
        // postman_rr_request.json.
        assertEquals(rr.size, json("rr_intervals.json")["count"].asInt)
        assertEquals(rr, json("rr_intervals.json")["rr_intervals"].asJsonArray.map { it.asInt })
        assertEquals("finished", json("session_summary.json")["status"].asString)
        assertEquals(rr, json("postman_rr_request.json")["rr_intervals"].asJsonArray.map { it.asInt })
        // The session folder is also zipped beside itself, named after the folder plus .zip.
        val zip = File(logger.dir().parentFile, logger.dir().name + ".zip")
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(entries.containsAll(listOf("rr_intervals.json", "session_summary.json", "postman_rr_request.json")))
    }

    @Test
    fun contactLostWhileMeasuringStopsTheSession() {
        Rig.grantBle()
        Rig.connectRing()
        val controller = session()
        controller.start()
        // By 12 s the session is Measuring. Losing contact then stops it within 1.5 s, with reason
        // contact_lost and a ContactLost stage.
        Rig.run(12_000)
        assertEquals(EcgStage.Measuring, stages.last())

        RingSimulator.setEcgContact(false)
        Rig.run(1_500)
        assertEquals("contact_lost", stopReason)
        assertTrue(EcgStage.ContactLost in stages)
        logger.awaitIdle()
        assertEquals("contact_lost", json("session_summary.json")["reason"].asString)
        assertEquals("stopped", json("session_summary.json")["status"].asString)

        // Started again, the same controller begins a new session from nothing.
        RingSimulator.setEcgContact(true)
        // Calling start on a stopped controller resets it: it is back in WaitingContact with no RR
        // intervals kept.
        controller.start()
        assertEquals(EcgStage.WaitingContact, controller.currentStage())
        assertEquals(0, controller.currentSnapshot()!!.rrCount)
    }

    @Test
    fun aStartTheRingRefusesStopsTheSession() {
        Rig.grantBle()
        Rig.connectRing()
        // Delegates every call to the real device except appEcgTestStart, which answers at once
        // with code 3 and no data.
        val refusing = object : HealthRingDevice by HealthRingManager.device {
            override fun appEcgTestStart(callback: RingDataCallback, realTimeCallback: (Int, Map<String, Any?>?) -> Unit) =
                callback.onResponse(RingDataResponse(code = 3, ratio = 0f, data = null))
        }
        val controller = session(refusing)
        controller.start()
        Rig.run(2_000)
        // That reply stops the session with ecg_start_failed and leaves the controller inactive.
        assertEquals("ecg_start_failed", stopReason)
        assertFalse(controller.isActive())
    }

    @Test
    fun noSignalWhileMeasuringStopsTheSession() {
        // With no ECG signal, the session still passes Calibration into Measuring and is then
        // stopped for having neither ECG nor RR data.
        RingSimulator.setEcgSignal(false)
        Rig.grantBle()
        Rig.connectRing()
        session().start()
        Rig.run(25_000)
        assertEquals("no_ecg_or_rr_signal", stopReason)
        assertTrue(stages.containsAll(listOf(EcgStage.Calibration, EcgStage.Measuring)))
        logger.awaitIdle()
        assertEquals("no_ecg_or_rr_signal", json("session_summary.json")["reason"].asString)
    }

    @Test
    fun startWithoutReadyRingIsAnError() {
        // With neither BLE granted nor a connection, start goes straight to Error alone, and
        // neither finish nor stop is reported.
        val controller = session()
        controller.start()
        Rig.run(2_000)
        assertEquals(listOf(EcgStage.Error), stages)
        assertEquals(EcgStage.Error, controller.currentStage())
        assertTrue(finished == null && stopReason == null)
    }
}

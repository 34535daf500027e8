/*
 * Drives the heart-rate monitor controller against the simulated ring under Robolectric. The
 * listener records every snapshot, sample and cycle summary it receives, Rig.run then advances
 * simulated time, and the tests check those recordings. The four cases cover the sport stream
 * feeding samples, polling closed by a measurement result, the timeout path, and starting before
 * the ring is connected. setUp grants BLE and sets a 15 s poll interval before each test, so the
 * cycle counts below assume cycles 15 s apart.
 */
package ru.zendafen.healthring.device

import android.os.Handler
import android.os.Looper
import com.yucheng.ycbtsdk.sim.RingSimulator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendafen.cfu.healthring.Rig
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.device.HeartMonitorPhase.Disconnected
import ru.zendafen.healthring.device.HeartMonitorPhase.Idle
import ru.zendafen.healthring.device.HeartMonitorPhase.NoResponse
import ru.zendafen.healthring.device.HeartMonitorPhase.Received
import ru.zendafen.healthring.device.HeartMonitorPhase.Requesting
import ru.zendafen.healthring.device.HeartMonitorPhase.Waiting

@RunWith(RobolectricTestRunner::class)
class HeartRateMonitorControllerTest {
    /**
     * Every snapshot in arrival order; phases() reads the phase history from it, and
     * snapshots.last() gives the current state.
     */
    private val snapshots = mutableListOf<HeartMonitorSnapshot>()
    private val samples = mutableListOf<HeartRateSample>()
    /**
     * One entry per finished cycle; the listener accepts a null summary, which is why the checks
     * unwrap entries with !!.
     */
    private val cycles = mutableListOf<HeartRateSample?>()

    private val listener = object : HeartRateMonitorController.Listener {
        override fun onSnapshot(snapshot: HeartMonitorSnapshot) { snapshots += snapshot }
        override fun onSample(sample: HeartRateSample) { samples += sample }
        override fun onCycleComplete(summary: HeartRateSample?) { cycles += summary }
    }

    /**
     * Wires a controller to the shared HealthRingManager device, connection and preferences,
     * posting on the main looper whose queued work the tests let run through Rig.run. timeoutMs
     * defaults to the controller's own response timeout.
     */
    private fun controller(timeoutMs: Long = HeartRateMonitorController.DEFAULT_RESPONSE_TIMEOUT_MS) =
        HeartRateMonitorController(
            HealthRingManager.device, HealthRingManager.connection, HealthRingManager.preferences,
            listener, Handler(Looper.getMainLooper()), timeoutMs,
        )

    private fun phases() = snapshots.map { it.phase }

    @Before
    fun setUp() {
        Rig.grantBle()
        // 15 s is the lowest interval the preferences keep, as HeartRingPreferencesTest pins, and
        // the 15 s steps below depend on it.
        HealthRingManager.preferences.setHeartPollIntervalSec(15)
    }

    @Test
    fun sportStreamDeliversSamplesAndASummaryEachIntervalUntilStop() {
        Rig.connectRing()
        val monitor = controller()
        monitor.start()
        // Within 3 s the stream yields only 72 bpm samples and closes exactly one cycle, and the
        // test requires that Requesting never appears while the stream delivers.
        Rig.run(3_000)
        assertTrue(samples.isNotEmpty())
        assertTrue(samples.all { it.bpm == 72 && it.source == "Real_UploadHeart" })
        assertEquals(Received, snapshots.last().phase)
        assertFalse(Requesting in phases())
        assertEquals(1, cycles.size)

        // A further 15 s, one poll interval, closes exactly one more cycle.
        Rig.run(15_000)
        assertEquals(2, cycles.size)
        assertEquals(72, cycles.last()!!.bpm)

        monitor.stop()
        assertEquals(Idle, snapshots.last().phase)
        assertFalse(snapshots.last().monitoring)
        // After stop, 3 s more must add no samples, so stop has to end the stream and every
        // pending timer.
        val seen = samples.size
        Rig.run(3_000)
        assertEquals(seen, samples.size)
    }

    @Test
    fun pollingCycleIsClosedByTheMeasurementResult() {
        // With the sport stream silent, samples can only come from the polled measurement.
        RingSimulator.setSportStreamDelivers(false)
        Rig.connectRing()
        controller().start()
        // 7 s covers one request: three samples and a single 72 bpm summary. NoResponse never
        // appears, so the result closed the cycle rather than the timeout.
        Rig.run(7_000)
        assertTrue(phases().containsAll(listOf(Requesting, Received)))
        assertFalse(NoResponse in phases())
        assertEquals(3, samples.size)
        assertEquals(listOf(72), cycles.map { it!!.bpm })
        // Between cycles the controller sits in Waiting with no request in flight and a scheduled
        // next request time, and it reports the 15 s interval from setUp.
        val last = snapshots.last()
        assertEquals(Waiting, last.phase)
        assertFalse(last.inFlight)
        assertNotNull(last.nextRequestAtMs)
        assertEquals(15, last.pollIntervalSec)
    }

    @Test
    fun timeoutClosesWithSamplesOrFallsBackToOneRead() {
        RingSimulator.setSportStreamDelivers(false)
        // No result, no frames and no stream: only the timeout can close this cycle.
        RingSimulator.setMeasurementResult(RingSimulator.NO_RESULT)
        RingSimulator.setMeasurementFrames(false)
        Rig.connectRing()
        // The 5 s timeout fires within the 8 s run; with no samples, the cycle falls back to one
        // getAllRealDataFromDevice read, which gives 72.
        controller(timeoutMs = 5_000).start()
        Rig.run(8_000)
        assertTrue(NoResponse in phases())
        assertEquals(listOf("getAllRealDataFromDevice"), cycles.map { it!!.source })
        assertEquals(72, cycles[0]!!.bpm)

        // The next cycle, 15 s after the first began, gets frames but still no result.
        RingSimulator.setMeasurementFrames(true)
        // 14 s more reaches the second cycle and its timeout. This time frames arrive, so the
        // summary's source is Real_UploadHeart, and samples hold one from the first cycle and
        // three from the second.
        Rig.run(14_000)
        assertEquals(2, cycles.size)
        assertEquals("Real_UploadHeart", cycles[1]!!.source)
        assertEquals(1 + 3, samples.size)
    }

    @Test
    fun notConnectedWaitsAndStartsOnceTheRingIsReady() {
        // Started with no connection, the controller stays monitoring in Disconnected and yields
        // nothing.
        controller().start()
        Rig.run(1_000)
        assertEquals(Disconnected, snapshots.last().phase)
        assertTrue(snapshots.last().monitoring)
        assertTrue(samples.isEmpty())

        // Connecting later is enough to start sampling, with no second start call.
        Rig.connectRing()
        Rig.run(7_000)
        assertTrue(samples.isNotEmpty())
    }
}

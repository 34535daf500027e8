/*
 * Checks the heart-monitor screen against the service and the simulated ring on simulated time.
 * Monitoring runs in the foreground service, with a session flag kept in
 * HealthRingManager.preferences, and the screen reflects that state. The tests toggle monitoring,
 * change the simulated heart rate, and read the bpm text, the state texts, the history list and
 * the button description. One path turns the sport stream off to see the polling cycle, and
 * another destroys the service to check that the stored flag restores monitoring in a new one.
 * History sync must show a toast with the response code and write a JSON file under the logs
 * folder.
 */
package ru.zendafen.cfu.healthring

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yucheng.ycbtsdk.sim.RingSimulator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.logging.RingDataLogger

@RunWith(RobolectricTestRunner::class)
class HeartMonitorActivityTest {
    /**
     * Each open runs 100 ms, so the screen can bind and show the service's state before the
     * assertions.
     */
    private fun openHeartScreen(): HeartMonitorActivity =
        Robolectric.buildActivity(HeartMonitorActivity::class.java).setup().get().also { Rig.run(100) }

    private fun HeartMonitorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun HeartMonitorActivity.toggle() = findViewById<View>(R.id.buttonToggleMonitor)

    private fun HeartMonitorActivity.historySize() = findViewById<RecyclerView>(R.id.recyclerHeartHistory).adapter!!.itemCount

    /**
     * Called before any service is created in these tests.
     */
    private fun ready() {
        Rig.grantBle()
        Rig.bluetooth(true)
    }

    @Test
    fun heartScreenFromMainShowsBpmAndHistoryThenStops() {
        ready()
        val service = Rig.createService()
        Rig.connectRing()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonHeartMonitor).performClick()
        // The main screen's button must start HeartMonitorActivity, and its intent is reused to
        // build that screen.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HeartMonitorActivity::class.java.name, intent.component!!.className)
        val heart = Robolectric.buildActivity(HeartMonitorActivity::class.java, intent).setup().get()
        Rig.run(100)
        assertEquals(heart.getString(R.string.heart_start_monitoring), heart.toggle().contentDescription)

        heart.toggle().performClick()
        // 2 s lets the first reading arrive; the simulated ring reports 72 at this point.
        Rig.run(2_000)
        assertTrue(service.isHeartMonitoring())
        assertTrue(HealthRingManager.preferences.isHeartMonitorSessionActive())
        assertEquals("72 уд/мин", heart.text(R.id.textBpmValue))
        assertEquals(heart.getString(R.string.heart_stop_monitoring), heart.toggle().contentDescription)
        assertEquals(heart.getString(R.string.heart_state_received), heart.text(R.id.textMonitorState))
        val rows = heart.historySize()
        assertTrue(rows >= 1)

        RingSimulator.setHeartRate(80)
        // 30 s of simulated time brings exactly one new reading, at 80, so the history grows by
        // one row.
        Rig.run(30_000)
        assertEquals("80 уд/мин", heart.text(R.id.textBpmValue))
        assertEquals(rows + 1, heart.historySize())

        heart.toggle().performClick()
        Rig.run(200)
        assertFalse(service.isHeartMonitoring())
        assertFalse(HealthRingManager.preferences.isHeartMonitorSessionActive())
        assertEquals(heart.getString(R.string.heart_state_stopped), heart.text(R.id.textMonitorState))
        // Once stopped, the next-request line goes back to its idle text, so no further cycle is
        // shown as pending.
        assertEquals(heart.getString(R.string.heart_next_request_idle), heart.text(R.id.textNextRequest))
        assertEquals(heart.getString(R.string.heart_start_monitoring), heart.toggle().contentDescription)

        // With the sport stream silent, monitoring polls: the ring measures once it has acked the
        // cycle's start, then rests until the next cycle.
        RingSimulator.setSportStreamDelivers(false)
        heart.toggle().performClick()
        Rig.run(2_000)
        // 2 s in, the cycle is still measuring; 3 s later it has moved to waiting for the next
        // cycle.
        assertEquals(View.VISIBLE, heart.findViewById<View>(R.id.progressMeasuring).visibility)
        assertEquals(heart.getString(R.string.heart_instruction_title_measuring), heart.text(R.id.textInstructionTitle))
        assertEquals(heart.getString(R.string.heart_instruction_requesting), heart.text(R.id.textInstructionBody))
        Rig.run(3_000)
        assertEquals(View.GONE, heart.findViewById<View>(R.id.progressMeasuring).visibility)
        assertEquals(heart.getString(R.string.heart_state_waiting), heart.text(R.id.textMonitorState))
        assertEquals(heart.getString(R.string.heart_instruction_between), heart.text(R.id.textInstructionBody))
    }

    @Test
    fun monitoringLivesInServiceAndIsRestoredWhenServiceIsCreatedAgain() {
        ready()
        val first = Rig.createService()
        Rig.connectRing()
        val screen = Robolectric.buildActivity(HeartMonitorActivity::class.java).setup()
        Rig.run(100)
        screen.get().toggle().performClick()
        Rig.run(1_500)

        // The screen is closed and the system kills the service; the session flag stays stored.
        screen.pause().stop().destroy()
        // onDestroy is called directly. It ends monitoring in this instance but leaves the stored
        // flag set.
        first.onDestroy()
        assertFalse(first.isHeartMonitoring())
        assertTrue(HealthRingManager.preferences.isHeartMonitorSessionActive())

        val second = Rig.createService()
        // A new service reads the flag when it is created and resumes monitoring without any
        // screen open.
        assertTrue(second.isHeartMonitoring())
        RingSimulator.setHeartRate(91)
        val reopened = openHeartScreen()
        assertEquals(reopened.getString(R.string.heart_stop_monitoring), reopened.toggle().contentDescription)
        Rig.run(2_000)
        assertEquals("91 уд/мин", reopened.text(R.id.textBpmValue))
    }

    @Test
    fun historySyncWritesHeartJsonAndToastsCode() {
        ready()
        val early = openHeartScreen()
        early.findViewById<View>(R.id.buttonSyncHeartHistory).performClick()
        // With no service created yet, sync only shows a toast saying the service is unavailable.
        assertEquals(early.getString(R.string.heart_service_unavailable), ShadowToast.getTextOfLatestToast())

        Rig.createService()
        Rig.connectRing()
        val heart = openHeartScreen()
        heart.findViewById<View>(R.id.buttonSyncHeartHistory).performClick()
        Rig.run(300)
        assertEquals("История загружена, код ответа: 0", ShadowToast.getTextOfLatestToast())

        // Heart history files land under health_history/Health_HistoryHeart in the logs folder.
        val dir = File(RingDataLogger.getLogsDir(Rig.app), "health_history/Health_HistoryHeart")
        val json = awaitFile(dir)
        assertTrue(json.name.endsWith(".json"))
        val text = json.readText()
        assertTrue(text, text.contains("\"code\":0"))
        // The simulated history holds six heart records, each with one heartValue key.
        assertEquals(6, Regex("\"heartValue\"").findAll(text).count())
    }

    /**
     * The file is written off the main thread, so this waits in real time, up to 5 s, for exactly
     * one non-empty file. If more than one file is present, it fails.
     */
    private fun awaitFile(dir: File): File {
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until) {
            dir.listFiles()?.singleOrNull()?.takeIf { it.length() > 0 }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no file in $dir")
    }
}

/*
 * Robolectric tests of the tools screen. They cover the ring-traffic log switch, the heart-poll
 * interval field, the BLE help dialog, and the live-poll and real-callback switches. They also
 * cover the health-history and collect syncs, sharing the newest log, copying the logs path and
 * the battery-optimisation request. Ring work is driven by Rig.connectRing and Rig.run, and its
 * results are read back from the log folder. For that reason every read of a log file follows
 * flushLogs, which waits for the logger's writer thread. events picks lines of events.jsonl by the
 * start of their source field.
 */
package ru.zendafen.cfu.healthring

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.logging.RingDataLogger

@RunWith(RobolectricTestRunner::class)
class ToolsActivityTest {
    /**
     * A getter, so the folder is resolved against the application of the running test.
     */
    private val logsDir get() = RingDataLogger.getLogsDir(Rig.app)

    private fun open(): ToolsActivity = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()

    private fun ToolsActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // 100 ms on the clock lets the work the click posts run and its toast appear.
        Rig.run(100)
    }

    private fun ToolsActivity.switch(id: Int) = findViewById<CompoundButton>(id)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Waits until the logger's single writer thread has written everything queued so far. */
    private fun flushLogs() {
        // The nanoTime suffix keeps markers from earlier flushes or tests from ending the wait.
        val mark = "FLUSH_${System.nanoTime()}"
        RingDataLogger.appendEvent(mark, emptyMap())
        val deadline = System.currentTimeMillis() + 5_000
        // Searches every .jsonl file under the folder, not only events.jsonl, and fails after five
        // seconds of wall-clock time.
        while (logsDir.walkTopDown().none { it.name.endsWith(".jsonl") && it.readText().contains(mark) }) {
            assertTrue("log writer stalled", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /**
     * The pattern leaves the closing quote off, so it matches by prefix: events("REAL_") takes
     * both REAL_POLL and REAL_CALLBACK_1537 lines.
     */
    private fun events(source: String): List<String> =
        File(logsDir, "events.jsonl").readLines().filter { it.contains("\"source\":\"$source") }

    @Test
    fun trafficLogSwitchStartsASessionFileAndShowsIt() {
        val activity = open()
        val status = activity.findViewById<TextView>(R.id.textTrafficLogStatus)
        assertEquals("Журнал выключен", status.text.toString())

        activity.click(R.id.switchRingTrafficLog)
        // single fails unless the switch created exactly one session file.
        val session = File(logsDir, "ring_traffic").listFiles()!!.single()
        assertTrue(status.text.toString(), status.text.startsWith("Запись в ${session.name} ("))
        assertEquals("Журнал обмена включён", toast())

        // A screen opened while logging shows the switch on without toggling it again.
        val again = open()
        assertTrue(again.switch(R.id.switchRingTrafficLog).isChecked)
        // There is still one toast and one session file, so showing the enabled state on the new
        // screen ran no toggle.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(listOf(session), File(logsDir, "ring_traffic").listFiles()!!.toList())

        again.click(R.id.switchRingTrafficLog)
        assertEquals("Журнал выключен", again.findViewById<TextView>(R.id.textTrafficLogStatus).text.toString())
        assertEquals("Журнал обмена выключен", toast())
        assertFalse(RingDataLogger.isTrafficLogEnabled())
        flushLogs()
        // The disable record is the last line of the session file, read after a flush.
        assertTrue(session.readLines().last().contains("\"op\":\"TRAFFIC_LOG_DISABLED\""))
    }

    @Test
    fun heartPollIntervalSavesOnlyValuesFrom15To300() {
        val activity = open()
        val edit = activity.findViewById<EditText>(R.id.editHeartPollInterval)
        // The field starts at 30 in a fresh test.
        assertEquals("30", edit.text.toString())
        for (value in listOf(15, 300, 45)) {
            // The spaces around the value are accepted, so the input is trimmed before parsing.
            edit.setText(" $value ")
            activity.click(R.id.buttonSaveHeartPollInterval)
            assertEquals("Интервал опроса сохранён: $value с", toast())
            assertEquals(value, HealthRingManager.preferences.getHeartPollIntervalSec())
        }
        // These are values below 15 or above 300, empty input and non-numeric input; each leaves
        // the last saved value, 45.
        for (bad in listOf("5", "14", "301", "", "abc")) {
            // Reset so that a toast left from the previous value cannot pass for this one.
            ShadowToast.reset()
            edit.setText(bad)
            activity.click(R.id.buttonSaveHeartPollInterval)
            // The failing input serves as the assertion message.
            assertEquals(bad, activity.getString(R.string.heart_poll_interval_invalid), toast())
            assertEquals(45, HealthRingManager.preferences.getHeartPollIntervalSec())
        }
    }

    @Test
    fun bleHelpButtonShowsTheTroubleshootingDialog() {
        open().click(R.id.buttonBleHelp)
        val texts = Rig.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(texts.toString(), texts.contains(Rig.app.getString(R.string.ble_troubleshoot_title)))
        assertTrue(texts.contains(Rig.app.getString(R.string.ble_troubleshoot_message)))
    }

    @Test
    fun livePollLogsAllRealDataEverySecondUntilSwitchedOff() {
        Rig.connectRing()
        val screen = Robolectric.buildActivity(ToolsActivity::class.java).setup()
        val live = screen.get().switch(R.id.switchLivePoll)
        // Setting isChecked runs the switch's listener as a tap would.
        live.isChecked = true
        // Within 500 ms the first poll is logged, carrying the simulated heart value 72.
        Rig.run(500)
        flushLogs()
        assertTrue(events("REAL_POLL").single().contains("\"heartValue\":72"))
        // One more poll each second: 2 after 1.5 s and 3 after 2.5 s.
        for (expected in 2..3) {
            Rig.run(1_000)
            flushLogs()
            assertEquals(expected, events("REAL_POLL").size)
        }
        // Paused (a share chooser, the screen off), it polls again once the screen is back.
        screen.pause()
        // Two paused seconds add no poll; 500 ms after resume, exactly one more poll brings the
        // total to 4.
        Rig.run(2_000)
        screen.resume()
        Rig.run(500)
        flushLogs()
        assertEquals(4, events("REAL_POLL").size)
        live.isChecked = false
        // Switched off, three more seconds add no poll.
        Rig.run(3_000)
        flushLogs()
        assertEquals(4, events("REAL_POLL").size)
    }

    @Test
    fun realCallbacksSwitchLogsRingFramesWhileOn() {
        Rig.connectRing()
        val screen = Robolectric.buildActivity(ToolsActivity::class.java).setup()
        val real = screen.get().switch(R.id.switchRealCallbacks)
        // Each pair holds the switch state and the expected running total, since events.jsonl
        // keeps earlier lines. 2.5 s on gives 3 frames, 2.5 s off keeps 3, and on again adds 3 for
        // 6.
        for ((on, expected) in listOf(true to 3, false to 3, true to 6)) {
            real.isChecked = on
            Rig.run(2_500)
            flushLogs()
            assertEquals("on=$on", expected, events("REAL_CALLBACK_1537").size)
        }
        // Closed with the switch on, the screen no longer takes the ring's frames.
        screen.pause().stop().destroy()
        // After destroy, 2.5 s more bring no frame, although the switch was left on.
        Rig.run(2_500)
        flushLogs()
        assertEquals(6, events("REAL_CALLBACK_1537").size)
    }

    @Test
    fun ringActionsRefuseWhileNotConnected() {
        val activity = open()
        for (id in listOf(R.id.switchLivePoll, R.id.switchRealCallbacks)) {
            // The switch falls back to unchecked and a toast asks for a connection first.
            activity.switch(id).isChecked = true
            assertFalse(activity.switch(id).isChecked)
            assertEquals("Сначала подключитесь к устройству", toast())
        }
        // These buttons stay enabled but refuse with their own toast; the reset makes each check
        // see only its own click.
        for (id in listOf(R.id.buttonSyncHealthHistory, R.id.buttonSyncCollectBlobs)) {
            ShadowToast.reset()
            activity.click(id)
            assertEquals("Нет подключения", toast())
        }
        Rig.run(2_000)
        flushLogs()
        // The REAL_ prefix covers both real-data kinds; nothing was polled or collected, and no
        // history folder was made.
        assertEquals(emptyList<String>(), events("REAL_") + events("COLLECT_"))
        assertFalse(File(logsDir, "health_history").exists())
    }

    @Test
    fun syncHealthHistoryWritesEachTypeIntoItsFolder() {
        Rig.connectRing()
        open().click(R.id.buttonSyncHealthHistory)
        assertTrue(toast().startsWith("Запросы истории отправлены"))
        flushLogs()
        val root = File(logsDir, "health_history")
        // Six folders, each holding exactly one .json file; single throws if a folder holds more.
        assertEquals(
            listOf("All", "Blood", "ComprehensiveMeasureData", "Heart", "Sleep", "Sport").map { "Health_History$it" },
            root.listFiles()!!.filter { it.listFiles()!!.single().name.endsWith(".json") }.map { it.name }.sorted(),
        )
        val heart = File(root, "Health_HistoryHeart").listFiles()!!.single().readText()
        // The heart file keeps the simulated record with heart value 68.
        assertTrue(heart, heart.contains("\"dataType\":1286") && heart.contains("\"heartValue\":68"))
    }

    @Test
    fun collectPipelineListsEachTypeThenSavesEveryBlob() {
        Rig.connectRing()
        val activity = open()
        activity.findViewById<View>(R.id.buttonSyncCollectBlobs).performClick()
        // The second tap comes before the clock moves, while the first run is still going.
        activity.findViewById<View>(R.id.buttonSyncCollectBlobs).performClick()
        assertEquals("Синхронизация уже идёт", toast())

        // Four seconds let the whole collect run finish.
        Rig.run(4_000)
        assertEquals("Collect-синхронизация завершена", toast())
        flushLogs()
        // One list event per type from 0 to 7; each source is cut from between "source":" and the
        // next quote.
        assertEquals((0..7).map { "COLLECT_LIST_0x$it" }, events("COLLECT_LIST").map { it.substringAfter("\"source\":\"").substringBefore('"') })
        val files = File(logsDir, "binary").listFiles()!!.map { it.name }
        // Sixteen blobs, each with its own meta file.
        assertEquals(16, files.count { it.endsWith(".bin") })
        assertEquals(16, files.count { it.endsWith(".meta.json") })
        // The MAC with underscores in place of colons, as it appears in the file names.
        val mac = "C0_FF_EE_12_34_56"
        // Two type-7 blobs were saved, named with ts followed by digits rather than with an index.
        assertEquals(2, files.count { Regex("${mac}_t7_ts\\d+\\.bin").matches(it) })
        // The t01 blob at index 2 holds 32 bytes, and its meta file records that index.
        assertEquals(32L, File(logsDir, "binary/${mac}_t01_i2.bin").length())
        assertTrue(File(logsDir, "binary/${mac}_t01_i2.meta.json").readText().contains("\"index\":2"))

        ShadowToast.reset()
        activity.click(R.id.buttonSyncCollectBlobs)
        // No toast means the click was not refused, so the finished run let a new one start.
        assertNull("a finished run lets the next one start", toast())
    }

    @Test
    fun shareLastLogSharesTheTrafficZipElseTheNewestLog() {
        val activity = open()
        // The flush comes first so a queued write cannot create events.jsonl again after the
        // delete.
        flushLogs()
        File(logsDir, "events.jsonl").delete()
        activity.click(R.id.buttonShareLast)
        assertEquals("Файлов логов пока нет", toast())

        // Any file in the folder counts as a log.
        File(logsDir, "notes.txt").writeText("x")
        activity.click(R.id.buttonShareLast)
        assertShared(shadowOf(activity).nextStartedActivity, "Поделиться последним логом", "notes.txt")

        // With the traffic log on, sharing takes the session's zip, named after its .jsonl file,
        // under a different chooser title.
        activity.click(R.id.switchRingTrafficLog)
        flushLogs()
        activity.click(R.id.buttonShareLast)
        // The filter skips the zip the share may have added beside the session file.
        val session = File(logsDir, "ring_traffic").listFiles()!!.single { it.name.endsWith(".jsonl") }
        assertShared(shadowOf(activity).nextStartedActivity, "Поделиться журналом обмена", session.nameWithoutExtension + ".zip")
    }

    private fun assertShared(chooser: Intent, title: String, fileName: String) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the send intent, whose stream is a FileProvider content URI.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://ru.zendafen.cfu.healthring.fileprovider", "${uri.scheme}://${uri.authority}")
        assertEquals(fileName, uri.lastPathSegment)
    }

    @Test
    fun copyLogsPathPutsItOnClipboardAndSnackbar() {
        val activity = open()
        // The click copies the logs path to the clipboard and shows it in a snackbar.
        activity.click(R.id.buttonOpenLogs)
        val clip = Rig.app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(logsDir.absolutePath, clip.getItemAt(0).text.toString())
        val snack = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Путь скопирован:\n${logsDir.absolutePath}", snack.text.toString())
    }

    @Test
    fun batteryButtonRequestsExemptionUnlessAlreadyExempt() {
        val activity = open()
        activity.click(R.id.buttonBatteryOptimization)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request targets the app's own package through a package: URI.
        assertEquals("package:ru.zendafen.cfu.healthring", request.dataString)

        // Once the shadow power manager reports the exemption, the click starts nothing and only
        // shows a toast.
        shadowOf(Rig.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(Rig.app.packageName, true)
        activity.click(R.id.buttonBatteryOptimization)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Оптимизация батареи уже отключена", toast())
    }
}

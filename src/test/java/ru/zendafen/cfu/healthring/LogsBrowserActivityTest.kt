/*
 * Robolectric tests for the logs-browser screen, driven by files written straight into the
 * logger's folder. Each test lays down files with put, opens the activity with open, and reads the
 * list through rows, which keys each bound row by the path it shows. The tests check four things.
 * A folder under ecg_sessions is listed both as a zip the screen builds and as its single files. A
 * row opens the viewer and its share button opens a chooser. The menu refreshes the list and
 * copies the folder path. An empty folder shows the empty text.
 */
package ru.zendafen.cfu.healthring

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zendafen.healthring.logging.RingDataLogger

@RunWith(RobolectricTestRunner::class)
class LogsBrowserActivityTest {
    /**
     * A getter, so the folder is looked up again on each use against the application of the
     * running test.
     */
    private val logsDir get() = RingDataLogger.getLogsDir(Rig.app)

    /** Waits for the app's start-up log writes, so the folder holds only events.jsonl. */
    @Before
    fun settleLogs() {
        // The nanoTime suffix keeps a marker from an earlier test, still sitting in events.jsonl,
        // from ending this wait.
        val mark = "SETTLE_${System.nanoTime()}"
        RingDataLogger.appendEvent(mark, emptyMap())
        val events = File(logsDir, "events.jsonl")
        // Wall-clock time, not Robolectric's clock: the loop sleeps the real thread while the
        // writer catches up, and after five seconds the assertion fails the test.
        val deadline = System.currentTimeMillis() + 5_000
        // isFile is checked first so readText is never called before the file exists.
        while (!(events.isFile && events.readText().contains(mark))) {
            assertTrue("log writer stalled", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /**
     * Creates any missing parent folders and writes one byte; the returned File lets a test
     * compare paths with what the screen sends.
     */
    private fun put(path: String) = File(logsDir, path).apply { parentFile!!.mkdirs(); writeText("x") }

    private fun open() = Robolectric.buildActivity(LogsBrowserActivity::class.java).setup().get()

    /** The rows by the path they show. */
    private fun LogsBrowserActivity.rows(): Map<String, View> {
        val list = findViewById<RecyclerView>(R.id.recyclerLogs)
        // A tall layout binds a holder for every position; an unbound row would make
        // findViewHolderForAdapterPosition return null and the !! throw.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10_000)
        return (0 until list.adapter!!.itemCount).associate {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.textLogName).text.toString() to row
        }
    }

    @Test
    fun listsEveryLogFileWithEcgSessionZipsAndOpensOrSharesARow() {
        val bin = put("binary/a.bin")
        // Neither the zip nor its entries exist yet, so the screen must build the session zip
        // itself from these two files.
        put("ecg_sessions/20250101_120000_ab12cd34/rr_intervals.json")
        put("ecg_sessions/20250101_120000_ab12cd34/session_summary.json")
        val activity = open()
        val rows = activity.rows()
        val session = "ecg_sessions/20250101_120000_ab12cd34"
        // Five rows: events.jsonl from the start-up wait, the binary file, the session zip and the
        // two session files.
        assertEquals(
            setOf("events.jsonl", "binary/a.bin", "$session.zip", "$session/rr_intervals.json", "$session/session_summary.json"),
            rows.keys,
        )
        // Entries carry bare file names, not the session folder path.
        ZipFile(File(logsDir, "$session.zip")).use { zip ->
            assertEquals(setOf("rr_intervals.json", "session_summary.json"), zip.entries().toList().map { it.name }.toSet())
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textEmpty).visibility)

        rows.getValue("binary/a.bin").performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(LogViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer gets the file's absolute path, not the path relative to the logs folder that
        // the row shows.
        assertEquals(bin.absolutePath, viewer.getStringExtra("absolute_path"))

        rows.getValue("binary/a.bin").findViewById<View>(R.id.buttonShareRow).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Поделиться", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the send intent; its stream is a content URI whose last segment is the
        // file's name.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("a.bin", uri.lastPathSegment)
    }

    @Test
    fun menuRefreshesTheListAndCopiesTheLogsPath() {
        val activity = open()
        assertEquals(setOf("events.jsonl"), activity.rows().keys)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu

        put("health_history/Health_HistoryHeart/h.json")
        assertTrue(menu.performIdentifierAction(R.id.action_refresh_logs, 0))
        assertEquals(setOf("events.jsonl", "health_history/Health_HistoryHeart/h.json"), activity.rows().keys)

        assertTrue(menu.performIdentifierAction(R.id.action_copy_logs_path, 0))
        Rig.run(100)
        val clip = Rig.app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(logsDir.absolutePath, clip.getItemAt(0).text.toString())
        val snack = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Путь скопирован", snack.text.toString())
    }

    @Test
    fun showsTheEmptyTextWithoutLogFiles() {
        File(logsDir, "events.jsonl").delete()
        val activity = open()
        assertEquals(emptyMap<String, View>(), activity.rows())
        val empty = activity.findViewById<TextView>(R.id.textEmpty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("Логов пока нет", empty.text.toString())
    }
}

/*
 * Checks the log viewer when opened with an absolute_path extra, as the logs browser opens it.
 * Small text files are shown whole, and large ones are cut to their last 450 000 bytes under a
 * size notice. Binary files are replaced by a hint. Paths outside the logs folder are refused with
 * a toast and the screen finishes. The share menu sends the file through a content URI. Files are
 * written under RingDataLogger's logs folder, and the viewer's background read is awaited in real
 * time.
 */
package ru.zendafen.cfu.healthring

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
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
import ru.zendafen.healthring.logging.RingDataLogger

@RunWith(RobolectricTestRunner::class)
class LogViewerActivityTest {
    private val logsDir get() = RingDataLogger.getLogsDir(Rig.app)

    private fun put(path: String, bytes: ByteArray) = File(logsDir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** Opens the viewer as the logs browser does and waits for its background read to show. */
    private fun view(file: File): LogViewerActivity {
        val intent = Intent(Rig.app, LogViewerActivity::class.java).putExtra("absolute_path", file.absolutePath)
        val activity = Robolectric.buildActivity(LogViewerActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 5_000
        // The read runs off the main thread. This loop idles the main looper until the progress
        // view hides, or until the activity finishes on a refused path.
        while (!activity.isFinishing && activity.findViewById<View>(R.id.progress).visibility == View.VISIBLE) {
            assertTrue("the file never showed", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    private fun LogViewerActivity.text() = findViewById<TextView>(R.id.textContent).text.toString()

    @Test
    fun showsTextFilesWholeAndOnlyTheTailOfBigOnes() {
        val small = view(put("notes.txt", "{\"a\":1}\nстрока\n".toByteArray()))
        assertEquals("{\"a\":1}\nстрока\n", small.text())
        assertEquals("notes.txt", small.supportActionBar!!.title)
        // A file of exactly 450 000 bytes is still shown whole, without the notice.
        assertEquals(450_000, view(put("exact.txt", ByteArray(450_000) { 'e'.code.toByte() })).text().length)

        // 500 000 bytes with a marker at each end: the last 450 000 bytes keep TAIL and drop HEAD.
        val big = ByteArray(500_000) { 'b'.code.toByte() }
        "HEAD".toByteArray().copyInto(big, 0)
        "TAIL".toByteArray().copyInto(big, big.size - 4)
        val text = view(put("ring_traffic/session_big.jsonl", big)).text()
        val header = "Файл большой (500000 байт), показан только его конец.\n\n"
        assertTrue(text.take(80), text.startsWith(header))
        assertEquals(450_000, text.length - header.length)
        assertTrue(text.endsWith("bbTAIL") && !text.contains("HEAD"))
    }

    @Test
    fun showsOnlyAHintForBinaryFiles() {
        val activity = view(put("binary/x_t01_i1.bin", ByteArray(32) { it.toByte() }))
        // The file gets only the hint, carrying its size of 32 bytes.
        assertEquals(activity.getString(R.string.log_binary_hint, "32"), activity.text())
    }

    @Test
    fun refusesFilesOutsideTheLogsFolder() {
        val outside = File(logsDir.parentFile, "secret.txt").apply { writeText("secret") }
        val sibling = File(logsDir.parentFile, "HealthRingLogs2/a.txt").apply { parentFile!!.mkdirs(); writeText("secret") }
        // The list holds a file beside the logs folder, a ../ path that resolves out of it, a
        // sibling folder whose name extends the logs folder's name, and the logs folder itself.
        // Each must be refused without showing content.
        for (file in listOf(outside, File(logsDir, "../secret.txt"), sibling, logsDir)) {
            ShadowToast.reset()
            val activity = view(file)
            assertTrue(file.path, activity.isFinishing)
            assertEquals(file.path, "Этот файл лежит вне папки логов, открыть его нельзя", ShadowToast.getTextOfLatestToast())
            assertFalse(activity.text().contains("secret"))
        }
    }

    @Test
    fun shareMenuSendsTheShownFile() {
        val activity = view(put("health_history/Health_HistoryHeart/h.json", "{}".toByteArray()))
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share_file, 0))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A .json file is shared as application/json, through a content URI that ends in the file
        // name.
        assertEquals("application/json", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("h.json", uri.lastPathSegment)
    }
}

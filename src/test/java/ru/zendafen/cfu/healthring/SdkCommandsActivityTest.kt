/*
 * Robolectric tests of the SDK-commands screen, which lists one row per entry of
 * HealthRingManager.device.listCommands, each with a button and a result text. A run first shows
 * the send time and the command with a waiting line. Once the ring answers, it shows the receive
 * time, the code and ratio, and the reply as JSON. Without a connection it shows a dash for the
 * send time and a need-connection message.
 */
package ru.zendafen.cfu.healthring

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.zendafen.healthring.HealthRingManager

@RunWith(RobolectricTestRunner::class)
class SdkCommandsActivityTest {
    /**
     * Matches a four-digit year, two-digit date and time parts and three-digit milliseconds, with
     * a space between date and time.
     */
    private val time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"

    private fun open() = Robolectric.buildActivity(SdkCommandsActivity::class.java).setup().get()

    /** Lays the list out with room for every row and returns the row at [position]. */
    private fun SdkCommandsActivity.row(position: Int): RecyclerView.ViewHolder {
        val list = findViewById<RecyclerView>(R.id.recyclerCommands)
        list.measure(0, 0)
        // 20,000 pixels of height so every row is bound, not only the first screenful.
        list.layout(0, 0, 1080, 20_000)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    private fun SdkCommandsActivity.result(position: Int) =
        row(position).itemView.findViewById<TextView>(R.id.textResult).text.toString()

    private fun SdkCommandsActivity.run(position: Int) =
        row(position).itemView.findViewById<Button>(R.id.buttonCommand).performClick()

    @Test
    fun runningACommandShowsSentAndReceivedTimesCodeAndJson() {
        Rig.connectRing()
        val activity = open()
        val catalog = HealthRingManager.device.listCommands()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerCommands)
        // Called only for its layout, so that all holders exist for the label check below.
        activity.row(0)
        assertEquals(catalog.size, list.adapter!!.itemCount)
        assertEquals(catalog.map { it.label }, catalog.indices.map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<Button>(R.id.buttonCommand).text.toString()
        })
        assertEquals("—", activity.result(1))

        activity.run(1)
        // Before the clock moves the reply has not arrived, so the row shows the waiting line.
        assertTrue(activity.result(1), Regex("Отправлено: $time\nКоманда: getDeviceInfo\n\nОжидание ответа…").matches(activity.result(1)))
        Rig.run(100)
        val text = activity.result(1)
        // [\s\S]* spans the newlines inside the pretty-printed JSON.
        assertTrue(text, Regex("Отправлено: $time\nКоманда: getDeviceInfo\n\nПолучено: $time\ncode=0 ratio=0.0\n\\{\n[\\s\\S]*\\}").matches(text))
        assertTrue(text, text.contains("\"battery\": 86") && text.contains("\"mac\": \"C0:FF:EE:12:34:56\""))
        // Running one command leaves the other rows untouched.
        assertEquals("—", activity.result(0))

        activity.run(0)
        Rig.run(100)
        assertTrue(activity.result(0).contains("code=0"))
        // The clear action puts the dash back in every row.
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_clear_command_results, 0))
        assertEquals(listOf("—", "—"), listOf(activity.result(0), activity.result(1)))
    }

    @Test
    fun runningWhileNotConnectedSaysSo() {
        // There is no connectRing here, so the ring stays disconnected.
        val activity = open()
        activity.run(2)
        Rig.run(500)
        assertEquals(
            "Отправлено: —\nКоманда: getDeviceName\n\n" + activity.getString(R.string.sdk_commands_need_connection),
            activity.result(2),
        )
    }
}

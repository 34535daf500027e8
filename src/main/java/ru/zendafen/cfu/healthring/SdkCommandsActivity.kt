/*
 * Shows every command from the device catalog as a row with a button and a result area, runs the
 * command when its button is tapped, and fills that row with the send time, the command id and the
 * parsed response. The lists commandIds, buttonLabels, resultTexts and inflightGen all share
 * catalog indexes, and resultTexts is the same list instance the adapter reads, so writing an
 * entry and calling notifyItemChanged redraws that row. Responses are posted to the main thread
 * and applied only if no newer run of the same row has started. A menu action blanks every result
 * at once.
 */
package ru.zendafen.cfu.healthring

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ru.zendafen.cfu.healthring.databinding.ActivitySdkCommandsBinding
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.connection.HealthRingConnection
import ru.zendafen.healthring.device.HealthRingDevice
import ru.zendafen.healthring.logging.RingDataLogger

class SdkCommandsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySdkCommandsBinding

    /**
     * Parallel lists sized to the catalog in onCreate, so index i in each refers to the same
     * command and the same adapter row.
     */
    private lateinit var commandIds: List<String>
    private lateinit var buttonLabels: List<String>
    private lateinit var resultTexts: MutableList<String>
    /**
     * Per-row count of started runs, used to tell the latest response apart from stale ones.
     */
    private lateinit var inflightGen: IntArray
    private lateinit var adapter: SdkCommandsAdapter

    /**
     * Lets response callbacks, whatever thread they arrive on, touch resultTexts and the adapter
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }

    /**
     * Custom getters, so HealthRingManager is read on every access rather than cached in the
     * activity.
     */
    private val connection: HealthRingConnection get() = HealthRingManager.connection
    private val device: HealthRingDevice get() = HealthRingManager.device

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySdkCommandsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.sdk_commands_screen_title)

        // Catalog order fixes row order, so a row position is directly an index into commandIds.
        val catalog = device.listCommands()
        commandIds = catalog.map { it.id }
        buttonLabels = catalog.map { it.label }
        // Empty strings make the adapter show a dash until a command is run.
        resultTexts = MutableList(catalog.size) { "" }
        inflightGen = IntArray(catalog.size)

        // The adapter keeps this exact resultTexts list, so later writes to it only need a notify
        // call to show.
        adapter = SdkCommandsAdapter(buttonLabels, resultTexts) { index -> runCommandAt(index) }
        binding.recyclerCommands.layoutManager = LinearLayoutManager(this)
        binding.recyclerCommands.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sdk_commands_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_clear_command_results -> {
                // inflightGen is left untouched, so a response still pending from before the clear
                // will refill its row.
                for (i in resultTexts.indices) resultTexts[i] = ""
                adapter.notifyDataSetChanged()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun formatTime(millis: Long): String =
        timeFormat.format(Date(millis))

    private fun runCommandAt(index: Int) {
        // When not ready nothing is sent and the generation is not bumped, so an older pending
        // response can still overwrite this message.
        if (!connection.isReady()) {
            val body = buildString {
                appendLine("Отправлено: —")
                appendLine("Команда: ${commandIds[index]}")
                appendLine()
                append(getString(R.string.sdk_commands_need_connection))
            }
            resultTexts[index] = body
            adapter.notifyItemChanged(index)
            return
        }

        // Each run bumps the row's generation; responses from superseded runs are ignored.
        val gen = ++inflightGen[index]
        // Captured once so the waiting text and the final text show the same send time.
        val sentAt = System.currentTimeMillis()
        resultTexts[index] = buildString {
            appendLine("Отправлено: ${formatTime(sentAt)}")
            appendLine("Команда: ${commandIds[index]}")
            appendLine()
            append(getString(R.string.sdk_commands_waiting))
        }
        adapter.notifyItemChanged(index)

        device.executeCommand(commandIds[index]) { response ->
            val recvAt = System.currentTimeMillis()
            mainHandler.post {
                // Example: two taps on row 3 give gen 1 then 2; the first response sees
                // inflightGen[3] == 2 and is dropped.
                if (gen != inflightGen[index]) return@post
                val pretty = RingDataLogger.sdkMapToPrettyJson(response.data)
                resultTexts[index] = buildString {
                    appendLine("Отправлено: ${formatTime(sentAt)}")
                    appendLine("Команда: ${commandIds[index]}")
                    appendLine()
                    appendLine("Получено: ${formatTime(recvAt)}")
                    appendLine("code=${response.code} ratio=${response.ratio}")
                    append(pretty)
                }
                adapter.notifyItemChanged(index)
            }
        }
    }

}

/*
 * Shows a text dump of the SDK connection state and, when the connection is ready, runs a list of
 * device-info steps one at a time, adding each result to one shared StringBuilder and redrawing
 * the text view. loadDeviceInfo runs on create and from the refresh menu item. Each call raises
 * loadGeneration, and every callback compares the generation it captured, so a superseded run
 * stops adding text and stops touching the progress bar. Each step is chained through a
 * main-looper post, so the next step starts only after the previous result has been shown.
 */
package ru.zendafen.cfu.healthring

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import ru.zendafen.cfu.healthring.databinding.ActivityDeviceInfoBinding
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.device.DeviceInfoStep
import ru.zendafen.healthring.device.buildDeviceInfoSteps
import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.logging.RingDataLogger

/**
 * Экран с полным дампом состояния SDK и информации об устройстве.
 *
 * Все вызовы идут через [HealthRingManager.connection];
 * ответы форматируются через [ru.zendafen.healthring.logging.RingDataLogger].
 */
class DeviceInfoActivity : AppCompatActivity() {

    /**
     * A getter, so HealthRingManager.connection is read again on every access rather than captured
     * once.
     */
    private val connection get() = HealthRingManager.connection
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var binding: ActivityDeviceInfoBinding
    /**
     * Raised once per load; a running chain that sees a different value stops at its next check.
     */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.device_info_screen_title)
        loadDeviceInfo()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device_info_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_refresh_device_info) {
            loadDeviceInfo()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun loadDeviceInfo() {
        // Raising the counter here makes any chain still running from an earlier load stale before
        // the new text is built.
        loadGeneration++
        val gen = loadGeneration
        val sb = StringBuilder()

        sb.appendLine("══ Состояние приложения / SDK ══")
        val st = connection.getStatus()
        sb.appendLine("BLE state: ${st.stateCode} (${BleStateMapper.labelRu(st.stateCode)})")
        sb.appendLine("bind MAC: ${connection.getBindDeviceMac() ?: "—"}")
        sb.appendLine("bind name: ${connection.getBindDeviceName() ?: "—"}")
        sb.appendLine("bind version: ${connection.getBindDeviceVersion() ?: "—"}")
        // The same value is printed in decimal and hex, e.g. 255 gives "255 (0xff)".
        sb.appendLine("chipScheme (sync): ${connection.getChipScheme()} (0x${connection.getChipScheme().toString(16)})")
        sb.appendLine("authPass: ${connection.getAuthPass()}")
        sb.appendLine()
        // Shows the synchronous part at once, before any step answers.
        binding.textInfo.text = sb.toString()

        // When not ready, only the notice is added and the progress bar is hidden; no steps run.
        if (!connection.isReady()) {
            sb.appendLine(getString(R.string.device_info_not_connected))
            binding.textInfo.text = sb.toString()
            binding.progress.visibility = View.GONE
            return
        }

        binding.progress.visibility = View.VISIBLE

        // Шаги выполняются по очереди; устаревшая загрузка отбрасывается по loadGeneration.
        val steps = buildDeviceInfoSteps()
        runStep(gen, steps, sb, 0)
    }

    private fun runStep(
        gen: Int,
        steps: List<DeviceInfoStep>,
        sb: StringBuilder,
        index: Int,
    ) {
        // Stale chains end here without touching the UI.
        if (gen != loadGeneration) return
        // Past the last step the chain ends; the progress bar is hidden only if no newer load has
        // started.
        if (index >= steps.size) {
            mainHandler.post {
                if (gen == loadGeneration) binding.progress.visibility = View.GONE
            }
            return
        }
        val step = steps[index]
        // Results are added to sb in step order, because each step starts only after the previous
        // callback.
        step.execute { r ->
            if (gen != loadGeneration) return@execute
            sb.appendLine("── ${step.label} ──")
            sb.appendLine("code=${r.code} ratio=${r.ratio}")
            sb.appendLine(RingDataLogger.sdkMapToPrettyJson(r.data))
            sb.appendLine()
            mainHandler.post {
                // Checked again because a new load can start between the callback and this post
                // running.
                if (gen != loadGeneration) return@post
                binding.textInfo.text = sb.toString()
                // Recursing from inside the post keeps the steps strictly one after another.
                runStep(gen, steps, sb, index + 1)
            }
        }
    }
}

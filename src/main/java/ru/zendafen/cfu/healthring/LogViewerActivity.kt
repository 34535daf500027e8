/*
 * Shows the contents of one log file whose absolute path arrives in the launching intent. onCreate
 * first checks that the path resolves to a regular file inside the logs directory and closes the
 * screen otherwise. For a .bin file it shows only a size hint; for any other file it reads a text
 * preview on a single background thread and posts the result to the UI thread. The share menu
 * action uses targetFile, which is set only after the check passes, and onDestroy shuts the
 * executor down.
 */
package ru.zendafen.cfu.healthring

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ru.zendafen.cfu.healthring.databinding.ActivityLogViewerBinding
import ru.zendafen.healthring.logging.RingDataLogger
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Открывает внутренний лог-файл как текст (превью); для бинарных показывает только подсказку.
 */
class LogViewerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PATH = "absolute_path"

        /**
         * Only the absolute path travels in the intent, and onCreate validates it again before
         * use.
         */
        fun start(context: Context, file: File) {
            context.startActivity(
                Intent(context, LogViewerActivity::class.java)
                    .putExtra(EXTRA_PATH, file.absolutePath),
            )
        }
    }

    private lateinit var binding: ActivityLogViewerBinding
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var targetFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_share_file) {
                // targetFile is still null if validation failed, so sharing then does nothing.
                targetFile?.let { LogShare.shareFile(this, it, getString(R.string.share_file)) }
                true
            } else {
                false
            }
        }

        val path = intent.getStringExtra(EXTRA_PATH)
        if (path.isNullOrEmpty()) {
            finish()
            return
        }
        val file = File(path)
        // Canonical paths resolve ".." and symlinks, so a path that only looks like it is under
        // the logs directory is rejected here.
        if (!isFileInsideLogsDir(file)) {
            Toast.makeText(this, R.string.log_access_denied, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        targetFile = file
        supportActionBar?.title = file.name

        // Binary logs are never read; the hint shows the file length in bytes.
        if (file.extension.equals("bin", ignoreCase = true)) {
            binding.progress.visibility = View.GONE
            binding.textContent.text = getString(R.string.log_binary_hint, file.length().toString())
            return
        }

        // Reading runs off the main thread, and any read error becomes the displayed text instead
        // of propagating.
        io.execute {
            val text = try {
                loadTextPreview(file)
            } catch (e: Exception) {
                getString(R.string.log_read_error, e.message ?: e.toString())
            }
            runOnUiThread {
                binding.progress.visibility = View.GONE
                binding.textContent.text = text
            }
        }
    }

    /** The toolbar is the action bar, which fills its menu from here. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_log_viewer, menu)
        return true
    }

    override fun onDestroy() {
        // shutdown lets an already submitted read finish but stops the thread from taking new
        // work.
        io.shutdown()
        super.onDestroy()
    }

    private fun isFileInsideLogsDir(file: File): Boolean {
        return try {
            val root = RingDataLogger.getLogsDir(this).canonicalFile
            val f = file.canonicalFile
            // Appending the separator means a sibling such as /x/logs2/a does not match root
            // /x/logs, and the root itself is excluded; isFile also rejects directories and
            // missing files.
            f.path.startsWith(root.path + File.separator) && f.isFile
        } catch (_: Exception) {
            false
        }
    }

    private fun loadTextPreview(file: File): String {
        val maxBytes = 450_000
        val len = file.length()
        // Files of at most 450,000 bytes are read whole.
        if (len <= maxBytes) {
            return file.readText(Charsets.UTF_8)
        }
        // Большой файл: показываем только его хвост с заголовком об обрезке
        return RandomAccessFile(file, "r").use { raf ->
            raf.seek(len - maxBytes)
            val buf = ByteArray(maxBytes)
            raf.readFully(buf)
            getString(R.string.log_truncated_header, len.toString()) +
                "\n\n" + String(buf, Charsets.UTF_8)
        }
    }
}

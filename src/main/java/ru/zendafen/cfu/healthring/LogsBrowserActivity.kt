/*
 * Lists the log files reported by RingDataLogger and lets the user open or share each one.
 * refreshList first calls EcgSessionLogger.ensureSessionZipFiles, then fetches the file list,
 * hands it to the adapter and shows the empty-state text when there are no files. It runs in
 * onCreate, on every resume and from the refresh menu item. Tapping a row opens LogViewerActivity,
 * the row button shares through LogShare, and a toolbar item copies the logs directory path to the
 * clipboard.
 */
package ru.zendafen.cfu.healthring

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import ru.zendafen.cfu.healthring.databinding.ActivityLogsBrowserBinding
import ru.zendafen.healthring.logging.EcgSessionLogger
import ru.zendafen.healthring.logging.RingDataLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogsBrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogsBrowserBinding
    private lateinit var adapter: LogsFileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        supportActionBar?.title = getString(R.string.logs_screen_title)

        binding.toolbar.setOnMenuItemClickListener { item -> onMenuItemClick(item) }

        // The adapter gets its behaviour as lambdas; relativePath supplies each row's title.
        adapter = LogsFileAdapter(
            onOpen = { file -> LogViewerActivity.start(this, file) },
            onShare = { file -> LogShare.shareFile(this, file, getString(R.string.share_file)) },
            relativePath = { file -> RingDataLogger.relativeLogPath(this, file) },
        )
        binding.recyclerLogs.layoutManager = LinearLayoutManager(this)
        binding.recyclerLogs.adapter = adapter

        // On first launch the list is built twice, since onResume follows onCreate.
        refreshList()
    }

    /** The toolbar is the action bar, which fills its menu from here. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_logs_browser, menu)
        return true
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        // Returning true marks the item as handled; false leaves unknown items to default
        // handling.
        return when (item.itemId) {
            R.id.action_refresh_logs -> {
                refreshList()
                true
            }
            R.id.action_copy_logs_path -> {
                val dir = RingDataLogger.getLogsDir(this)
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip is plain text holding the directory's absolute path.
                cm.setPrimaryClip(ClipData.newPlainText("HealthRingLogs", dir.absolutePath))
                Snackbar.make(binding.root, R.string.path_copied, Snackbar.LENGTH_SHORT).show()
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every return shows files that were created or changed while another screen
        // was open.
        refreshList()
    }

    private fun refreshList() {
        // Runs before listing so any files it ensures are part of the same list.
        EcgSessionLogger.ensureSessionZipFiles(this)
        val files = RingDataLogger.listAllLogFiles(this)
        adapter.submit(files)
        // The empty-state text is visible only when the list has no files.
        binding.textEmpty.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    private class LogsFileAdapter(
        private val onOpen: (File) -> Unit,
        private val onShare: (File) -> Unit,
        private val relativePath: (File) -> String,
    ) : RecyclerView.Adapter<LogsFileAdapter.VH>() {

        private var files: List<File> = emptyList()

        /**
         * Replaces the whole list reference and redraws every row; the list is not copied.
         */
        fun submit(new: List<File>) {
            files = new
            notifyDataSetChanged()
        }

        class VH(root: View) : RecyclerView.ViewHolder(root) {
            val name: TextView = root.findViewById(R.id.textLogName)
            val meta: TextView = root.findViewById(R.id.textLogMeta)
            val share: ImageButton = root.findViewById(R.id.buttonShareRow)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_log_file, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = files.size

        /**
         * Listeners are reassigned on every bind because recycled holders move between files.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val file = files[position]
            holder.name.text = relativePath(file)
            holder.meta.text = holder.itemView.context.formatLogMeta(file)
            holder.itemView.setOnClickListener { onOpen(file) }
            holder.share.setOnClickListener { onShare(file) }
        }
    }
}

/**
 * Builds the "size · date" row subtitle. Size uses integer kilobytes below 1 MiB and one decimal
 * above, e.g. 512 gives "512 Б", 5,000 gives "4 КБ" and 3,500,000 gives "3.3 МБ"; Locale.US keeps
 * the decimal point a dot.
 */
private fun Context.formatLogMeta(file: File): String {
    val size = when {
        file.length() < 1024L -> "${file.length()} Б"
        file.length() < 1024L * 1024L -> "${file.length() / 1024L} КБ"
        else -> String.format(Locale.US, "%.1f МБ", file.length() / (1024.0 * 1024.0))
    }
    // A new formatter is created on each call; it uses the device locale and local time zone for
    // the last-modified time.
    val fmt = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
    val date = fmt.format(Date(file.lastModified()))
    return "$size · $date"
}

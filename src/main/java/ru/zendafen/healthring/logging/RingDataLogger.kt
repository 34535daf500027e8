/*
 * Records smart ring data to app storage. It keeps a per-session JSONL traffic log under
 * ring_traffic, one JSON file per health history response, an events.jsonl fallback and binary
 * dumps with metadata. init must run first, because context() throws until it has stored the
 * application context. Traffic logging is switched by a preference, and the current session file
 * is held in memory and also saved by name, so it can be found again after a restart. Appends and
 * dumps are queued on one background thread that swallows I/O errors, and SDK maps are converted
 * into JSON-friendly values first.
 */
package ru.zendafen.healthring.logging

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import ru.zendafen.healthring.device.SdkDataTypes
import ru.zendafen.healthring.prefs.RingLoggingPreferences

object RingDataLogger {
    /**
     * Compact output keeps each record on a single line, which the JSONL files require. prettyGson
     * is used only for the display string.
     */
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val prettyGson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
    /**
     * A single worker runs queued writes in submission order, so lines from different callers
     * never interleave within a file.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val appContext = AtomicReference<Context?>()
    /**
     * Null until a session is created or restored, and reset to null when traffic logging is
     * turned off.
     */
    private val trafficSessionFile = AtomicReference<File?>(null)

    fun init(context: Context) {
        val app = context.applicationContext
        // compareAndSet keeps the first stored context, so later init calls do not replace it.
        // setTrafficLogEnabled, however, overwrites it unconditionally.
        appContext.compareAndSet(null, app)
        // When logging is off nothing is restored here; logTraffic resolves the session lazily on
        // first use.
        if (RingLoggingPreferences(app).isTrafficLogEnabled()) {
            restoreTrafficSession(app)
        }
    }

    fun isTrafficLogEnabled(): Boolean {
        val ctx = appContext.get() ?: return false
        return RingLoggingPreferences(ctx).isTrafficLogEnabled()
    }

    fun setTrafficLogEnabled(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        appContext.set(app)
        val prefs = RingLoggingPreferences(app)
        // Written before "off" is saved, since logTraffic drops every line while logging is off.
        if (!enabled) logTraffic("EVT", "TRAFFIC_LOG_DISABLED", emptyMap<String, Any?>())
        prefs.setTrafficLogEnabled(enabled)
        if (enabled) {
            // Every enable starts a fresh session file, and the ENABLED event below is its first
            // line.
            startNewTrafficSession(app)
            logTraffic("EVT", "TRAFFIC_LOG_ENABLED", mapOf("session" to trafficSessionFile.get()?.name))
        } else {
            // Only the reference and the saved name are cleared. Files stay on disk, so a later
            // restore can pick the newest one by modification time.
            trafficSessionFile.set(null)
            prefs.setActiveTrafficSessionName(null)
        }
    }

    fun getLogsDir(context: Context): File {
        // getExternalFilesDir can return null when external storage is unavailable, and then
        // internal storage is used.
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        return File(root, "HealthRingLogs").apply { mkdirs() }
    }

    fun getTrafficLogDir(context: Context): File {
        return File(getLogsDir(context), "ring_traffic").apply { mkdirs() }
    }

    fun activeTrafficLogFile(context: Context): File? {
        // The cached file is returned only if it still exists on disk. Otherwise restore is tried,
        // which returns null if there are no session files.
        trafficSessionFile.get()?.takeIf { it.isFile }?.let { return it }
        return restoreTrafficSession(context.applicationContext)
    }

    /**
     * Binary units are used. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728
     * gives "3.0 MB".
     */
    fun formatFileSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    fun zipTrafficLogForShare(context: Context): File? {
        val source = activeTrafficLogFile(context) ?: return null
        // A missing or empty log yields null instead of an empty archive.
        if (!source.isFile || source.length() == 0L) return null
        // session_X.jsonl becomes session_X.zip in the same folder. outputStream truncates, so
        // each call replaces the previous archive.
        val zipFile = File(source.parentFile, source.nameWithoutExtension + ".zip")
        zipFile.outputStream().use { zos ->
            ZipOutputStream(zos).use { zip ->
                zip.putNextEntry(ZipEntry(source.name))
                // The whole log goes into a single entry named after the source file.
                source.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return zipFile
    }

    fun logTrafficRequest(operation: String, args: Map<String, Any?> = emptyMap()) {
        logTraffic("REQ", operation, args)
    }

    fun logTrafficResponse(operation: String, code: Int, ratio: Float, data: Map<*, *>?) {
        logTraffic(
            "RESP",
            operation,
            mapOf(
                "code" to code,
                "ratio" to ratio,
                "data" to data?.let(::sanitizeMap),
            ),
        )
    }

    fun logTrafficRealData(dataType: Int, data: Map<*, *>?) {
        logTraffic(
            "REAL",
            "dataType_0x${dataType.toString(16)}",
            mapOf(
                "dataType" to dataType,
                "data" to data?.let(::sanitizeMap),
            ),
        )
    }

    fun logTraffic(kind: String, operation: String, payload: Map<String, Any?>) {
        // The preference is read again on every call, so toggling takes effect immediately.
        if (!isTrafficLogEnabled()) return
        val ctx = appContext.get() ?: return
        // This may restore a session or create its file synchronously on the caller's thread,
        // before the append is queued.
        ensureTrafficSession(ctx)
        appendTrafficLine(kind, operation, payload)
    }

    /** Имя папки по dataType. */
    fun healthHistorySubDirName(dataType: Int): String = when (dataType) {
        // Each known SDK constant maps to a fixed folder name. Any other value gets a hex-suffixed
        // name, for example 31 becomes "Health_History_unknown_0x1f".
        SdkDataTypes.healthHistoryAll -> "Health_HistoryAll"
        SdkDataTypes.healthHistoryHeart -> "Health_HistoryHeart"
        SdkDataTypes.healthHistoryBlood -> "Health_HistoryBlood"
        SdkDataTypes.healthHistoryComprehensive -> "Health_HistoryComprehensiveMeasureData"
        SdkDataTypes.healthHistorySport -> "Health_HistorySport"
        SdkDataTypes.healthHistorySleep -> "Health_HistorySleep"
        else -> "Health_History_unknown_0x${dataType.toString(16)}"
    }

    fun getHealthHistoryTypeDir(context: Context, dataType: Int): File {
        return File(getLogsDir(context), "health_history/${healthHistorySubDirName(dataType)}").apply { mkdirs() }
    }

    /**
     * История здоровья по типу: в `health_history/Health_HistoryXxx/` и в `ring_traffic`.
     */
    fun writeHealthHistoryResponse(dataType: Int, code: Int, ratio: Float, resultMap: Map<*, *>?) {
        // Called on the caller's thread, so a missing init throws to the caller instead of being
        // swallowed inside the executor.
        val ctx = context()
        // The traffic entry is written only if traffic logging is on. The per-type file below is
        // written regardless.
        logTrafficResponse("healthHistoryData_0x${dataType.toString(16)}", code, ratio, resultMap)
        executor.execute {
            try {
                val dir = getHealthHistoryTypeDir(ctx, dataType)
                // A new formatter is built per call because SimpleDateFormat is not thread-safe.
                // The name uses UTC to millisecond precision.
                val fileName = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date()) + "_${System.nanoTime() and 0xFF_FFFFL}.json"
                val file = File(dir, fileName)
                val envelope = mapOf(
                    "ts" to utcIsoNow(),
                    "dataType" to dataType,
                    "dataTypeFolder" to healthHistorySubDirName(dataType),
                    "code" to code,
                    "ratio" to ratio,
                    "data" to resultMap?.let(::sanitizeMap),
                )
                file.writeText(gson.toJson(envelope), Charsets.UTF_8)
            } catch (_: Exception) {
            }
        }
    }

    private fun context(): Context =
        appContext.get() ?: throw IllegalStateException("RingDataLogger.init not called")

    private fun utcIsoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

    fun appendEvent(event: String, fields: Map<String, Any?>) {
        // While traffic logging is on, events go into the session file as kind EVT and never reach
        // events.jsonl.
        if (isTrafficLogEnabled()) {
            logTraffic("EVT", event, fields)
            return
        }
        // Only this path needs init, so the traffic path above returns quietly without it.
        val ctx = context()
        executor.execute {
            try {
                writeEventsJsonl(ctx, event, fields)
            } catch (_: Exception) {
            }
        }
    }

    fun sdkMapToPrettyJson(map: Map<*, *>?): String {
        // A null map is rendered as {"empty": true} rather than the JSON null.
        val safe = if (map == null) {
            mapOf("empty" to true)
        } else {
            sanitizeMap(map)
        }
        return prettyGson.toJson(safe)
    }

    fun appendSdkMap(source: String, map: Map<*, *>?) {
        if (map == null) {
            appendEvent(source, mapOf("empty" to true))
            return
        }
        // The converted map is nested under "data", which keeps SDK keys apart from the envelope.
        val safe = sanitizeMap(map)
        appendEvent(source, mapOf("data" to safe))
    }

    fun writeBinaryWithMeta(baseName: String, bytes: ByteArray?, meta: Map<String, Any?>) {
        val ctx = context()
        executor.execute {
            try {
                val dir = File(getLogsDir(ctx), "binary")
                dir.mkdirs()
                // Every character outside letters, digits, dot, underscore and dash becomes '_'.
                // For example, "ring dump/1" becomes "ring_dump_1".
                val safeName = baseName.replace(Regex("""[^a-zA-Z0-9._-]"""), "_")
                val binFile = File(dir, "$safeName.bin")
                val metaFile = File(dir, "$safeName.meta.json")
                // With null bytes no .bin is written, so an earlier file of that name stays, and
                // the metadata records bytesLength 0.
                if (bytes != null) {
                    binFile.writeBytes(bytes)
                }
                // The map plus operator puts bytesLength last, so it overrides any bytesLength key
                // already in meta.
                metaFile.writeText(gson.toJson(meta + ("bytesLength" to (bytes?.size ?: 0))))
            } catch (_: Exception) {
            }
        }
    }

    fun latestLogFile(context: Context): File? {
        // A non-empty traffic session wins. Otherwise only the top level of the logs folder is
        // searched for .jsonl or .txt files, so subfolders are not included.
        activeTrafficLogFile(context)?.takeIf { it.isFile && it.length() > 0 }?.let { return it }
        val dir = getLogsDir(context)
        return dir.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".jsonl") || it.name.endsWith(".txt")) }
            ?.maxByOrNull { it.lastModified() }
    }

    /** Все файлы в HealthRingLogs (рекурсивно). */
    fun listAllLogFiles(context: Context): List<File> {
        val root = getLogsDir(context)
        if (!root.isDirectory) return emptyList()
        // Walks every subfolder and returns files only, newest first.
        return root.walkTopDown()
            .filter { it.isFile }
            .sortedByDescending { it.lastModified() }
            .toList()
    }

    fun relativeLogPath(context: Context, file: File): String {
        val root = getLogsDir(context)
        val abs = file.absolutePath
        val base = root.absolutePath
        // For root /x/HealthRingLogs, the file /x/HealthRingLogs/binary/a.bin gives
        // "binary/a.bin". A file outside the root gives just its name.
        return if (abs.startsWith(base)) {
            abs.removePrefix(base).trimStart('/', '\\')
        } else {
            file.name
        }
    }

    private fun startNewTrafficSession(context: Context) {
        val dir = getTrafficLogDir(context)
        // The stamp is in device-local time to one-second resolution. A second start within the
        // same second reuses that name, and writeText then empties the file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "session_$stamp.jsonl")
        // Creating the file at once lets the isFile checks elsewhere succeed before the first line
        // is written.
        file.writeText("", Charsets.UTF_8)
        trafficSessionFile.set(file)
        // Saving the name lets restoreTrafficSession reopen this same file after the process
        // restarts.
        RingLoggingPreferences(context).setActiveTrafficSessionName(file.name)
    }

    private fun restoreTrafficSession(context: Context): File? {
        val prefs = RingLoggingPreferences(context)
        val dir = getTrafficLogDir(context)
        val name = prefs.getActiveTrafficSessionName()
        // The saved name is tried first. If that file is gone, the newest session_*.jsonl by
        // modification time is adopted and its name saved.
        val file = name?.let { File(dir, it) }?.takeIf { it.isFile }
        if (file != null) {
            trafficSessionFile.set(file)
            return file
        }
        val latest = dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("session_") && it.name.endsWith(".jsonl") }
            ?.maxByOrNull { it.lastModified() }
        if (latest != null) {
            trafficSessionFile.set(latest)
            prefs.setActiveTrafficSessionName(latest.name)
        }
        return latest
    }

    private fun ensureTrafficSession(context: Context) {
        // Fast path: the current session file still exists.
        if (trafficSessionFile.get()?.isFile == true) return
        if (restoreTrafficSession(context) == null) {
            startNewTrafficSession(context)
        }
    }

    private fun appendTrafficLine(kind: String, operation: String, payload: Map<String, Any?>) {
        // The file is captured on the caller's thread, so the line goes to the session that was
        // current at call time even if it changes before the write runs.
        val file = trafficSessionFile.get() ?: return
        executor.execute {
            try {
                val line = gson.toJson(
                    mapOf(
                        "ts" to utcIsoNow(),
                        "kind" to kind,
                        "op" to operation,
                        "payload" to payload,
                    ),
                ) + "\n"
                // The file is opened in append mode and closed again for each line.
                FileOutputStream(file, true).use { fos -> fos.write(line.toByteArray(Charsets.UTF_8)) }
            } catch (_: Exception) {
            }
        }
    }

    private fun writeEventsJsonl(
        context: Context,
        source: String,
        payload: Map<String, Any?>,
    ) {
        val dir = getLogsDir(context)
        val file = File(dir, "events.jsonl")
        val line = gson.toJson(
            mapOf(
                "ts" to utcIsoNow(),
                "source" to source,
                "payload" to payload,
            ),
        ) + "\n"
        // Appends one line per call, and the file is created on the first write.
        FileOutputStream(file, true).use { fos ->
            fos.write(line.toByteArray(Charsets.UTF_8))
        }
    }

    private fun sanitizeMap(map: Map<*, *>): Map<String, Any?> {
        // Keys are stringified. Keys with the same text, such as 1 and "1", collide, and associate
        // keeps the last one.
        return map.entries.associate { (k, v) -> k.toString() to sanitizeValue(v) }
    }

    /**
     * Converts values recursively. Byte arrays become a base64 wrapper, maps and lists are walked,
     * numbers, strings and booleans pass through, and anything else becomes its toString().
     */
    private fun sanitizeValue(v: Any?): Any? {
        if (v == null) return null
        return when (v) {
            is ByteArray -> mapOf(
                "_type" to "byte[]",
                "base64" to Base64.encodeToString(v, Base64.NO_WRAP),
            )
            is Map<*, *> -> sanitizeMap(v)
            is List<*> -> v.map { sanitizeValue(it) }
            is Number, is String, is Boolean -> v
            else -> v.toString()
        }
    }
}

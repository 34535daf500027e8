/*
 * Records debug files for one ECG measurement session in its own folder under ecg_sessions and
 * packs session folders into ZIP archives beside them. start creates the folder and the logger,
 * and the public methods turn events, status payloads, sampled ECG batches, RR intervals, API
 * traffic and failures into JSON or text files. Each background write goes through enqueue onto a
 * single thread, so writes run in call order, while pendingWrites counts the unfinished ones for
 * awaitIdle to poll before zip reads the folder. The .jsonl files are appended to, and every other
 * file is overwritten on each call.
 */
package ru.zendafen.healthring.logging

import android.content.Context
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import ru.zendafen.healthring.ecg.EcgCalculationRequest

/**
 * Built only through start, which supplies a folder that already exists and the short id that is
 * stored in the JSON outputs.
 */
class EcgSessionLogger private constructor(
    private val sessionDir: File,
    private val sessionId: String
) {
    /**
     * HTML escaping is off, so characters such as < or = in URLs and response bodies are written
     * as they are.
     */
    private val gson = GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()
    /**
     * One worker thread executes the queued blocks one at a time in submission order, so a later
     * write to the same file always lands after an earlier one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Incremented before a block is submitted and decremented after it ends, so a value of zero
     * means the queue is drained.
     */
    private val pendingWrites = AtomicInteger(0)
    /**
     * Counts every call to ecgBatch, including the ones that write nothing.
     */
    private var ecgBatchIndex = 0
    /**
     * Volatile so the throttle check sees the time stored by a call made on another thread.
     */
    @Volatile
    private var lastPostmanWriteAt = 0L

    companion object {
        private const val POSTMAN_WRITE_THROTTLE_MS = 3_000L

        fun start(context: Context): EcgSessionLogger {
            // Local device time, while the timestamps inside the files come from utcIsoNow in UTC.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // The first 8 characters of a random UUID, which keeps two sessions started in the
            // same second in different folders.
            val sessionId = UUID.randomUUID().toString().take(8)
            val dir = File(
                File(RingDataLogger.getLogsDir(context), "ecg_sessions"),
                "${stamp}_$sessionId"
            ).apply { mkdirs() }
            val logger = EcgSessionLogger(dir, sessionId)
            // The event is only queued; the Postman file below is written on the calling thread
            // and may therefore exist before the event line does.
            logger.event("session_created", mapOf("sessionId" to sessionId, "dir" to dir.absolutePath))
            // Сразу синхронно создаём пустой файл запроса для Postman.
            logger.writePostmanRrRequest(emptyList(), async = false)
            return logger
        }

        /**
         * Одним проходом: для каждой папки дебага создаёт/обновляет ZIP рядом с папкой
         * (ecg_sessions/<имя_папки>.zip), если zip отсутствует или устарел — по сравнению
         * времени последнего изменения папки и её файлов.
         */
        fun ensureSessionZipFiles(context: Context) {
            val root = File(RingDataLogger.getLogsDir(context), "ecg_sessions")
            // Files already in the folder, including earlier .zip archives, are filtered out, and
            // a missing or unreadable root ends the call.
            val sessionDirs = root.listFiles()?.filter { it.isDirectory } ?: return
            sessionDirs.forEach { sessionDir ->
                val zipFile = File(root, "${sessionDir.name}.zip")
                // Skips a session whose archive is at least as new as the folder and every file
                // in it.
                if (zipFile.isFile && zipFile.lastModified() >= sessionDir.walkTopDown().maxOf { it.lastModified() }) {
                    return@forEach
                }
                runCatching {
                    ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                        sessionDir.walkTopDown().filter { it.isFile }.forEach { file ->
                            val entryName = sessionDir.toPath().relativize(file.toPath()).toString().replace('\\', '/')
                            zos.putNextEntry(ZipEntry(entryName))
                            file.inputStream().use { input -> input.copyTo(zos) }
                            zos.closeEntry()
                        }
                    }
                }.onFailure { zipFile.delete() }
            }
        }

        private fun utcIsoNow(): String {
            // A new formatter is built on every call, so no SimpleDateFormat instance is shared
            // between threads.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date())
        }
    }

    fun event(name: String, payload: Map<String, Any?> = emptyMap()) {
        enqueue {
            appendJsonLineSync(
                "session_events.jsonl",
                mapOf("ts" to utcIsoNow(), "event" to name, "payload" to payload)
            )
        }
    }

    fun status(payload: Map<String, Any?>) {
        enqueue {
            appendJsonLineSync("status_stream.jsonl", mapOf("ts" to utcIsoNow(), "payload" to payload))
        }
    }

    fun ecgBatch(values: List<Int>, dataType: Int) {
        ecgBatchIndex++
        if (ecgBatchIndex % 5 != 0) return
        enqueue {
            appendJsonLineSync(
                "ecg_stream_sample.jsonl",
                mapOf(
                    "ts" to utcIsoNow(),
                    "dataType" to dataType,
                    "count" to values.size,
                    "sample" to values.take(80)
                )
            )
        }
    }

    fun writeRrIntervals(rr: List<Int>, durationMs: Long) {
        // The copy is taken on the calling thread, so later changes to the caller's list do not
        // reach the queued write.
        val snapshot = rr.toList()
        enqueue {
            val meta = rrMeta(snapshot, durationMs)
            File(sessionDir, "rr_intervals.json").writeText(gson.toJson(meta), Charsets.UTF_8)
        }
    }

    fun writeSessionSummary(rr: List<Int>, durationMs: Long, status: String, reason: String? = null) {
        val snapshot = rr.toList()
        enqueue {
            writeSessionSummarySync(snapshot, durationMs, status, reason)
        }
    }

    fun requestPostmanRrRequestWrite(rr: List<Int>, age: Int? = null, filtration: Boolean = true) {
        val now = System.currentTimeMillis()
        // With a write at 10000 ms, a call at 12500 ms is dropped and a call at 13000 ms goes
        // through; a dropped call writes nothing and is not retried.
        if (now - lastPostmanWriteAt < POSTMAN_WRITE_THROTTLE_MS) return
        lastPostmanWriteAt = now
        writePostmanRrRequest(rr, age, filtration, async = true)
    }

    fun writePostmanRrRequest(
        rr: List<Int>,
        age: Int? = null,
        filtration: Boolean = true,
        async: Boolean = true
    ): File {
        val snapshot = rr.toList()
        val body = EcgCalculationRequest(
            age = age,
            filtration = filtration,
            rrIntervals = snapshot
        )
        val file = postmanRrRequestFile()
        // The synchronous path is used by start so the file exists as soon as the logger is
        // returned.
        if (async) {
            enqueue {
                file.writeText(gson.toJson(body), Charsets.UTF_8)
            }
        } else {
            file.writeText(gson.toJson(body), Charsets.UTF_8)
        }
        return file
    }

    fun postmanRrRequestFile(): File = File(sessionDir, "postman_rr_request.json")

    fun apiRequest(bodyWithoutToken: Any, url: String, headerName: String) {
        enqueue {
            // Each request replaces the previous file, so only the latest request is kept; the
            // same holds for api_response.json.
            File(sessionDir, "api_request.json").writeText(
                gson.toJson(
                    mapOf(
                        "ts" to utcIsoNow(),
                        "url" to url,
                        "headerName" to headerName,
                        "body" to bodyWithoutToken
                    )
                ),
                Charsets.UTF_8
            )
        }
    }

    fun apiResponse(code: Int, body: String) {
        enqueue {
            File(sessionDir, "api_response.json").writeText(
                gson.toJson(
                    mapOf(
                        "ts" to utcIsoNow(),
                        "code" to code,
                        "body" to body
                    )
                ),
                Charsets.UTF_8
            )
        }
    }

    fun failure(reason: String, payload: Map<String, Any?> = emptyMap()) {
        enqueue {
            // failure.txt holds only the most recent failure, while the session_events.jsonl line
            // queued below keeps a record of each one.
            File(sessionDir, "failure.txt").writeText(
                buildString {
                    appendLine("ts=${utcIsoNow()}")
                    appendLine("reason=$reason")
                    append(gson.toJson(payload))
                },
                Charsets.UTF_8
            )
        }
        event("failure", mapOf("reason" to reason, "details" to payload))
    }

    fun zip(): File {
        // awaitIdle gives up after its timeout, so writes still queued at that point may be
        // missing from the archive.
        awaitIdle()
        // The archive is written to the parent folder so it is never among the files it packs.
        val zipFile = File(sessionDir.parentFile, "${sessionDir.name}.zip")
        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            sessionDir.walkTopDown().filter { it.isFile }.forEach { file ->
                val entryName = sessionDir.toPath().relativize(file.toPath()).toString().replace('\\', '/')
                zos.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input -> input.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return zipFile
    }

    fun zipAsync() {
        // Queued behind every earlier write on the same thread, so the archive sees them without
        // awaitIdle. A failed archive is deleted, so ensureSessionZipFiles builds it again.
        enqueue { runCatching { zipSync() }.onFailure { File(sessionDir.parentFile, "${sessionDir.name}.zip").delete() } }
    }

    fun dir(): File = sessionDir

    fun awaitIdle(timeoutMs: Long = 2_000L) {
        val start = System.currentTimeMillis()
        // Polls every 20 ms and returns when the queue is empty or the timeout ends, whichever
        // comes first; it does not report which one happened.
        while (pendingWrites.get() > 0 && System.currentTimeMillis() - start < timeoutMs) {
            Thread.sleep(20)
        }
    }

    private fun enqueue(block: () -> Unit) {
        pendingWrites.incrementAndGet()
        executor.execute {
            try {
                block()
            } catch (_: Exception) {
                // non-critical debug logging
            } finally {
                pendingWrites.decrementAndGet()
            }
        }
    }

    private fun zipSync(): File {
        val zipFile = File(sessionDir.parentFile, "${sessionDir.name}.zip")
        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            sessionDir.walkTopDown().filter { it.isFile }.forEach { file ->
                val entryName = sessionDir.toPath().relativize(file.toPath()).toString().replace('\\', '/')
                zos.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input -> input.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return zipFile
    }

    private fun rrMeta(rr: List<Int>, durationMs: Long): Map<String, Any?> = mapOf(
        "sessionId" to sessionId,
        "durationMs" to durationMs,
        "durationSeconds" to durationMs / 1000.0,
        "durationMinutes" to durationMs / 60_000.0,
        "count" to rr.size,
        "min" to rr.minOrNull(),
        "max" to rr.maxOrNull(),
        "avg" to rr.average().takeIf { !it.isNaN() },
        "rr_intervals" to rr
    )

    private fun writeSessionSummarySync(rr: List<Int>, durationMs: Long, status: String, reason: String?) {
        val summary = mapOf(
            "sessionId" to sessionId,
            "status" to status,
            "reason" to reason,
            "finishedAt" to utcIsoNow(),
            "durationMs" to durationMs,
            "durationSeconds" to durationMs / 1000.0,
            "durationMinutes" to durationMs / 60_000.0,
            "rrCount" to rr.size,
            "rrMin" to rr.minOrNull(),
            "rrMax" to rr.maxOrNull(),
            "rrAvg" to rr.average().takeIf { !it.isNaN() },
            "postmanFile" to postmanRrRequestFile().name,
            "rrFile" to "rr_intervals.json"
        )
        File(sessionDir, "session_summary.json").writeText(gson.toJson(summary), Charsets.UTF_8)
    }

    private fun appendJsonLineSync(fileName: String, value: Any) {
        File(sessionDir, fileName).appendText(gson.toJson(value) + "\n", Charsets.UTF_8)
    }
}

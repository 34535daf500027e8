/*
 * Shares a log file through the system chooser. FileProvider turns the file into a content URI
 * under the packageName.fileprovider authority, and the intent grants the receiving app read
 * access to it. The MIME type is picked from the file extension.
 */
package ru.zendafen.cfu.healthring

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Отправка файла из папки логов через FileProvider (пути — R.xml.file_paths).
 */
object LogShare {

    fun shareFile(context: Context, file: File, title: String) {
        // Throws IllegalArgumentException if the file lies outside the paths configured for the
        // provider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType(file)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, title))
    }

    private fun mimeType(file: File): String = when (file.extension.lowercase()) {
        "zip" -> "application/zip"
        "json" -> "application/json"
        "jsonl", "txt" -> "text/plain"
        else -> "application/octet-stream"
    }
}

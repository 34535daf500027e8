/*
 * Keeps one background HandlerThread, started when the object is first used, and exposes its
 * Handler. postToMain runs the block directly on the main thread, or else posts it to the main
 * looper.
 */
package ru.zendafen.healthring.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * Общий фоновый [Handler] и отправка задач на главный поток.
 */
object RingBackgroundHandler {

    private val thread = HandlerThread("HealthRingBg").apply { start() }
    val handler: Handler = Handler(thread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun postToMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}

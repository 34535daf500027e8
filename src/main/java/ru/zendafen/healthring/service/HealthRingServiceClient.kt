/*
 * Holds one process-wide binding to HealthRingForegroundService, shared by any number of
 * listeners. bind registers a listener and then does one of two things. It reports the live
 * service to that listener at once, or it starts a binding whose callback notifies every listener.
 * unbind releases the binding only after the last listener is removed, so a bind with no matching
 * unbind keeps it held.
 */
package ru.zendafen.healthring.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import java.util.concurrent.CopyOnWriteArraySet

import ru.zendafen.healthring.util.BlePermissionsHelper

object HealthRingServiceClient {

    interface ConnectionListener {
        fun onServiceConnected(service: HealthRingForegroundService)
        fun onServiceDisconnected()
    }

    var service: HealthRingForegroundService? = null
        private set
    private var bound: Boolean = false
    /**
     * A copy-on-write set stores a duplicate listener only once, and callbacks may add or remove
     * listeners while the set is being iterated.
     */
    private val connectionListeners = CopyOnWriteArraySet<ConnectionListener>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type is ignored, and listeners are not told.
            val local = binder as? HealthRingForegroundService.LocalBinder ?: return
            service = local.service
            bound = true
            connectionListeners.forEach { it.onServiceConnected(local.service) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            bound = false
            connectionListeners.forEach { it.onServiceDisconnected() }
        }
    }

    fun ensureStarted(context: Context) {
        HealthRingForegroundService.start(context)
    }

    fun bind(context: Context, listener: ConnectionListener? = null) {
        // Without BLE permissions the service is still bound and created, but not explicitly
        // started.
        if (BlePermissionsHelper.hasPermissions(context)) {
            ensureStarted(context)
        }
        listener?.let { connectionListeners.add(it) }
        if (bound && service != null) {
            listener?.onServiceConnected(service!!)
            return
        }
        val appContext = context.applicationContext
        val intent = Intent(appContext, HealthRingForegroundService::class.java)
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        // Set at once, so an unbind before onServiceConnected still releases the binding.
        bound = true
    }

    fun unbind(context: Context, listener: ConnectionListener? = null) {
        listener?.let { connectionListeners.remove(it) }
        // Any remaining listener keeps the binding alive.
        if (connectionListeners.isNotEmpty()) return
        if (!bound) return
        try {
            context.applicationContext.unbindService(serviceConnection)
        } catch (_: IllegalArgumentException) {
        }
        bound = false
        service = null
    }

    val isBound: Boolean
        get() = bound && service != null

    /**
     * Runs the block only while connected, and otherwise drops it without queuing.
     */
    fun withService(block: (HealthRingForegroundService) -> Unit) {
        service?.let(block)
    }
}

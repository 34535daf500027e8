/*
 * Keeps the ring traffic-log switch and the active traffic session file name in their own private
 * preferences file.
 */
package ru.zendafen.healthring.prefs

import android.content.Context
import android.content.SharedPreferences

class RingLoggingPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isTrafficLogEnabled(): Boolean =
        prefs.getBoolean(KEY_TRAFFIC_LOG_ENABLED, false)

    fun setTrafficLogEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TRAFFIC_LOG_ENABLED, enabled).apply()
    }

    /**
     * A stored name that is empty or only whitespace reads back as null, the same as when no name
     * is stored.
     */
    fun getActiveTrafficSessionName(): String? =
        prefs.getString(KEY_ACTIVE_TRAFFIC_SESSION, null)?.takeIf { it.isNotBlank() }

    /**
     * Passing null removes the key, following SharedPreferences.Editor rules.
     */
    fun setActiveTrafficSessionName(name: String?) {
        prefs.edit().putString(KEY_ACTIVE_TRAFFIC_SESSION, name).apply()
    }

    companion object {
        const val PREFS_NAME = "healthring_logging_prefs"
        const val KEY_TRAFFIC_LOG_ENABLED = "ring_traffic_log_enabled"
        const val KEY_ACTIVE_TRAFFIC_SESSION = "active_traffic_session_file"
    }
}

/*
 * Stores heart-rate polling settings and a monitor-session flag in one private SharedPreferences
 * file, reached through the application context. The poll interval is clamped to 15–300 seconds
 * when written. The session writer ties the device-auto flag to the active flag, so auto never
 * reads true while no session is active.
 */
package ru.zendafen.healthring.prefs

import android.content.Context
import android.content.SharedPreferences

class HeartRingPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getHeartPollIntervalSec(): Int =
        prefs.getInt(KEY_HEART_POLL_INTERVAL_SEC, DEFAULT_HEART_POLL_INTERVAL_SEC)

    /**
     * Multiplying by a Long literal widens the value before the product, so 30 s gives 30000 ms
     * with no Int overflow.
     */
    fun getHeartPollIntervalMs(): Long = getHeartPollIntervalSec() * 1000L

    /**
     * Returns the value actually saved, so callers can show it: 5 is stored and returned as 15,
     * and 600 as 300.
     */
    fun setHeartPollIntervalSec(seconds: Int): Int {
        val clamped = clampHeartPollIntervalSec(seconds)
        prefs.edit().putInt(KEY_HEART_POLL_INTERVAL_SEC, clamped).apply()
        return clamped
    }

    fun isHeartMonitorSessionActive(): Boolean =
        prefs.getBoolean(KEY_HEART_MONITOR_SESSION_ACTIVE, false)

    fun isHeartMonitorDeviceAuto(): Boolean =
        prefs.getBoolean(KEY_HEART_MONITOR_DEVICE_AUTO, false)

    /**
     * Ending a session (active false) clears the auto flag in the same edit.
     */
    fun setHeartMonitorSessionActive(active: Boolean, deviceAuto: Boolean = false) {
        prefs.edit()
            .putBoolean(KEY_HEART_MONITOR_SESSION_ACTIVE, active)
            .putBoolean(
                KEY_HEART_MONITOR_DEVICE_AUTO,
                active && deviceAuto,
            )
            .apply()
    }

    companion object {
        const val PREFS_NAME = "healthring_prefs"
        const val KEY_HEART_POLL_INTERVAL_SEC = "heart_poll_interval_sec"
        const val KEY_HEART_MONITOR_SESSION_ACTIVE = "heart_monitor_session_active"
        const val KEY_HEART_MONITOR_DEVICE_AUTO = "heart_monitor_device_auto"
        const val DEFAULT_HEART_POLL_INTERVAL_SEC = 30
        const val MIN_HEART_POLL_INTERVAL_SEC = 15
        const val MAX_HEART_POLL_INTERVAL_SEC = 300

        fun clampHeartPollIntervalSec(seconds: Int): Int =
            seconds.coerceIn(MIN_HEART_POLL_INTERVAL_SEC, MAX_HEART_POLL_INTERVAL_SEC)
    }
}

/*
 * Decides whether the app holds the Bluetooth permissions its Android version needs, and whether
 * it may still ask for them. permissionState combines three things: the live grant check, a flag
 * kept in private shared preferences, and the system's rationale hint. For a permanent denial to
 * be detected, markPermissionsRequested must be called whenever a request is launched. The
 * remaining helpers read the adapter state and build intents for app settings, Bluetooth settings
 * and the enable-Bluetooth prompt.
 */
package ru.zendafen.healthring.util

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * BLE-разрешения и состояние Bluetooth.
 */
object BlePermissionsHelper {

    enum class PermissionState {
        MISSING_CAN_ASK,
        DENIED_PERMANENTLY,
        GRANTED,
    }

    private const val PREFS_NAME = "healthring_permissions"
    private const val KEY_REQUESTED = "ble_permissions_requested"

    /** Android 12+ — SCAN и CONNECT; раньше скан требовал геолокацию. */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasPermissions(context: Context): Boolean =
        requiredPermissions().all {
            // Every required permission must be granted; a single missing one gives false.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    fun permissionState(activity: Activity): PermissionState {
        if (hasPermissions(activity)) return PermissionState.GRANTED
        // Before the first request the system shows no rationale either, so only a request made
        // earlier can mean "denied for good".
        val canAsk = !wasPermissionsRequested(activity) ||
            requiredPermissions().any { activity.shouldShowRequestPermissionRationale(it) }
        // For example, a request was never made gives MISSING_CAN_ASK. A request made before, with
        // no rationale for any permission, gives DENIED_PERMANENTLY.
        return if (canAsk) PermissionState.MISSING_CAN_ASK else PermissionState.DENIED_PERMANENTLY
    }

    fun markPermissionsRequested(context: Context) {
        prefs(context).edit().putBoolean(KEY_REQUESTED, true).apply()
    }

    fun wasPermissionsRequested(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REQUESTED, false)

    /** null — адаптера нет или состояние не прочитать. */
    fun isBluetoothEnabled(context: Context): Boolean? {
        // Returns null, not false, when there is no BluetoothManager or no adapter, so callers can
        // tell "off" apart from "unknown".
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
        return try {
            adapter.isEnabled
        } catch (e: SecurityException) {
            null
        }
    }

    fun appSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    fun bluetoothSettingsIntent(): Intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)

    fun enableBluetoothIntent(): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

    /**
     * Uses the application context, so any Activity or Context reads and writes the same flag.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

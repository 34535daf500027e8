/*
 * Runs the main screen of the ring app. It checks BLE permissions and the Bluetooth adapter state,
 * shows a warning banner and dialogs for whatever blocks BLE, and starts the foreground service
 * plus a scan or reconnect once BLE becomes usable. detectSetupIssue is the one classifier.
 * refreshSetupBanner stores its result in currentSetupIssue so a banner tap can open the matching
 * dialog, and ensureBleUsable gates the buttons that need the ring. Permission results, the
 * enable-Bluetooth result, adapter broadcasts and ring status all feed back into
 * refreshSetupBanner and onBleReady. The status listener, the adapter receiver and the service
 * binding are set up in onStart and removed in onStop.
 */
package ru.zendafen.cfu.healthring

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ru.zendafen.cfu.healthring.databinding.ActivityMainBinding
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.model.RingConnectionState
import ru.zendafen.healthring.model.RingStatus
import ru.zendafen.healthring.model.RingStatusListener
import ru.zendafen.healthring.service.HealthRingForegroundService
import ru.zendafen.healthring.service.HealthRingServiceClient
import ru.zendafen.healthring.util.BlePermissionsHelper

class MainActivity : AppCompatActivity() {
    /**
     * Each value is what detectSetupIssue reports as blocking BLE. BLUETOOTH_OFF is only reported
     * once permissions are granted.
     */
    private enum class SetupIssue {
        PERMISSIONS_MISSING,
        PERMISSIONS_DENIED_PERMANENTLY,
        BLUETOOTH_OFF,
    }

    private lateinit var binding: ActivityMainBinding

    /**
     * The result is ignored, so the screen behaves the same whether notifications are allowed or
     * not.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private val connection get() = HealthRingManager.connection

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        BlePermissionsHelper.markPermissionsRequested(this)
        // An empty result map, as from a cancelled request, counts as not granted. onBleReady runs
        // only when every requested permission came back true, but the banner is refreshed in
        // every case.
        if (granted.values.isNotEmpty() && granted.values.all { it }) {
            Toast.makeText(this, R.string.setup_toast_permissions_granted, Toast.LENGTH_SHORT).show()
            onBleReady()
        }
        refreshSetupBanner()
    }

    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The adapter state is read again rather than relying on the result code. onBleReady runs
        // only on an explicit true, so an unknown (null) state does not count as enabled.
        refreshSetupBanner()
        if (BlePermissionsHelper.isBluetoothEnabled(this) == true) {
            onBleReady()
        }
    }

    /**
     * Holds the issue from the latest banner refresh, and the banner click handler reads it. It is
     * null while nothing blocks BLE.
     */
    private var currentSetupIssue: SetupIssue? = null
    /**
     * Keeps registerBluetoothReceiver and unregisterBluetoothReceiver idempotent across repeated
     * onStart/onStop calls.
     */
    private var bluetoothReceiverRegistered = false

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // If the extra is missing, state defaults to ERROR, which is not STATE_ON, so only the
            // banner is refreshed.
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            refreshSetupBanner()
            // When the adapter turns on, a scan or reconnect starts only if permissions are
            // already granted; otherwise the refreshed banner now shows the permission issue
            // instead.
            if (state == BluetoothAdapter.STATE_ON &&
                BlePermissionsHelper.hasPermissions(this@MainActivity)
            ) {
                onBleReady()
            }
        }
    }

    /** Sets this screen as the notification's target once the bound service is available. */
    private val launchActivityListener = object : HealthRingServiceClient.ConnectionListener {
        override fun onServiceConnected(service: HealthRingForegroundService) {
            service.setLaunchActivityClass(MainActivity::class.java)
        }

        override fun onServiceDisconnected() = Unit
    }

    /**
     * Runs on every ring status change. The banner is re-derived only when the ring reports
     * BLUETOOTH_OFF; other states just update the hint text.
     */
    private val ringStatusListener = RingStatusListener { status ->
        updateConnectionHint(status)
        if (status.state == RingConnectionState.BLUETOOTH_OFF) {
            refreshSetupBanner()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Opens the dialog for the issue found by the latest refresh, and does nothing when no
        // issue is stored.
        binding.setupWarningBanner.setOnClickListener {
            val issue = currentSetupIssue ?: return@setOnClickListener
            showSetupIssueDialog(issue)
        }

        // The permission check is passed as a lambda, so the panel evaluates it each time it needs
        // it instead of keeping a value from bind time.
        binding.ringStatusPanel.bind(connection) {
            BlePermissionsHelper.hasPermissions(this)
        }

        binding.ringStatusPanel.onRequestBlePermissions = {
            requestBlePermissionsOrExplain()
        }

        // The reconnect starts inside the callback of the first exclusive-mode release. Once the
        // connection reports ready, the modes are released again under a separate tag.
        binding.buttonRingReconnect.setOnClickListener {
            if (!ensureBleUsable()) return@setOnClickListener
            HealthRingManager.device.releaseExclusiveModes("ui_reconnect") {
                connection.forceReconnect {
                    if (connection.isReady()) {
                        HealthRingManager.device.releaseExclusiveModes("post_reconnect")
                    }
                }
            }
        }
        // Disconnect is not gated by ensureBleUsable, so it works even while permissions are
        // missing or Bluetooth is off.
        binding.buttonRingDisconnect.setOnClickListener {
            HealthRingManager.device.releaseExclusiveModes("ui_disconnect") {
                connection.disconnect()
            }
        }
        // The stored device is forgotten before scanning so that the new scan is not tied to the
        // previous ring.
        binding.buttonRingChangeDevice.setOnClickListener {
            if (!ensureBleUsable()) return@setOnClickListener
            connection.forgetDevice()
            connection.startScan()
        }
        binding.buttonHeartMonitor.setOnClickListener {
            if (!ensureBleUsable()) return@setOnClickListener
            startActivity(Intent(this, HeartMonitorActivity::class.java))
        }
        binding.buttonEcgHrv.setOnClickListener {
            if (!ensureBleUsable()) return@setOnClickListener
            startActivity(Intent(this, EcgHrvActivity::class.java))
        }
        binding.buttonSettings.setOnClickListener {
            startActivity(Intent(this, ToolsActivity::class.java))
        }

        // Only this call passes autoPrompt = true. A permission dialog can therefore pop up by
        // itself only at creation, and only if permissions were never requested before.
        requestNotificationPermissionIfNeeded()
        updateConnectionHint(connection.getStatus())
        refreshSetupBanner(autoPrompt = true)
    }

    override fun onStart() {
        super.onStart()
        registerBluetoothReceiver()
        HealthRingServiceClient.bind(this)
        // onCreate already binds the panel, so this rebinds only when the panel reports itself
        // unbound.
        if (!binding.ringStatusPanel.isBound) {
            binding.ringStatusPanel.bind(connection) {
                BlePermissionsHelper.hasPermissions(this)
            }
        }
        // The listener is paired with removeStatusListener in onStop. The hint is updated right
        // away because the listener reports only later changes.
        connection.addStatusListener(ringStatusListener)
        updateConnectionHint(connection.getStatus())
        refreshSetupBanner(autoPrompt = false)
        // Here `!= false` lets an unknown adapter state still start the service, whereas
        // onBleReady needs an explicit true before it scans or reconnects.
        if (BlePermissionsHelper.hasPermissions(this) &&
            BlePermissionsHelper.isBluetoothEnabled(this) != false
        ) {
            ensureBleForegroundService()
        }
    }

    /**
     * Undoes the registrations made in onStart.
     */
    override fun onStop() {
        connection.removeStatusListener(ringStatusListener)
        HealthRingServiceClient.unbind(this, launchActivityListener)
        unregisterBluetoothReceiver()
        super.onStop()
    }

    override fun onDestroy() {
        // The panel is unbound only when the activity is really finishing, not when it is
        // recreated for a configuration change.
        if (isFinishing) {
            binding.ringStatusPanel.unbind()
        }
        super.onDestroy()
    }

    /**
     * autoPrompt defaults to false, so every caller except onCreate only updates the banner text
     * and visibility.
     */
    private fun refreshSetupBanner(autoPrompt: Boolean = false) {
        val issue = detectSetupIssue()
        currentSetupIssue = issue
        if (issue == null) {
            binding.setupWarningBanner.visibility = View.GONE
            return
        }
        binding.setupWarningBanner.visibility = View.VISIBLE
        when (issue) {
            SetupIssue.PERMISSIONS_MISSING -> {
                binding.textSetupWarningTitle.text =
                    getString(R.string.setup_banner_permissions_missing_title)
                binding.textSetupWarningBody.text =
                    getString(R.string.setup_banner_permissions_missing_body)
                // wasPermissionsRequested turns true once markPermissionsRequested has run, which
                // happens whenever the system prompt is launched and again when its result
                // arrives.
                if (autoPrompt && !BlePermissionsHelper.wasPermissionsRequested(this)) {
                    showSetupIssueDialog(SetupIssue.PERMISSIONS_MISSING)
                }
            }
            SetupIssue.PERMISSIONS_DENIED_PERMANENTLY -> {
                binding.textSetupWarningTitle.text =
                    getString(R.string.setup_banner_permissions_denied_title)
                binding.textSetupWarningBody.text =
                    getString(R.string.setup_banner_permissions_denied_body)
            }
            SetupIssue.BLUETOOTH_OFF -> {
                binding.textSetupWarningTitle.text =
                    getString(R.string.setup_banner_bluetooth_off_title)
                binding.textSetupWarningBody.text =
                    getString(R.string.setup_banner_bluetooth_off_body)
            }
        }
    }

    /**
     * Permission state is checked before adapter state. For example, with permissions missing and
     * Bluetooth off, this returns PERMISSIONS_MISSING. A null from isBluetoothEnabled is not
     * treated as off, so it yields null.
     */
    private fun detectSetupIssue(): SetupIssue? {
        return when (BlePermissionsHelper.permissionState(this)) {
            BlePermissionsHelper.PermissionState.MISSING_CAN_ASK ->
                SetupIssue.PERMISSIONS_MISSING
            BlePermissionsHelper.PermissionState.DENIED_PERMANENTLY ->
                SetupIssue.PERMISSIONS_DENIED_PERMANENTLY
            BlePermissionsHelper.PermissionState.GRANTED -> {
                if (BlePermissionsHelper.isBluetoothEnabled(this) == false) {
                    SetupIssue.BLUETOOTH_OFF
                } else {
                    null
                }
            }
        }
    }

    /** True, если BLE готов к работе; иначе показывает подсказку и диалог. */
    private fun ensureBleUsable(): Boolean {
        // When nothing blocks BLE, this returns true without touching the banner. Otherwise it
        // shows the banner, a toast and the dialog for the same issue, then returns false.
        val issue = detectSetupIssue()
        if (issue == null) return true
        currentSetupIssue = issue
        binding.setupWarningBanner.visibility = View.VISIBLE
        refreshSetupBanner()
        when (issue) {
            // Both permission cases share one toast; the dialog shown afterwards tells them apart.
            SetupIssue.PERMISSIONS_MISSING,
            SetupIssue.PERMISSIONS_DENIED_PERMANENTLY,
            -> Toast.makeText(
                this,
                R.string.setup_toast_need_permissions,
                Toast.LENGTH_SHORT,
            ).show()
            SetupIssue.BLUETOOTH_OFF -> Toast.makeText(
                this,
                R.string.setup_toast_need_bluetooth,
                Toast.LENGTH_SHORT,
            ).show()
        }
        showSetupIssueDialog(issue)
        return false
    }

    /**
     * With GRANTED it goes straight to onBleReady, so the panel's permission callback also starts
     * the connection when nothing is missing.
     */
    private fun requestBlePermissionsOrExplain(showDialogIfCannotAsk: Boolean = true) {
        when (BlePermissionsHelper.permissionState(this)) {
            BlePermissionsHelper.PermissionState.MISSING_CAN_ASK -> {
                // Marked before launch, so later refreshes stop auto-prompting from this point on.
                BlePermissionsHelper.markPermissionsRequested(this)
                permissionLauncher.launch(BlePermissionsHelper.requiredPermissions())
            }
            BlePermissionsHelper.PermissionState.DENIED_PERMANENTLY -> {
                if (showDialogIfCannotAsk) {
                    showSetupIssueDialog(SetupIssue.PERMISSIONS_DENIED_PERMANENTLY)
                }
            }
            BlePermissionsHelper.PermissionState.GRANTED -> onBleReady()
        }
    }

    /**
     * A new dialog is built on each call. The negative buttons pass a null listener and only
     * dismiss.
     */
    private fun showSetupIssueDialog(issue: SetupIssue) {
        when (issue) {
            SetupIssue.PERMISSIONS_MISSING -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.setup_dialog_permissions_title)
                    .setMessage(R.string.setup_dialog_permissions_message)
                    .setPositiveButton(R.string.setup_action_allow) { _, _ ->
                        BlePermissionsHelper.markPermissionsRequested(this)
                        permissionLauncher.launch(BlePermissionsHelper.requiredPermissions())
                    }
                    .setNegativeButton(R.string.setup_action_later, null)
                    .show()
            }
            // The system prompt can no longer be shown here, so the dialog offers the app settings
            // screen instead.
            SetupIssue.PERMISSIONS_DENIED_PERMANENTLY -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.setup_dialog_permissions_denied_title)
                    .setMessage(R.string.setup_dialog_permissions_denied_message)
                    .setPositiveButton(R.string.setup_action_open_settings) { _, _ ->
                        startActivity(BlePermissionsHelper.appSettingsIntent(this))
                    }
                    .setNegativeButton(R.string.setup_action_got_it, null)
                    .show()
            }
            SetupIssue.BLUETOOTH_OFF -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.setup_dialog_bluetooth_off_title)
                    .setMessage(R.string.setup_dialog_bluetooth_off_message)
                    .setPositiveButton(R.string.setup_action_enable_bluetooth) { _, _ ->
                        requestEnableBluetooth()
                    }
                    .setNeutralButton(R.string.setup_action_open_settings) { _, _ ->
                        startActivity(BlePermissionsHelper.bluetoothSettingsIntent())
                    }
                    .setNegativeButton(R.string.setup_action_got_it, null)
                    .show()
            }
        }
    }

    /**
     * Without permissions, the enable request is replaced by the permission flow. If launching the
     * enable intent throws, the Bluetooth settings screen opens instead; its outcome reaches this
     * screen only through the adapter broadcast receiver.
     */
    private fun requestEnableBluetooth() {
        if (!BlePermissionsHelper.hasPermissions(this)) {
            requestBlePermissionsOrExplain()
            return
        }
        try {
            enableBluetoothLauncher.launch(BlePermissionsHelper.enableBluetoothIntent())
        } catch (e: SecurityException) {
            startActivity(BlePermissionsHelper.bluetoothSettingsIntent())
        } catch (e: Exception) {
            startActivity(BlePermissionsHelper.bluetoothSettingsIntent())
        }
    }

    /**
     * Runs in a fixed order: service, then banner, then connection. With no stored MAC (null or
     * blank) it starts a scan; with a stored MAC but no ready connection it forces a reconnect; if
     * the connection is already ready it does nothing.
     */
    private fun onBleReady() {
        ensureBleForegroundService()
        refreshSetupBanner()
        if (BlePermissionsHelper.isBluetoothEnabled(this) != true) return
        if (!connection.isReady() && connection.getStatus().deviceMac.isNullOrBlank()) {
            connection.startScan()
        } else if (!connection.isReady()) {
            connection.forceReconnect()
        }
    }

    /** Поднимает foreground-сервис, если разрешения BLE уже есть. */
    private fun ensureBleForegroundService() {
        // This check is repeated here because onBleReady reaches this method from paths that have
        // not checked permissions first.
        if (!BlePermissionsHelper.hasPermissions(this)) return
        HealthRingManager.ensureForegroundService(
            this,
            MainActivity::class.java,
        )
        // Binding with launchActivityListener lets the service learn this activity as its
        // notification target once it connects.
        HealthRingServiceClient.bind(this, launchActivityListener)
    }

    private fun registerBluetoothReceiver() {
        if (bluetoothReceiverRegistered) return
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // A not-exported receiver still gets ACTION_STATE_CHANGED, because that broadcast comes
        // from the system.
        ContextCompat.registerReceiver(
            this,
            bluetoothStateReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        bluetoothReceiverRegistered = true
    }

    private fun unregisterBluetoothReceiver() {
        if (!bluetoothReceiverRegistered) return
        // The IllegalArgumentException that unregistering an unknown receiver throws is swallowed,
        // and the flag is reset either way.
        try {
            unregisterReceiver(bluetoothStateReceiver)
        } catch (e: IllegalArgumentException) {
        }
        bluetoothReceiverRegistered = false
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on earlier
        // versions the method returns without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun updateConnectionHint(status: RingStatus) {
        // Either the status flag or the mapped state code can mark the connection ready. The
        // branches are checked in order: ready wins over CONNECTING. A status with no MAC that is
        // not connecting shows the disconnected text, and a known MAC that is neither ready nor
        // connecting shows the unstable text.
        val ready = status.isReady || BleStateMapper.isReady(status.stateCode)
        binding.textRingConnectionHint.text = when {
            ready -> getString(R.string.ring_connection_hint_ready)
            status.state == RingConnectionState.CONNECTING ->
                getString(R.string.ring_connection_hint_connecting)
            status.deviceMac.isNullOrBlank() ->
                getString(R.string.ring_connection_hint_disconnected)
            else -> getString(R.string.ring_connection_hint_unstable)
        }
    }
}

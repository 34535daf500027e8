/*
 * Robolectric tests of the main screen: the ring status panel, the setup-warning banner and
 * dialogs, and the gating of features on permissions and Bluetooth. They also cover the connection
 * hints and the foreground service with its notification. Each test sets the environment through
 * Rig, starts MainActivity, and advances the clock with Rig.run so main-thread and ring-thread
 * tasks fall due. It then reads views, dialogs, toasts and started intents through Robolectric's
 * shadows. Ring state lives in the shared HealthRingManager.connection, so the panel, its buttons
 * and the test act on one connection, and the simulated ring answers scans with C0:FF:EE:12:34:56.
 */
package ru.zendafen.cfu.healthring

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.yucheng.ycbtsdk.YCBTClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.model.RingConnectionState
import ru.zendafen.healthring.service.HealthRingForegroundService
import ru.zendafen.healthring.util.BlePermissionsHelper
import ru.zendafen.healthring.R as RingR

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the connection HealthRingManager holds now rather than one
     * captured before the app was set up.
     */
    private val conn get() = HealthRingManager.connection

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Both GONE and INVISIBLE count as hidden.
     */
    private fun MainActivity.bannerShown() = findViewById<View>(R.id.setupWarningBanner).visibility == View.VISIBLE

    private fun MainActivity.hint() = text(R.id.textRingConnectionHint)

    /** Drains the activities [activity] started (permission requests included) and looks for [screen]. */
    private fun opened(activity: MainActivity, screen: Class<*>) =
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == screen.name }

    /**
     * Answers [activity]'s pending permission request through its activity result, as the system
     * does; gives the permissions asked for.
     */
    private fun answerPermissionRequest(activity: MainActivity, result: Int): List<String> {
        // Takes the oldest pending for-result start off the queue, so successive calls answer
        // requests in the order the activity made them; with none pending, the property read fails
        // on null.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The names are echoed back because the result is read as two parallel arrays, names and
        // grants.
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        return names.toList()
    }

    /**
     * Null until some dialog has been shown; the latest dialog persists across activities of one
     * test, which is why a later check compares identity.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.texts() = Rig.visibleTexts(window!!.decorView)

    /** Robolectric lists bindings among started services; refusing them keeps only real starts. */
    private fun recordServiceStartsOnly() =
        shadowOf(Rig.app).declareComponentUnbindable(ComponentName(Rig.app, HealthRingForegroundService::class.java))

    /**
     * Any started intent aimed at the service counts; with bindings refused by
     * recordServiceStartsOnly, only real starts are listed.
     */
    private fun serviceStarted() =
        shadowOf(Rig.app).allStartedServices.any { it.component!!.className == HealthRingForegroundService::class.java.name }

    /**
     * Null when no notification with that id is posted or when it carries no text.
     */
    private fun notificationText(): String? =
        shadowOf(Rig.app.getSystemService(NotificationManager::class.java))
            .getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun startShowsPanelStartsServiceAndItsNotificationTellsRingState() {
        Rig.grantBle()
        Rig.bluetooth(true)
        recordServiceStartsOnly()
        val main = start()
        // One second on the clock lets the start-up checks, the service start and the panel's
        // first status run.
        Rig.run(1_000)

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ringStatusPanel).visibility)
        assertEquals("Не подключено", main.text(RingR.id.textStatusTitle))
        assertFalse(main.bannerShown())
        assertEquals(main.getString(R.string.ring_connection_hint_disconnected), main.hint())
        // With permissions granted and Bluetooth on, the start opens no setup dialog.
        assertNull(latestDialog())
        assertTrue(serviceStarted())

        // Robolectric creates no started service itself, so the test creates it; its notification
        // then follows the ring state and changes once connectRing succeeds.
        Rig.createService()
        assertEquals("Кольцо не подключено", notificationText())
        Rig.connectRing()
        assertEquals("Подключено: HealthRing R1", notificationText())
    }

    @Test
    fun missingPermissionsAskOnceThenDeniedForGoodPointsToSettings() {
        // There is no grantBle here, so the BLE permissions start out missing.
        Rig.bluetooth(true)
        recordServiceStartsOnly()
        val main = start()
        // While the notification request made at start is pending, Android would answer any other
        // request at once with an empty result.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPermissionRequest(main, PackageManager.PERMISSION_DENIED))

        // The banner and the permissions dialog come from the start itself, once the notification
        // request is answered.
        assertTrue(main.bannerShown())
        assertEquals(main.getString(R.string.setup_banner_permissions_missing_title), main.text(R.id.textSetupWarningTitle))
        val ask = latestDialog()!!
        assertTrue(ask.texts().contains(main.getString(R.string.setup_dialog_permissions_message)))

        // Scanning from the panel asks for the permissions instead of scanning.
        main.click(RingR.id.buttonScanStart)
        Rig.run(1_000)
        // The scan never runs, because the tap becomes the permission request answered next.
        assertTrue(conn.getScannedDevices().isEmpty())
        assertEquals(main.getString(R.string.setup_banner_permissions_missing_title), main.text(R.id.textSetupWarningTitle))

        // The user denies, and the system shows no rationale any more: denied for good.
        val asked = answerPermissionRequest(main, PackageManager.PERMISSION_DENIED)
        // The second request asks for exactly the BLE permissions, in requiredPermissions order.
        assertEquals(BlePermissionsHelper.requiredPermissions().toList(), asked)
        // Denied with no rationale to show, the activity treats the denial as permanent and swaps
        // the banner title.
        assertEquals(main.getString(R.string.setup_banner_permissions_denied_title), main.text(R.id.textSetupWarningTitle))

        // A second start shows the denied banner and opens no dialog by itself.
        val again = start()
        assertTrue(again.bannerShown())
        assertEquals(main.getString(R.string.setup_banner_permissions_denied_title), again.text(R.id.textSetupWarningTitle))
        // This is the same object as the first dialog, so the second start showed none.
        assertTrue(latestDialog() === ask)

        again.click(R.id.buttonHeartMonitor)
        assertEquals(main.getString(R.string.setup_toast_need_permissions), ShadowToast.getTextOfLatestToast())
        // Drains every start queued on again, so none of the starts caused by the tap reached the
        // heart monitor.
        assertFalse(opened(again, HeartMonitorActivity::class.java))
        val denied = latestDialog()!!
        assertTrue(denied.texts().contains(main.getString(R.string.setup_dialog_permissions_denied_message)))
        // The positive button leads to the app's settings page; 50 ms lets the click's posted work
        // run.
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Rig.run(50)
        val settings = shadowOf(again).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data is a package: URI, whose scheme-specific part is the package name.
        assertEquals(Rig.app.packageName, settings.data!!.schemeSpecificPart)
        // Permissions stayed missing for the whole test, and the service was never started.
        assertFalse(serviceStarted())
    }

    @Test
    fun bluetoothOffRefusesFeaturesUntilTurnedOn() {
        Rig.grantBle()
        Rig.bluetooth(false)
        val main = start()
        Rig.run(500)

        assertTrue(main.bannerShown())
        assertEquals(main.getString(R.string.setup_banner_bluetooth_off_title), main.text(R.id.textSetupWarningTitle))
        // With Bluetooth off, the start shows only the banner; the dialog waits for a feature tap.
        assertNull(latestDialog())

        main.click(R.id.buttonEcgHrv)
        assertEquals(main.getString(R.string.setup_toast_need_bluetooth), ShadowToast.getTextOfLatestToast())
        assertFalse(opened(main, EcgHrvActivity::class.java))
        // The feature tap gives a toast, opens no screen and shows the Bluetooth-off dialog.
        assertTrue(latestDialog()!!.texts().contains(main.getString(R.string.setup_dialog_bluetooth_off_message)))
        // The panel's scan finds no ring while Bluetooth is off.
        main.click(RingR.id.buttonScanStart)
        Rig.run(1_000)
        assertTrue(conn.getScannedDevices().isEmpty())

        // Bluetooth comes on: the banner goes and, with no ring stored, a scan runs.
        Rig.bluetooth(true)
        // The test flips the shadow adapter and sends the state broadcast itself; the activity
        // reacts to this broadcast.
        main.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON),
        )
        Rig.run(1_000)
        assertFalse(main.bannerShown())
        // With no ring stored, turning Bluetooth on starts a scan that finds the simulated ring.
        assertEquals(listOf("C0:FF:EE:12:34:56"), conn.getScannedDevices().map { it.mac })

        // Off again before the ring found is tapped: the connect ends in the Bluetooth-off state.
        Rig.bluetooth(false)
        // No broadcast is sent for this switch-off, so the banner's return below comes from the
        // connection's BLUETOOTH_OFF status.
        conn.connect("C0:FF:EE:12:34:56")
        Rig.run(300)
        assertEquals(RingConnectionState.BLUETOOTH_OFF, conn.getStatus().state)
        assertFalse(conn.isReady())
        assertEquals(main.getString(R.string.setup_banner_bluetooth_off_title), main.text(R.id.textSetupWarningTitle))
        assertTrue(main.bannerShown())
    }

    @Test
    fun panelScanListsRingAndTapConnects() {
        Rig.grantBle()
        Rig.bluetooth(true)
        val main = start()

        main.click(RingR.id.buttonScanStart)
        Rig.run(1_000)
        val list = main.findViewById<RecyclerView>(RingR.id.recyclerDevices)
        list.measure(0, 0)
        // Laying out the list binds the holder at position 0, which
        // findViewHolderForAdapterPosition needs.
        list.layout(0, 0, 1000, 1000)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Row texts come in layout order: name, MAC and signal strength.
        assertEquals(listOf("HealthRing R1", "C0:FF:EE:12:34:56", "Сигнал: -58 дБм"), Rig.visibleTexts(row))

        row.performClick()
        // After 300 ms the connect is still under way, so the panel shows its connecting title,
        // spinner and hint.
        Rig.run(300)
        assertEquals("Идёт подключение…", main.text(RingR.id.textStatusTitle))
        assertEquals(View.VISIBLE, main.findViewById<View>(RingR.id.progressConnecting).visibility)
        assertEquals(main.getString(R.string.ring_connection_hint_connecting), main.hint())

        // One more second lets the simulated connect finish and the panel switch to the ready
        // state.
        Rig.run(1_000)
        val title = main.findViewById<TextView>(RingR.id.textStatusTitle)
        assertEquals("Подключено", title.text.toString())
        assertEquals(ContextCompat.getColor(main, RingR.color.healthring_status_ready), title.currentTextColor)
        assertEquals(View.GONE, main.findViewById<View>(RingR.id.progressConnecting).visibility)
        assertTrue(main.text(RingR.id.textStatusDetail).contains("MAC: C0:FF:EE:12:34:56\nИмя: HealthRing R1"))
        assertEquals(main.getString(R.string.ring_connection_hint_ready), main.hint())
    }

    @Test
    fun mainButtonsDisconnectReconnectAndChangeRing() {
        Rig.grantBle()
        Rig.bluetooth(true)
        // The ring is connected before the screen starts, so the first hint is already the ready
        // one.
        Rig.connectRing()
        val main = start()
        Rig.run(500)
        assertEquals(main.getString(R.string.ring_connection_hint_ready), main.hint())

        main.click(R.id.buttonRingDisconnect)
        // After the user's own disconnect the hint is the unstable one, not the disconnected one.
        Rig.run(3_000)
        assertFalse(conn.isReady())
        assertEquals("Не подключено", main.text(RingR.id.textStatusTitle))
        assertEquals(main.getString(R.string.ring_connection_hint_unstable), main.hint())

        main.click(R.id.buttonRingReconnect)
        Rig.run(3_000)
        assertTrue(conn.isReady())
        assertEquals(main.getString(R.string.ring_connection_hint_ready), main.hint())

        // Changing the ring forgets the bound MAC and starts a new scan, which finds the simulated
        // ring again.
        main.click(R.id.buttonRingChangeDevice)
        Rig.run(1_000)
        assertFalse(conn.isReady())
        assertNull(conn.getBindDeviceMac())
        assertEquals(main.getString(R.string.ring_connection_hint_disconnected), main.hint())
        assertEquals(listOf("C0:FF:EE:12:34:56"), conn.getScannedDevices().map { it.mac })
    }

    @Test
    fun startReconnectsToStoredRingUnlessTheUserDisconnected() {
        Rig.grantBle()
        Rig.bluetooth(true)
        Rig.connectRing()
        YCBTClient.disconnectBle() // the link is gone when the app is opened again
        Rig.run(500)
        assertFalse(conn.isReady())

        val main = start()
        // The start reconnects to the stored ring within three seconds.
        Rig.run(3_000)
        assertTrue(conn.isReady())
        assertEquals(main.getString(R.string.ring_connection_hint_ready), main.hint())

        // After the user's own disconnect, a new start leaves the ring alone.
        main.click(R.id.buttonRingDisconnect)
        Rig.run(3_000)
        // The first activity is still alive, and this second start does not reconnect after the
        // user's own disconnect.
        start()
        Rig.run(3_000)
        assertFalse(conn.isReady())
    }
}

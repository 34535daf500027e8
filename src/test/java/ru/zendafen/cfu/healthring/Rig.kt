package ru.zendafen.cfu.healthring

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.yucheng.ycbtsdk.sim.RingSimulator
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.internal.RingBackgroundHandler
import ru.zendafen.healthring.service.HealthRingForegroundService
import ru.zendafen.healthring.util.BlePermissionsHelper

/** What Robolectric leaves to the test: permissions, Bluetooth, the clock and the service. */
object Rig {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantBle() {
        shadowOf(app).grantPermissions(*BlePermissionsHelper.requiredPermissions())
    }

    fun bluetooth(on: Boolean) {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(on)
    }

    /** Advances the clock in 50 ms steps, running main and ring-thread tasks as they fall due. */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(50L, left)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            shadowOf(RingBackgroundHandler.handler.looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
            left -= step
        }
    }

    /** Turns Bluetooth on and connects the simulated ring through the app's own connection. */
    fun connectRing() {
        bluetooth(true)
        HealthRingManager.connection.connect(RingSimulator.getRings()[0].mac)
        run(1_500)
    }

    /**
     * Creates the foreground service as Android would when the app starts or binds it, and hands
     * its binder to later bindService calls.
     */
    fun createService(): HealthRingForegroundService {
        val service = Robolectric.buildService(HealthRingForegroundService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, HealthRingForegroundService::class.java),
            service.onBind(null),
        )
        return service
    }

    /** Texts of the visible views under [view], in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

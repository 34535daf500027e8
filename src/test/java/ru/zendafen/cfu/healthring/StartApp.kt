package ru.zendafen.cfu.healthring

import android.app.NotificationManager
import android.app.Notification
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric: the Application and MainActivity with BLE permissions
 * granted, Bluetooth on and the simulated ring in range, and prints what the main screen shows.
 * Robolectric creates no started or bound service itself, so the start creates the foreground
 * service. Then it scans from the status panel, taps the ring found and prints the screen again.
 *
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Rig.grantBle()
        Rig.bluetooth(true)
        Rig.createService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Rig.run(1_000)
        show("Главный экран после старта", activity)

        activity.findViewById<android.view.View>(ru.zendafen.healthring.R.id.buttonScanStart).performClick()
        Rig.run(1_500)
        show("После «Поиск»", activity)

        val list = activity.findViewById<RecyclerView>(ru.zendafen.healthring.R.id.recyclerDevices)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Rig.run(1_500)
        show("После нажатия на кольцо", activity)
    }

    private fun show(title: String, activity: MainActivity) {
        println("== $title ==")
        Rig.visibleTexts(activity.window.decorView).forEach { println("  $it") }
        val nm = Rig.app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach {
            println("  [уведомление] ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}

/*
 * Checks the foreground service's notification and lifecycle: the stop action ending heart
 * monitoring, the notification opening the launch activity, and the reconnection of a stored ring
 * when the service is created. Each check reads the notification posted under id 1001 through the
 * shadow NotificationManager, so its text follows each status the service reports.
 */
package ru.zendafen.healthring.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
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
import ru.zendafen.cfu.healthring.MainActivity
import ru.zendafen.cfu.healthring.Rig
import ru.zendafen.healthring.HealthRingManager

@RunWith(RobolectricTestRunner::class)
class HealthRingForegroundServiceTest {
    private fun notification(): Notification =
        shadowOf(Rig.app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    private fun notificationText() = notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun stopActionEndsHeartMonitoringAndStopsService() {
        Rig.grantBle()
        val service = Rig.createService()
        Rig.connectRing()
        service.startHeartMonitoring(useDeviceAutoMode = false)
        Rig.run(1_500)
        assertTrue(service.isHeartMonitoring())
        assertEquals("Идёт мониторинг пульса", notificationText())

        // stop only queues an intent. The test takes that intent from the shadow app and hands it
        // to onStartCommand itself, which must return START_NOT_STICKY.
        HealthRingForegroundService.stop(Rig.app)
        val stop = shadowOf(Rig.app).nextStartedService
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2))

        // Handling stop clears monitoring and the stored session flag, has the service stop
        // itself, and sets the notification back to the connected text.
        assertFalse(service.isHeartMonitoring())
        assertFalse(HealthRingManager.preferences.isHeartMonitorSessionActive())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Подключено: HealthRing R1", notificationText())
    }

    @Test
    fun notificationOpensTheLaunchActivity() {
        Rig.grantBle()
        Rig.createService()
        // Before an activity has bound, the notification has no content intent.
        assertNull(notification().contentIntent)

        Rig.bluetooth(true)
        Robolectric.buildActivity(MainActivity::class.java).setup() // binds and names itself
        Rig.connectRing() // the status change rebuilds the notification
        // Sending the rebuilt notification's intent must start MainActivity.
        notification().contentIntent.send()
        Rig.run(50)
        val opened = shadowOf(Rig.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun createdServiceReconnectsStoredRingAndNotificationFollows() {
        Rig.grantBle()
        Rig.connectRing()
        // The ring is connected once so that it is stored, then its link is dropped before the
        // service is created.
        YCBTClient.disconnectBle() // the link is gone when the service is created again
        Rig.run(500)

        // On creation the notification shows reconnecting, then connecting after 1.2 s, and then
        // the connected text once the link is ready.
        Rig.createService()
        assertEquals("Переподключение…", notificationText())
        Rig.run(1_200)
        assertEquals("Подключение…", notificationText())
        Rig.run(2_000)
        assertTrue(HealthRingManager.connection.isReady())
        assertEquals("Подключено: HealthRing R1", notificationText())
    }
}

/*
 * Runs an Android foreground service that keeps the ring connection alive and coordinates two
 * measurement modes: continuous heart-rate monitoring and a timed ECG/HRV session. Starting either
 * mode stops the other. Bound in-process clients register listeners, and the service fans each
 * controller callback out to them. The shared state is activeSession plus the ECG fields. Every
 * start and stop path ends by reconciling the partial wake lock, the 30-second keep-alive runnable
 * on RingBackgroundHandler, and the notification text. Connection status changes refresh the
 * notification and resume heart polling. Heart monitoring is persisted in preferences and restored
 * when the service is created again.
 */
package ru.zendafen.healthring.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ServiceCompat
import java.util.concurrent.CopyOnWriteArraySet
import ru.zendafen.healthring.HealthRingManager
import ru.zendafen.healthring.R
import ru.zendafen.healthring.device.HeartMonitorSnapshot
import ru.zendafen.healthring.device.HeartRateMonitorController
import ru.zendafen.healthring.device.HeartRateSample
import ru.zendafen.healthring.ecg.EcgHrvSessionController
import ru.zendafen.healthring.ecg.EcgSessionSnapshot
import ru.zendafen.healthring.ecg.EcgStage
import ru.zendafen.healthring.internal.BleStateMapper
import ru.zendafen.healthring.internal.RingBackgroundHandler
import ru.zendafen.healthring.logging.EcgSessionLogger
import ru.zendafen.healthring.logging.RingDataLogger
import ru.zendafen.healthring.model.RingConnectionState
import ru.zendafen.healthring.model.RingStatus
import ru.zendafen.healthring.model.RingStatusListener
import ru.zendafen.healthring.util.BlePermissionsHelper

/**
 * Foreground-сервис SDK: держит BLE-подключение, сессии замеров и keep-alive.
 *
 * Запуск: [start] (requires BLE runtime permissions). Остановка сессий: [stop] с [ACTION_STOP].
 */
class HealthRingForegroundService : Service() {

    /**
     * Returned from onBind, so in-process clients get the service instance and call its public
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: HealthRingForegroundService
            get() = this@HealthRingForegroundService
    }

    private val binder = LocalBinder()

    /**
     * Created lazily by acquireWakeLock as a non-reference-counted partial lock, so repeated
     * acquires from several paths don't stack and a single release frees it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * While a session is active, this reruns every KEEP_ALIVE_INTERVAL_MS. Each run re-promotes
     * the service to foreground with fresh status, optionally logs traffic, and forces a reconnect
     * if heart monitoring is on but the connection is not ready. Because it reposts itself at the
     * end, the chain ends only through the early return or stopKeepAlive.
     */
    private val keepAliveRunnable = object : Runnable {
        override fun run() {
            // The chain ends itself once neither heart monitoring nor ECG is active, by returning
            // without reposting; the wake lock is left to the stop paths, which call
            // syncWakeLockAndKeepAlive.
            if (!shouldHoldWakeLock()) {
                stopKeepAlive()
                return
            }
            val status = HealthRingManager.connection.getStatus()
            promoteToForeground(status)
            if (RingDataLogger.isTrafficLogEnabled()) {
                RingDataLogger.logTraffic(
                    "EVT",
                    "SERVICE_KEEPALIVE",
                    mapOf(
                        "activeSession" to activeSession.name,
                        "heartMonitoring" to heartController.isMonitoring(),
                        "ecgActive" to isEcgSessionActive(),
                        "connectState" to status.stateCode,
                        "sdkState" to BleStateMapper.sdkStateName(status.stateCode),
                        "isReady" to status.isReady,
                    )
                )
            }
            // Only heart monitoring triggers this reconnect; an ECG session alone never forces one
            // from here.
            if (heartController.isMonitoring() && !HealthRingManager.connection.isReady()) {
                RingDataLogger.appendEvent(
                    "SERVICE_RECONNECT_ATTEMPT",
                    mapOf("connectState" to status.stateCode)
                )
                HealthRingManager.connection.forceReconnect()
            }
            RingBackgroundHandler.handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS)
        }
    }
    private var launchActivityClass: Class<*>? = null

    /**
     * Copy-on-write sets let a listener add or remove itself during dispatch without breaking
     * iteration, and adding the same listener twice has no effect.
     */
    private val heartListeners = CopyOnWriteArraySet<HeartRateMonitorController.Listener>()
    private val ecgListeners = CopyOnWriteArraySet<EcgHrvSessionController.Listener>()

    /**
     * Decides which text the notification shows. Each stop path resets it to IDLE only when it
     * matches its own mode, so stopping one mode never clears the other.
     */
    private var activeSession = ActiveSession.IDLE
    private var ecgController: EcgHrvSessionController? = null
    private var ecgLogger: EcgSessionLogger? = null
    /**
     * This holds the latest ECG snapshot message shown in the notification. The lastEcg* fields
     * below keep the finished session's data after ecgController and ecgLogger are cleared, for
     * currentEcgRr, currentEcgLogger and late listeners.
     */
    private var ecgSessionHint: String? = null
    private var lastEcgSnapshot: EcgSessionSnapshot? = null
    private var lastEcgLogger: EcgSessionLogger? = null
    private var lastEcgRr: List<Int> = emptyList()

    /**
     * Built on first access. In onCreate that first access comes after
     * HealthRingManager.requireInitialized(), so the manager's device, connection and preferences
     * are in place.
     */
    private val heartController: HeartRateMonitorController by lazy {
        HeartRateMonitorController(
            device = HealthRingManager.device,
            connection = HealthRingManager.connection,
            preferences = HealthRingManager.preferences,
            listener = object : HeartRateMonitorController.Listener {
                override fun onSnapshot(snapshot: HeartMonitorSnapshot) {
                    heartListeners.forEach { it.onSnapshot(snapshot) }
                }

                override fun onSample(sample: HeartRateSample) {
                    heartListeners.forEach { it.onSample(sample) }
                }

                override fun onCycleComplete(summary: HeartRateSample?) {
                    heartListeners.forEach { it.onCycleComplete(summary) }
                }
            },
        )
    }

    /**
     * Caches the snapshot and hint before fan-out, so the notification and listeners added later
     * reflect the newest ECG state.
     */
    private val ecgControllerListener = object : EcgHrvSessionController.Listener {
        override fun onSnapshot(snapshot: EcgSessionSnapshot) {
            lastEcgSnapshot = snapshot
            ecgSessionHint = snapshot.message
            updateForegroundNotification(HealthRingManager.connection.getStatus())
            ecgListeners.forEach { it.onSnapshot(snapshot) }
        }

        override fun onEcgSamples(samples: List<Int>) {
            ecgListeners.forEach { it.onEcgSamples(samples) }
        }

        override fun onRrIntervals(rr: List<Int>) {
            ecgListeners.forEach { it.onRrIntervals(rr) }
        }

        // finishEcgSession runs before the listeners, so a listener calling isEcgSessionActive or
        // currentEcgRr here already sees the session as ended, with its stored RR.
        override fun onFinished(rr: List<Int>, logger: EcgSessionLogger) {
            lastEcgLogger = logger
            lastEcgRr = rr
            finishEcgSession()
            ecgListeners.forEach { it.onFinished(rr, logger) }
        }

        // This also runs when stopEcgSession calls controller.stop. Once finishEcgSession has
        // cleared ecgController here, the check in stopEcgSession skips a second finish.
        override fun onStopped(reason: String, rr: List<Int>, logger: EcgSessionLogger) {
            lastEcgLogger = logger
            lastEcgRr = rr
            finishEcgSession()
            ecgListeners.forEach { it.onStopped(reason, rr, logger) }
        }
    }

    /**
     * Readiness accepts either the status flag or a ready state code, matching notificationText,
     * so heart polling resumes on whichever signal arrives first after a reconnect.
     */
    private val statusListener = RingStatusListener { status ->
        updateForegroundNotification(status)
        val ready = status.isReady || BleStateMapper.isReady(status.stateCode)
        if (ready && heartController.isMonitoring()) {
            heartController.resumeAfterReconnect()
        }
    }

    /**
     * The status listener is registered before the startup reconnect is scheduled, so updates from
     * that reconnect reach it. A restored heart session sets HEART before the first promotion, so
     * the initial notification already shows it. Acquiring the wake lock again after a restore
     * does nothing because the lock is already held.
     */
    override fun onCreate() {
        super.onCreate()
        HealthRingManager.requireInitialized()
        HealthRingManager.connection.addStatusListener(statusListener)
        HealthRingManager.connection.scheduleAutoReconnectOnStartup()
        restoreHeartMonitorSessionIfNeeded()
        promoteToForeground(HealthRingManager.connection.getStatus())
        if (shouldHoldWakeLock()) {
            acquireWakeLock("service_create")
            startKeepAlive()
        }
    }

    /**
     * ACTION_STOP ends both sessions and returns START_NOT_STICKY so the system does not recreate
     * the service. Any other start, including a null intent from a sticky restart, re-promotes to
     * foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        HealthRingManager.requireInitialized()
        when (intent?.action) {
            ACTION_STOP -> {
                stopEcgSession("service_stop")
                stopHeartMonitoring()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        promoteToForeground(HealthRingManager.connection.getStatus())
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * When the app's task is removed while a session is running, the service issues a fresh
     * foreground start of itself so it keeps running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (shouldHoldWakeLock()) {
            val restart = Intent(applicationContext, HealthRingForegroundService::class.java)
            startForegroundService(restart)
        }
    }

    /**
     * Keep-alive is cancelled first so it cannot re-promote during teardown. The heart controller
     * is stopped without clearing the persisted flag, so the next onCreate restores monitoring.
     */
    override fun onDestroy() {
        stopKeepAlive()
        stopEcgSession("service_destroy")
        heartController.stop()
        releaseWakeLock()
        HealthRingManager.connection.removeStatusListener(statusListener)
        super.onDestroy()
    }

    /** Активити для открытия по тапу на уведомление. */
    fun setLaunchActivityClass(activityClass: Class<*>) {
        launchActivityClass = activityClass
    }

    fun addHeartMonitorListener(listener: HeartRateMonitorController.Listener) {
        heartListeners.add(listener)
    }

    fun removeHeartMonitorListener(listener: HeartRateMonitorController.Listener) {
        heartListeners.remove(listener)
    }

    fun isHeartMonitoring(): Boolean = heartController.isMonitoring()

    fun resumeHeartMonitoringIfNeeded() {
        if (heartController.isMonitoring()) {
            heartController.resumeAfterReconnect()
        }
    }

    /**
     * The preference is written before the controller starts, so a service recreated mid-session
     * restores heart monitoring with the same device-auto flag.
     */
    fun startHeartMonitoring(useDeviceAutoMode: Boolean) {
        if (isEcgSessionActive()) {
            stopEcgSession("heart_monitor_preempt")
        }
        activeSession = ActiveSession.HEART
        HealthRingManager.preferences.setHeartMonitorSessionActive(true, useDeviceAutoMode)
        acquireWakeLock("heart_monitor")
        startKeepAlive()
        heartController.start(useDeviceAutoMode)
        updateForegroundNotification(HealthRingManager.connection.getStatus())
    }

    /**
     * Clearing the persisted flag prevents restoreHeartMonitorSessionIfNeeded from resuming
     * monitoring on the next service creation.
     */
    fun stopHeartMonitoring() {
        HealthRingManager.preferences.setHeartMonitorSessionActive(false)
        heartController.stop()
        if (activeSession == ActiveSession.HEART) {
            activeSession = ActiveSession.IDLE
        }
        syncWakeLockAndKeepAlive()
        updateForegroundNotification(HealthRingManager.connection.getStatus())
    }

    fun syncHeartHistory(onComplete: ((Int) -> Unit)? = null) {
        heartController.syncHeartHistory(onComplete)
    }

    fun applyPollIntervalSec(sec: Int): Int = heartController.applyPollIntervalSec(sec)

    fun currentPollIntervalSec(): Int = heartController.currentPollIntervalSec()

    /**
     * A late listener immediately gets the cached snapshot, and then the active controller replays
     * its own, so the listener may receive two snapshots in a row.
     */
    fun addEcgListener(listener: EcgHrvSessionController.Listener) {
        ecgListeners.add(listener)
        lastEcgSnapshot?.let { listener.onSnapshot(it) }
        ecgController?.replaySnapshot()
    }

    fun removeEcgListener(listener: EcgHrvSessionController.Listener) {
        ecgListeners.remove(listener)
    }

    fun isEcgSessionActive(): Boolean = ecgController?.isActive() == true

    fun currentEcgStage(): EcgStage = ecgController?.currentStage() ?: EcgStage.Idle

    /**
     * Returns live RR while a controller exists, and otherwise the last finished session's RR,
     * which is empty before any session and right after a new one starts.
     */
    fun currentEcgRr(): List<Int> = ecgController?.rr() ?: lastEcgRr

    fun currentEcgLogger(): EcgSessionLogger? = ecgLogger ?: lastEcgLogger

    /**
     * Heart monitoring is stopped first, then any previous ECG session is stopped with reason
     * "restart", which does nothing when there is none.
     */
    fun startEcgSession(measurementDurationMs: Long, sessionMeta: Map<String, Any?> = emptyMap()) {
        if (heartController.isMonitoring()) {
            stopHeartMonitoring()
        }
        stopEcgSession("restart")
        val logger = EcgSessionLogger.start(this)
        ecgLogger = logger
        // Clears the previous session's logger and RR, which the stop above has just stored, so
        // currentEcgLogger() and currentEcgRr() report only the new session.
        lastEcgLogger = null
        lastEcgRr = emptyList()
        lastEcgSnapshot = null
        if (sessionMeta.isNotEmpty()) {
            logger.event("session_meta", sessionMeta)
        }
        val controller = EcgHrvSessionController(
            logger = logger,
            listener = ecgControllerListener,
            measurementMs = measurementDurationMs,
        )
        // The controller and the ECG mode are set before controller.start(), so callbacks raised
        // during start find this session's state.
        ecgController = controller
        activeSession = ActiveSession.ECG
        ecgSessionHint = getString(R.string.healthring_notification_ecg)
        acquireWakeLock("ecg_session")
        startKeepAlive()
        controller.start()
        updateForegroundNotification(HealthRingManager.connection.getStatus())
    }

    /**
     * Returns at once when no session exists, which is why start and destroy paths can call it
     * unconditionally.
     */
    fun stopEcgSession(reason: String = "manual_stop") {
        val controller = ecgController ?: return
        controller.stop(reason)
        // Если onStopped не финализировал сессию, делаем это здесь.
        if (ecgController != null) {
            finishEcgSession()
        }
    }

    /**
     * Clears the live session, keeps its logger as lastEcgLogger, drops the hint, and then
     * reconciles the wake lock, keep-alive and notification.
     */
    private fun finishEcgSession() {
        ecgController = null
        // Prefers the current session's logger and falls back to the stored one when ecgLogger is
        // already null.
        lastEcgLogger = ecgLogger ?: lastEcgLogger
        ecgLogger = null
        if (activeSession == ActiveSession.ECG) {
            activeSession = ActiveSession.IDLE
        }
        ecgSessionHint = null
        syncWakeLockAndKeepAlive()
        updateForegroundNotification(HealthRingManager.connection.getStatus())
    }

    /**
     * Called only from onCreate. Unlike startHeartMonitoring, it does not rewrite the preference
     * or preempt ECG, since a fresh instance has no ECG session.
     */
    private fun restoreHeartMonitorSessionIfNeeded() {
        if (!HealthRingManager.preferences.isHeartMonitorSessionActive()) return
        activeSession = ActiveSession.HEART
        RingDataLogger.appendEvent(
            "HEART_MONITOR_RESTORE",
            mapOf("deviceAuto" to HealthRingManager.preferences.isHeartMonitorDeviceAuto())
        )
        acquireWakeLock("heart_monitor_restore")
        startKeepAlive()
        heartController.start(HealthRingManager.preferences.isHeartMonitorDeviceAuto())
    }

    private fun shouldHoldWakeLock(): Boolean =
        heartController.isMonitoring() || isEcgSessionActive()

    /**
     * Every stop path calls this to keep the wake lock and keep-alive in step with
     * shouldHoldWakeLock.
     */
    private fun syncWakeLockAndKeepAlive() {
        if (shouldHoldWakeLock()) {
            acquireWakeLock("session_active")
            startKeepAlive()
        } else {
            stopKeepAlive()
            releaseWakeLock()
        }
    }

    /**
     * Removing before posting leaves exactly one pending run however often this is called. The
     * first tick comes 30 s later.
     */
    private fun startKeepAlive() {
        RingBackgroundHandler.handler.removeCallbacks(keepAliveRunnable)
        RingBackgroundHandler.handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL_MS)
    }

    private fun stopKeepAlive() {
        RingBackgroundHandler.handler.removeCallbacks(keepAliveRunnable)
    }

    /**
     * The tag is fixed when the lock is created. After acquireWakeLock("heart_monitor") and then
     * acquireWakeLock("ecg_session"), the lock keeps the tag "HealthRing:heart_monitor". acquire()
     * takes no timeout, so the lock stays held until releaseWakeLock.
     */
    private fun acquireWakeLock(tag: String) {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val lock = wakeLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HealthRing:$tag").apply {
            setReferenceCounted(false)
            wakeLock = this
        }
        if (!lock.isHeld) {
            lock.acquire()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
        // Dropping the instance means the next acquire creates a new lock carrying its own tag.
        wakeLock = null
    }

    /**
     * Without BLE permissions the service is not promoted at all. On Q and later it declares the
     * connected-device foreground type; before Q the type is 0.
     */
    private fun promoteToForeground(status: RingStatus) {
        if (!BlePermissionsHelper.hasPermissions(this)) {
            Log.w(TAG, "skip startForeground: BLE permissions not granted")
            return
        }
        val notification = buildNotification(status)
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            0
        }
        ServiceCompat.startForeground(
            this,
            HealthRingNotificationHelper.NOTIFICATION_ID,
            notification,
            fgsType,
        )
    }

    /**
     * Posting with the same ID replaces the foreground notification in place without calling
     * startForeground again.
     */
    private fun updateForegroundNotification(status: RingStatus) {
        val notification = buildNotification(status)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(HealthRingNotificationHelper.NOTIFICATION_ID, notification)
    }

    private fun buildNotification(status: RingStatus): Notification {
        val title = getString(R.string.healthring_notification_title)
        val text = notificationText(status)
        // A tap action exists only after setLaunchActivityClass has been called; otherwise the
        // notification has no pending intent.
        val pending = launchActivityClass?.let { cls ->
            HealthRingNotificationHelper.launchPendingIntent(this, cls)
        }
        return HealthRingNotificationHelper.buildNotification(this, title, text, pending)
    }

    /**
     * An active mode takes precedence over connection text: HEART shows fixed text, and ECG shows
     * the latest snapshot hint. When IDLE and ready, it shows the device name, or the MAC if the
     * name is blank, or the plain ready text if both are blank.
     */
    private fun notificationText(status: RingStatus): String {
        val connected = status.isReady || BleStateMapper.isReady(status.stateCode)
        return when (activeSession) {
            ActiveSession.HEART -> getString(R.string.healthring_notification_heart)
            ActiveSession.ECG -> ecgSessionHint ?: getString(R.string.healthring_notification_ecg)
            ActiveSession.IDLE -> when {
                connected -> {
                    val name = status.deviceName?.takeIf { it.isNotBlank() }
                        ?: status.deviceMac.orEmpty()
                    if (name.isNotBlank()) {
                        getString(R.string.healthring_notification_connected, name)
                    } else {
                        getString(R.string.healthring_notification_ready)
                    }
                }
                status.state == RingConnectionState.CONNECTING ->
                    getString(R.string.healthring_notification_connecting)
                // If the ring is not ready and not connecting, it shows the idle text when no MAC
                // is stored, and the reconnecting text otherwise.
                status.deviceMac.isNullOrBlank() ->
                    getString(R.string.healthring_notification_idle)
                else -> getString(R.string.healthring_notification_reconnecting)
            }
        }
    }

    enum class ActiveSession {
        IDLE,
        HEART,
        ECG,
    }

    companion object {
        private const val TAG = "HealthRingFgs"
        private const val KEEP_ALIVE_INTERVAL_MS = 30_000L

        const val ACTION_STOP = "ru.zendafen.healthring.action.STOP_SERVICE"

        /**
         * Запускает foreground-сервис, только если выданы BLE-разрешения;
         * иначе пишет warning и ничего не делает.
         */
        fun start(context: Context) {
            val appContext = context.applicationContext
            HealthRingManager.requireInitialized()
            if (!BlePermissionsHelper.hasPermissions(appContext)) {
                Log.w(TAG, "skip startForegroundService: BLE permissions not granted")
                return
            }
            val intent = Intent(appContext, HealthRingForegroundService::class.java)
            appContext.startForegroundService(intent)
        }

        /**
         * Uses startService because the intent only routes to the ACTION_STOP branch. If the
         * service is not running, it is created first, so onCreate runs before it stops.
         */
        fun stop(context: Context) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, HealthRingForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            appContext.startService(intent)
        }
    }
}

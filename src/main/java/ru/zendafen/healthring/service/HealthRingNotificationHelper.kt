/*
 * Builds the ongoing notification shown while the ring connection service runs, and the tap action
 * that opens an activity. buildNotification creates the channel itself, so callers need no
 * separate setup call before posting under CHANNEL_ID and NOTIFICATION_ID.
 */
package ru.zendafen.healthring.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import ru.zendafen.healthring.R

object HealthRingNotificationHelper {
    const val CHANNEL_ID = "healthring_connection"
    const val NOTIFICATION_ID = 1001

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26, and older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left unchanged, so a new name or description string is not
        // applied to it here.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.healthring_notification_channel),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.healthring_notification_channel_desc)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    fun buildNotification(
        context: Context,
        title: String,
        text: String,
        contentIntent: PendingIntent?,
    ): Notification {
        ensureChannel(context)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_ring_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .apply {
                contentIntent?.let { setContentIntent(it) }
            }
            .build()
    }

    fun launchPendingIntent(context: Context, launchClass: Class<*>): PendingIntent {
        val launchIntent = Intent(context, launchClass).apply {
            // Brings an existing instance of the activity to the top instead of stacking a new
            // one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes calls for the same activity class share
        // one PendingIntent, updated in place. FLAG_IMMUTABLE is required from Android 12 for such
        // intents.
        return PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}

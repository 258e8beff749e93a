/*
 * Foreground service that holds one ongoing, low-importance notification while the camera FTP
 * bridge runs. onStartCommand creates the channel on Android O and newer, builds the first text
 * from CameraLiveBridge's active event and folder, and calls startForeground, passing the
 * data-sync type on Q and newer. updateNotification reposts under the same id to replace the text,
 * and only while CameraLiveBridge.isServerRunning is true, so an update that arrives after the
 * bridge stops does not post the notification again.
 */
package com.draritra.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.draritra.app.MainActivity
import com.draritra.app.R
import com.draritra.app.utils.CameraLiveBridge

/**
 * Keeps the camera live sync bridge alive while it runs (CameraLiveBridge starts and stops it),
 * with one ongoing notification whose text updateNotification changes.
 */
class CameraSyncForegroundService : Service() {
    companion object {
        const val CHANNEL_CAMERA_SYNC = "camera_sync_channel"
        /**
         * startForeground and notify share this id, so each update replaces the foreground
         * notification instead of adding another.
         */
        const val CAMERA_SYNC_NOTIF_ID = 2001

        /** Rewrites the notification's text; nothing is posted while the bridge is not running. */
        fun updateNotification(context: Context, text: String) {
            if (!CameraLiveBridge.isServerRunning) return
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.notify(CAMERA_SYNC_NOTIF_ID, buildNotification(context, text))
            } catch (_: Exception) {}
        }

        private fun buildNotification(context: Context, text: String): Notification {
            // Tapping the notification opens MainActivity; request code 2 keeps this PendingIntent
            // apart from ones with other request codes.
            val pendingIntent = PendingIntent.getActivity(
                context, 2, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return NotificationCompat.Builder(context, CHANNEL_CAMERA_SYNC)
                .setSmallIcon(R.drawable.ic_srv_camera_sync)
                .setContentTitle("Camera Live Sync")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs on every start; an existing channel keeps its settings.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_CAMERA_SYNC, "Camera Live Sync", NotificationManager.IMPORTANCE_LOW))
        }
        // With no event or folder chosen, the text reads "Bridge running • Target: No event ➔ No
        // folder".
        val notification = buildNotification(this, "Bridge running • Target: ${CameraLiveBridge.activeEventName ?: "No event"} ➔ ${CameraLiveBridge.activeFolderName ?: "No folder"}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(CAMERA_SYNC_NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(CAMERA_SYNC_NOTIF_ID, notification)
        }
        // If the process is killed, the system does not restart this service; only
        // CameraLiveBridge.startServer starts it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

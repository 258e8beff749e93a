/*
 * Alarm-driven restart of CallBackgroundService: scheduleWatchdog sets a one-shot wakeup alarm
 * aimed at this receiver, and onReceive starts the service, as a foreground service from Android O
 * on.
 */
package com.draritra.app.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.draritra.app.services.CallBackgroundService

/**
 * Alarm that starts CallBackgroundService again, so incoming calls keep being polled after the
 * system stops it. The service schedules the next alarm itself when it starts.
 */
class CallWatchdogReceiver : BroadcastReceiver() {

    companion object {
        /**
         * 15 × 60 × 1000 = 900000 ms, fifteen minutes.
         */
        private const val WATCHDOG_INTERVAL_MS = 15 * 60 * 1000L

        fun scheduleWatchdog(context: Context, delayMs: Long = WATCHDOG_INTERVAL_MS) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // Request code 0 with the same explicit intent gives the same PendingIntent each time,
            // so scheduling again replaces the pending alarm rather than adding another.
            val pending = PendingIntent.getBroadcast(
                context, 0, Intent(context, CallWatchdogReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device; set() may
            // fire later than delayMs.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pending)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, CallBackgroundService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, the started service must call startForeground soon after.
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
        }
    }
}

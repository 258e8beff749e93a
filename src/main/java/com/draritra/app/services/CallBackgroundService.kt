/*
 * Runs a sticky foreground service that keeps a background loop polling the repository for
 * incoming calls and unread chat messages, and turns them into notifications and the incoming-call
 * screen. onCreate registers the notification channels and takes a long partial wake lock.
 * onStartCommand posts the foreground notification, starts the poll thread once and schedules the
 * watchdog. The poll thread runs every two seconds and uses activeCallId so each call rings only
 * once and the ring is cleared when the repository reports no call. Chat is checked on every
 * second pass, with a set of keys preventing repeats. onDestroy stops the loop, releases the wake
 * lock and reschedules the watchdog.
 */
package com.draritra.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.draritra.app.IncomingCallActivity
import com.draritra.app.MainActivity
import com.draritra.app.R
import com.draritra.app.data.DataRepository
import com.draritra.app.receivers.CallActionReceiver
import com.draritra.app.receivers.CallWatchdogReceiver
import com.draritra.app.utils.CallAudioHelper
import com.draritra.app.utils.VoiceCallStreamer

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class CallBackgroundService : Service() {

    /**
     * Static helpers that rewrite the notification under SERVICE_NOTIF_ID, the id startForeground
     * uses. The foreground notification changes text in place instead of a second one appearing.
     */
    companion object {
        const val CHANNEL_SERVICE = "call_bg_service_channel"
        const val CHANNEL_INCOMING_CALL = "incoming_call_channel_v6"
        const val SERVICE_NOTIF_ID = 1001
        const val INCOMING_CALL_NOTIF_ID = 10088

        /**
         * Swaps in the active-call text with high priority. A null NotificationManager posts
         * nothing, and any exception is swallowed so callers never see a failure.
         */
        fun notifyCallStarted(context: Context, callerOrGroup: String) {
            try {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val openAppIntent = Intent(context, MainActivity::class.java)
                // Request code 0 with FLAG_UPDATE_CURRENT makes this, notifyCallEnded and
                // startForegroundServiceNotification share one PendingIntent to MainActivity.
                val pendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notification = NotificationCompat.Builder(context, CHANNEL_SERVICE)
                    .setSmallIcon(R.drawable.ic_phone)
                    .setContentTitle("🟢 Active Call: $callerOrGroup")
                    .setContentText("Voice Call in Progress • Mic & Speaker Active")
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build()
                notificationManager?.notify(SERVICE_NOTIF_ID, notification)
            } catch (_: Exception) {}
        }

        /**
         * Restores the same idle title and text that startForegroundServiceNotification posts,
         * under the same id.
         */
        fun notifyCallEnded(context: Context) {
            try {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val openAppIntent = Intent(context, MainActivity::class.java)
                val pendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notification = NotificationCompat.Builder(context, CHANNEL_SERVICE)
                    .setSmallIcon(R.drawable.ic_phone)
                    .setContentTitle("DrariTra Online")
                    .setContentText("Listening for incoming calls & messages")
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build()
                notificationManager?.notify(SERVICE_NOTIF_ID, notification)
            } catch (_: Exception) {}
        }
    }

    /**
     * Assigned in onCreate; being lateinit, any use before onCreate throws.
     */
    private lateinit var repository: DataRepository
    /**
     * Loop flag for the poll thread, atomic because onDestroy clears it from the main thread while
     * the poll thread reads it.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Only the poll loop increments this; its parity decides whether a pass also checks chat.
     */
    private var pollCount = 0

    private var pollThread: Thread? = null
    /**
     * Call id currently ringing, or null when nothing rings; it keeps one call from re-ringing on
     * every two-second poll.
     */
    private var activeCallId: String? = null
    private var serviceWakeLock: PowerManager.WakeLock? = null
    /**
     * Keys of chat messages already notified; the shown code only ever adds to it, so it lives and
     * grows for the life of the service.
     */
    private val bgNotifiedKeys = mutableSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        repository = DataRepository.getInstance(applicationContext)
        createNotificationChannels()

        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // A partial lock keeps the CPU running with the screen off, so the poll loop keeps
            // waking from its sleeps.
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DrariTra:ServiceKeepAliveWakeLock")
            // Not reference-counted, so the single release in onDestroy frees it fully.
            wl.setReferenceCounted(false)
            // 24 × 60 × 60 × 1000 = 86,400,000 ms; after that the lock expires by itself even if
            // onDestroy never runs.
            wl.acquire(24 * 60 * 60 * 1000L) // 24 hours
            serviceWakeLock = wl
        } catch (_: Exception) {}
    }

    /**
     * May run many times per instance: each call re-posts the foreground notification,
     * startCallPolling returns early if its thread is alive, and the watchdog is rescheduled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first because a service started as a foreground service must call startForeground
        // promptly or the system stops it.
        startForegroundServiceNotification()
        startCallPolling()
        CallWatchdogReceiver.scheduleWatchdog(applicationContext)
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the method never reads.
        return START_STICKY
    }

    /**
     * Channels exist only on API 26 and up; below that, the priority and sound set on each builder
     * take effect instead.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val serviceChannel = NotificationChannel(
                CHANNEL_SERVICE,
                "Background Connection Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps app connected to receive incoming calls & messages"
                setShowBadge(false)
            }
            // Re-creating an existing channel id only updates its name and description;
            // importance, sound and vibration stay as first created, so changing them needs a new
            // id.
            nm.createNotificationChannel(serviceChannel)

            try {
                // Removes two older channel ids from system settings; a failure here is ignored so
                // channel setup continues.
                nm.deleteNotificationChannel("incoming_call_popup_channel")
                nm.deleteNotificationChannel("incoming_call_popup_channel_v2")
            } catch (_: Exception) {}

            val callChannel = NotificationChannel(
                CHANNEL_INCOMING_CALL,
                "Incoming Voice Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Shows incoming call popups and rings loudly"
                enableVibration(true)
                // Android reads the pattern as alternating wait and vibrate times in ms: wait 0,
                // buzz 800, pause 1000, buzz 800, pause 1000.
                vibrationPattern = longArrayOf(0, 800, 1000, 800, 1000)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
                
                // getDefaultUri returns null when no default ringtone is set, so the notification
                // tone is used instead.
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val audioAttrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // On API 26+ this channel sound is what plays; the builder's setSound in
                // triggerIncomingCall only matters on older versions.
                setSound(soundUri, audioAttrs)
            }

            val chatChannel = NotificationChannel(
                "mpb_chat_messages",
                "Chat Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Shows notifications for new chat messages"
                enableVibration(true)
                setShowBadge(true)
            }
            nm.createNotificationChannel(chatChannel)
            nm.createNotificationChannel(callChannel)
        }
    }

    /**
     * Builds the idle notification and promotes the service to foreground. The poll loop also
     * calls it to restore the idle text after a ringing call clears.
     */
    private fun startForegroundServiceNotification() {
        val openAppIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle("DrariTra Online")
            .setContentText("Listening for incoming calls & messages")
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setOngoing(true)
            .build()

        // API 34+ gets phone call, microphone and special use; 29 to 33 gets phone call and
        // microphone; below 29 the value 0 is never passed. On 29+, each type here must also be
        // declared for the service in the manifest, or startForeground throws.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }

        // The three-argument startForeground overload exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(SERVICE_NOTIF_ID, notification, serviceType)
        } else {
            startForeground(SERVICE_NOTIF_ID, notification)
        }
    }

    /**
     * Posts one notification per conversation: the id is conversationId.hashCode(), so a newer
     * message replaces the previous one for the same conversation.
     */
    private fun showBackgroundChatNotification(senderName: String, messageText: String, conversationId: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "ACTION_OPEN_CHAT"
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top receives this intent
            // as a new intent instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("navigate_to", "chat")
            putExtra("open_conversation_id", conversationId)
        }
        // Using the conversation hash as request code gives each conversation its own
        // PendingIntent, so one conversation's extras don't overwrite another's.
        val pendingIntent = PendingIntent.getActivity(
            this, conversationId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(this, "mpb_chat_messages")
            .setSmallIcon(R.drawable.ic_nav_chat)
            .setContentTitle(senderName)
            .setContentText(messageText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.notify(conversationId.hashCode(), notif)
    }

    /**
     * The isAlive guard keeps repeated onStartCommand calls from starting a second loop. isRunning
     * is set before the thread exists, so the loop condition holds on its first check.
     */
    private fun startCallPolling() {
        if (pollThread?.isAlive == true) return
        isRunning.set(true)

        pollThread = Thread({
            while (isRunning.get()) {
                try {
                    repository.checkIncomingCall { hasIncoming, session ->
                        if (hasIncoming && session != null) {
                            val cid = session.optString("callId")
                            // Ignores empty ids and the id already ringing. For example, polls
                            // returning A, A, none, A ring on the first pass, skip the second,
                            // clear on the third and ring again on the fourth.
                            if (cid.isNotEmpty() && cid != activeCallId) {
                                activeCallId = cid
                                triggerIncomingCall(session)
                            }
                        } else {
                            // Nothing pending while a call was ringing: cancel its notification,
                            // stop the ringtone, forget the id and put the idle foreground text
                            // back, unless the call was answered and is running.
                            if (activeCallId != null) {
                                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                                nm.cancel(INCOMING_CALL_NOTIF_ID)
                                CallAudioHelper.stopIncomingRingtone()
                                activeCallId = null
                                if (!VoiceCallStreamer.isAnyStreamerRunning) startForegroundServiceNotification()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Also poll chat messages for background push notifications
                if (pollCount++ % 2 == 0) { // Poll chat messages every ~4 seconds
                    try {
                        repository.fetchLiveChatConversations { liveConvs, _ ->
                            for (lc in liveConvs) {
                                if (lc.unreadCount > 0 && lc.lastMessage.isNotEmpty()) {
                                    // The key joins conversation id, last message time and text
                                    // hash. The same unread message is notified once, while a new
                                    // message in that conversation, with a new time or text, gets
                                    // a new key.
                                    val notifKey = "bg_" + lc.id + "_" + lc.lastMessageTime + "_" + lc.lastMessage.hashCode()
                                    // The key is recorded before notifying, so a failing
                                    // notification is not retried on later passes.
                                    if (!bgNotifiedKeys.contains(notifKey)) {
                                        bgNotifiedKeys.add(notifKey)
                                        showBackgroundChatNotification(lc.peerName, lc.lastMessage, lc.id)
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {}
                }

                try {
                    // onDestroy's interrupt usually lands in this sleep and breaks out at once
                    // rather than waiting up to 2000 ms for the flag check.
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "DrariTra-CallPollThread")
        // A daemon thread doesn't keep the process alive on its own; MAX_PRIORITY is only a
        // scheduling hint.
        pollThread?.isDaemon = true
        pollThread?.priority = Thread.MAX_PRIORITY
        pollThread?.start()
    }

    /**
     * Runs in the poll's callback on the main thread, outside the poll loop's try block.
     * Order: skip if already handled, busy check, ringtone, screen wake, notification, then
     * a direct launch of the call screen.
     */
    private fun triggerIncomingCall(session: JSONObject) {
        val callId = session.optString("callId")
        // optString's default covers only a missing key; ifEmpty also covers a key present with an
        // empty value.
        val roomCallId = session.optString("roomCallId", callId).ifEmpty { callId }
        // The default name applies only when the key is absent; an empty value stays empty.
        val callerName = session.optString("callerName", "DrariTra User")

        // Skip if this call is already in an active room or being handled by the call screen.
        val activeRoomId = VoiceCallStreamer.activeRoomCallId
        val visibleId = IncomingCallActivity.currentHandlingCallId
        // Either id matching the active room or the visible call screen means the call is already
        // handled. activeCallId stays set, so later polls with this id skip it too.
        if ((activeRoomId != null && (activeRoomId == callId || activeRoomId == roomCallId)) ||
            (visibleId != null && (visibleId == callId || visibleId == roomCallId))) {
            return
        }

        // Busy check: if the user is already in an in-app, audio-mode or telephony call, do not ring.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager

        val isAppInCall = VoiceCallStreamer.isAnyStreamerRunning ||
                IncomingCallActivity.isActivityActive ||
                IncomingCallActivity.isInAppDialogHandlingCall

        // Audio mode is checked only when the app isn't already known to be in a call.
        // MODE_IN_COMMUNICATION is typical of VoIP use, MODE_IN_CALL of telephony.
        val appAudioModeBusy = if (!isAppInCall && audioManager != null) {
            audioManager.mode == android.media.AudioManager.MODE_IN_COMMUNICATION ||
            audioManager.mode == android.media.AudioManager.MODE_IN_CALL
        } else false

        // From API 31 callState needs READ_PHONE_STATE, which nothing requests; without it the
        // native call state is unknown and taken as idle.
        val isNativeBusy = if (telephonyManager != null) {
            try { telephonyManager.callState != android.telephony.TelephonyManager.CALL_STATE_IDLE } catch (_: SecurityException) { false }
        } else false

        // Reports the call ended as busy and clears activeCallId. If the repository still returns
        // the same call on the next poll, the busy check runs again.
        if (isAppInCall || appAudioModeBusy || isNativeBusy) {
            android.util.Log.i("CallBackgroundService", "User is busy on another call. Auto-declining as busy: $callId")
            repository.endCall(callId, "busy")
            activeCallId = null
            return
        }

        // Start the incoming ringtone
        CallAudioHelper.startIncomingRingtone(applicationContext)

        // Turn screen on and acquire a bright screen wake lock for the incoming call
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or 
                        PowerManager.ACQUIRE_CAUSES_WAKEUP or 
                        PowerManager.ON_AFTER_RELEASE
            // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps
            // it on briefly afterwards. No reference is kept, so the 15,000 ms timeout is the only
            // release.
            val wl = pm.newWakeLock(flags, "DrariTra:IncomingCallWakeLock")
            wl.acquire(15_000)
        } catch (_: Exception) {}

        // Build IncomingCallActivity intent to try auto-launch from background service
        val callIntent = Intent(this, IncomingCallActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra("session", session.toString())
        }
        // Request codes from callId, callId+"_dec" and callId+"_acc" keep three separate
        // PendingIntents. PendingIntent matching ignores extras, so the accept intent's
        // auto_accept would otherwise be overwritten by the full-screen intent's extras.
        val fullScreenPending = PendingIntent.getActivity(
            this, callId.hashCode(), callIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build Action intents
        val declineIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "ACTION_DECLINE_CALL"
            putExtra("callId", callId)
        }
        // Decline goes to CallActionReceiver as a broadcast carrying only the callId.
        val declinePending = PendingIntent.getBroadcast(
            this, (callId + "_dec").hashCode(), declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val acceptIntent = Intent(this, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra("session", session.toString())
            // This flag is the only difference from the full-screen intent, and it tells the
            // activity the user pressed Accept.
            putExtra("auto_accept", true)
        }
        val acceptPending = PendingIntent.getActivity(
            this, (callId + "_acc").hashCode(), acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Priority, category and sound here govern only below API 26; on newer versions the
        // CHANNEL_INCOMING_CALL settings apply.
        val builder = NotificationCompat.Builder(this, CHANNEL_INCOMING_CALL)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle(callerName)
            .setContentText("Incoming Voice Call...")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(true)
            .setContentIntent(fullScreenPending)
            .setFullScreenIntent(fullScreenPending, true)
            .setSound(soundUri)
            .addAction(R.drawable.ic_phone, "Decline", declinePending)
            .addAction(R.drawable.ic_phone, "Accept", acceptPending)

        // If building CallStyle throws, the notification is still posted with the default style
        // and the two actions.
        try {
            val callerPerson = androidx.core.app.Person.Builder()
                .setName(callerName)
                .setImportant(true)
                .build()
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(callerPerson, declinePending, acceptPending))
        } catch (_: Exception) {}

        val notification = builder.build()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id means a new call replaces any earlier one, and the poll loop can cancel it
        // without knowing the call id.
        nm.notify(INCOMING_CALL_NOTIF_ID, notification)

        // Also try to launch the call screen directly
        try {
            // Android 10+ may block activity starts from the background, in which case the
            // full-screen intent is what shows the screen.
            startActivity(callIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Swiping the app from recents lands here; the watchdog is rescheduled with a 1000 ms delay.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Reschedule the watchdog shortly after the task is removed from recents
        try {
            CallWatchdogReceiver.scheduleWatchdog(applicationContext, 1000L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag ends the loop after its current pass, and the interrupt cuts short the
        // two-second sleep.
        isRunning.set(false)
        pollThread?.interrupt()
        // Release WakeLock
        try {
            // isHeld is checked because the lock may already have timed out after its 24 hours.
            serviceWakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {}
        // Reschedule the watchdog shortly after destruction
        try {
            // Also scheduled with a 1000 ms delay, matching onTaskRemoved.
            CallWatchdogReceiver.scheduleWatchdog(applicationContext, 1000L)
        } catch (e: Exception) {}
    }

    /**
     * Returns null, so clients can't bind; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

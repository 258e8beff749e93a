package com.draritra.app.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draritra.app.data.DataRepository
import com.draritra.app.services.CallBackgroundService
import com.draritra.app.utils.CallAudioHelper

/**
 * Decline action of the incoming-call notification: ends the call as declined, stops the ringtone
 * and removes the notification.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ACTION_DECLINE_CALL") return
        val callId = intent.getStringExtra("callId") ?: return
        CallAudioHelper.stopIncomingRingtone()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(CallBackgroundService.INCOMING_CALL_NOTIF_ID)
        DataRepository.getInstance(context).endCall(callId, "declined")
    }
}

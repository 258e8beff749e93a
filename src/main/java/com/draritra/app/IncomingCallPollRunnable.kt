/*
 * Watches an incoming-call dialog by asking the backend for the call status, once per run. When
 * the status is ended or declined, it stops the ringtone, clears the in-app handling markers and
 * dismisses the dialog. Otherwise it schedules the next check 1.5 s later, but only after the
 * reply arrives.
 */
package com.draritra.app

import android.app.Dialog
import android.os.Handler
import com.draritra.app.utils.CallAudioHelper
import kotlin.jvm.internal.Ref

class IncomingCallPollRunnable(
    private val dialog: Dialog,
    private val callId: String,
    private val activity: MainActivity,
    private val incomingPollRunnable: Ref.ObjectRef<Runnable?>,
    private val incomingPollHandler: Handler
) : Runnable {

    override fun run() {
        if (!dialog.isShowing) return
        
        // Check the backend call status; poll again every 1.5s until ended or declined
        if (callId.isNotEmpty()) {
            activity.repository.getCallStatus(callId) { status, _ ->
                if (dialog.isShowing) {
                    if (status == "ended" || status == "declined") {
                        CallAudioHelper.stopIncomingRingtone()
                        IncomingCallActivity.isInAppDialogHandlingCall = false
                        IncomingCallActivity.currentHandlingCallId = null
                        dialog.dismiss()
                        activity.activeIncomingCallDialog = null
                    } else {
                        // The runnable stored in the holder is reposted rather than this one, so
                        // setting the holder to null stops further polls.
                        incomingPollRunnable.element?.let { r ->
                            incomingPollHandler.postDelayed(r, 1500)
                        }
                    }
                }
            }
        }
    }
}

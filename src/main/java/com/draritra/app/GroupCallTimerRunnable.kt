/*
 * Runs a once-per-second tick that, while the dialog is showing and the group call is live, shows
 * the time since connectedAt as minutes and seconds. Before any participant has answered, it keeps
 * rescheduling itself without changing the text.
 */
package com.draritra.app

import android.app.Dialog
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

class GroupCallTimerRunnable(
    private val dialog: Dialog,
    private val groupConnected: Ref.BooleanRef,
    private val isGroupEnded: Ref.BooleanRef,
    private val hasAnyParticipantAnswered: Ref.BooleanRef,
    private val connectedAt: Ref.LongRef,
    private val tvTimer: TextView,
    private val timerHandler: Handler
) : Runnable {

    override fun run() {
        if (dialog.isShowing && groupConnected.element && !isGroupEnded.element) {
            if (hasAnyParticipantAnswered.element) {
                // If connectedAt lies in the future, the clamp shows 00:00 instead of a negative
                // time. For example, 125000 ms gives 125 s, which is shown as 02:05.
                val dur = ((System.currentTimeMillis() - connectedAt.element) / 1000).coerceAtLeast(0)
                val mins = dur / 60
                // Minutes are not capped, so 3700 s shows as 61:40.
                val secs = dur % 60
                tvTimer.text = String.format("%02d:%02d", mins, secs)
            }
            timerHandler.postDelayed(this, 1000)
        }
    }
}

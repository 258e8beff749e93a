/*
 * Polls the backend room status every two seconds for as long as the dialog is showing, the group
 * call is connected and it has not ended. Each reply recolours the per-participant badges, then
 * either ends the call or updates the connected count and enters the connected state. The Ref
 * holders are shared with the code that creates this runnable and with the call timer. Ending the
 * call changes the flags that stop both loops.
 */
package com.draritra.app

import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.widget.TextView
import android.widget.Toast
import com.draritra.app.utils.VoiceCallStreamer
import kotlin.jvm.internal.Ref

class GroupCallPollRunnable(
    private val dialog: Dialog,
    private val groupConnected: Ref.BooleanRef,
    private val isGroupEnded: Ref.BooleanRef,
    private val activity: MainActivity,
    private val groupCallId: String,
    private val pollHandler: Handler,
    private val participantStatusBadges: Map<String, TextView>,
    private val tvSub: TextView,
    private val totalParticipantsWithHost: Int,
    private val myUid: String,
    private val hasAnyParticipantAnswered: Ref.BooleanRef,
    private val connectedAt: Ref.LongRef,
    private val groupStreamer: Ref.ObjectRef<VoiceCallStreamer?>,
    private val isMuted: Ref.BooleanRef,
    private val tvStatus: TextView,
    private val tvTimer: TextView,
    private val timerRunnable: Ref.ObjectRef<Runnable?>,
    private val pollRunnable: Ref.ObjectRef<Runnable?>,
    private val timerHandler: Handler
) : Runnable {

    override fun run() {
        if (dialog.isShowing && groupConnected.element && !isGroupEnded.element) {
            // The reply may arrive after the dialog closed or the call ended, so the same three
            // conditions are checked again inside the callback before any view is touched.
            activity.repository.getRoomStatusDetailed(groupCallId) { success, connectedUsers, totalCount, statusMap, allEnded ->
                if (dialog.isShowing && groupConnected.element && !isGroupEnded.element) {
                    if (success) {
                        for ((rId, st) in statusMap) {
                            val tvBadge = participantStatusBadges[rId]
                            if (tvBadge != null) {
                                // Any status other than the four named ones, including an unknown
                                // string, falls to the ringing badge.
                                when (st) {
                                    "connected" -> {
                                        tvBadge.text = "Connected"
                                        tvBadge.setTextColor(Color.parseColor("#10B981")) // Green
                                    }
                                    "busy" -> {
                                        tvBadge.text = "Busy"
                                        tvBadge.setTextColor(Color.parseColor("#F59E0B")) // Amber
                                    }
                                    "ended" -> {
                                        tvBadge.text = "Ended"
                                        tvBadge.setTextColor(Color.parseColor("#94A3B8")) // Gray
                                    }
                                    "declined" -> {
                                        tvBadge.text = "Declined"
                                        tvBadge.setTextColor(Color.parseColor("#EF4444")) // Red
                                    }
                                    else -> {
                                        tvBadge.text = "Ringing..."
                                        tvBadge.setTextColor(Color.parseColor("#38BDF8")) // Cyan
                                    }
                                }
                            }
                        }

                        // This pass runs after the status map, so a user listed as connected shows
                        // Connected even if the map gave that user another status.
                        for (u in connectedUsers) {
                            val tvBadge = participantStatusBadges[u]
                            if (tvBadge != null) {
                                tvBadge.text = "Connected"
                                tvBadge.setTextColor(Color.parseColor("#10B981"))
                            }
                        }

                        // No other participant connected yet: end the call once everyone has ended
                        if (totalCount <= 1 && connectedUsers.none { it != myUid }) {
                            // An empty status map never ends the call here, even when allEnded is
                            // true.
                            if (allEnded && statusMap.isNotEmpty()) {
                                Toast.makeText(activity, "Group Call Ended", Toast.LENGTH_SHORT).show()
                                MainActivity.endGroupCall(
                                    isGroupEnded, groupConnected, timerRunnable, pollRunnable,
                                    activity, groupStreamer, groupCallId, timerHandler, pollHandler,
                                    dialog, "ended"
                                )
                            }
                        } else {
                            // At least two are shown once this branch is reached: with totalCount
                            // 1 and one other user connected, max(1, 2) gives 2; with totalCount 3
                            // and one connected user, max(3, 2) gives 3.
                            val dispCount = maxOf(totalCount, connectedUsers.size.coerceAtLeast(2))
                            tvSub.text = "$dispCount / $totalParticipantsWithHost connected • End-to-End Encrypted"

                            // This call is made on every poll that reaches this branch, not just
                            // the first one, and it receives the shared answered flag and
                            // connection time holders.
                            MainActivity.onFirstParticipantConnected(
                                hasAnyParticipantAnswered, isGroupEnded, connectedAt, groupStreamer, isMuted,
                                activity, tvStatus, tvTimer
                            )
                        }
                    }
                }
            }
            // The next poll is scheduled as soon as the request is issued, without waiting for its
            // reply, so a slow reply can overlap the next request.
            pollHandler.postDelayed(this, 2000)
        }
    }
}

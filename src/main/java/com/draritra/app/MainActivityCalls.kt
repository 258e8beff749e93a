/*
 * Runs voice calls for MainActivity: a poll for incoming calls while the activity is resumed, the
 * incoming-call dialog, outgoing one-to-one calls and group calls, all drawn as code-built dialogs
 * from a few shared view helpers. State kept on the activity ties these together. endActiveCall is
 * set for as long as any call lasts and blocks a second call. The flags on IncomingCallActivity
 * record which call this screen is already handling. Each call dialog polls the repository on its
 * own main-thread Handler and tears everything down through a single end routine. Group calls keep
 * their changing state in Ref holders, which the companion helpers and the runnable classes share.
 */
package com.draritra.app

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.draritra.app.models.Photographer
import com.draritra.app.services.CallBackgroundService
import com.draritra.app.utils.CallAudioHelper
import com.draritra.app.utils.VoiceCallStreamer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private const val VOICE_RELAY_URL = "wss://voice-relay.example/ws/call"

/** Wires the chat header's call buttons. */
fun MainActivity.setupCalls() {
    // The safe call makes this a no-op when the layout has no such button. The peer and
    // conversation are read at tap time, so the call goes to whichever chat is open then.
    findViewById<View>(R.id.btnChatCall)?.setOnClickListener {
        startVoiceCall(currentChatPeerId, currentChatPeerName, currentConversationId)
    }
    // First access here creates the lazy group-call button.
    chatGroupCallButton.setOnClickListener { startGroupCall() }
}

/** While MainActivity is in front it checks for incoming calls itself every two seconds. */
fun MainActivity.onResumeCalls() {
    // Removes a poll left from an earlier resume, so two loops never run at once.
    incomingCallCheck?.let { callHandler.removeCallbacks(it) }
    incomingCallCheck = object : Runnable {
        override fun run() {
            repository.checkIncomingCall { hasIncoming, session ->
                if (incomingCallCheck !== this) return@checkIncomingCall
                if (hasIncoming && session != null) {
                    val callId = session.optString("callId")
                    // The dialog is shown only if the call id is non-empty, no incoming dialog is
                    // open, no call is in progress, IncomingCallActivity is neither in front nor
                    // handling this id, and this id was not already shown here. The last check
                    // keeps a declined call that the server still reports from ringing again.
                    if (callId.isNotEmpty() && activeIncomingCallDialog == null && endActiveCall == null &&
                        !IncomingCallActivity.isActivityActive && IncomingCallActivity.currentHandlingCallId != callId && shownIncomingCallId != callId) {
                        showIncomingCallDialog(session)
                    }
                }
                // Rescheduled inside the callback, so each check starts two seconds after the
                // previous answer arrives. If the callback never fires, the loop stops.
                callHandler.postDelayed(this, 2000)
            }
        }
    }
    // The first check runs at once rather than after two seconds.
    callHandler.post(incomingCallCheck!!)
}

fun MainActivity.onPauseCalls() {
    incomingCallCheck?.let { callHandler.removeCallbacks(it) }
    incomingCallCheck = null
}

fun MainActivity.onDestroyCalls() {
    onPauseCalls()
    // Hangs up any call still running, so its stream and polling do not outlive the activity.
    endActiveCall?.invoke()
}

private fun MainActivity.hasMicPermission(): Boolean {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true
    // When permission is missing this only asks for it and returns false. The caller then returns,
    // so the user has to tap again once it is granted.
    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 2002)
    return false
}

private fun MainActivity.callText(text: String, size: Float, color: String, bold: Boolean = false) = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(Color.parseColor(color))
    gravity = Gravity.CENTER
    setPadding(16, 12, 16, 12)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}

private fun MainActivity.callDialog(root: LinearLayout): Dialog = Dialog(this).apply {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Back and outside touches cannot close these dialogs. Only their own buttons and end routines
    // dismiss them.
    setCancelable(false)
    root.setBackgroundColor(Color.parseColor("#0B132B"))
    root.setPadding(32, 48, 32, 32)
    setContentView(root)
}

private fun MainActivity.callButtons(vararg buttons: TextView) = LinearLayout(this).apply {
    gravity = Gravity.CENTER
    // Zero width with equal weight splits the row evenly between the buttons.
    for (b in buttons) addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
}

/**
 * The in-app incoming call: a dialog that marks the call as handled here (so the background
 * service does not ring it too), rings, and is closed by IncomingCallPollRunnable when the call
 * ends or is declined.
 */
fun MainActivity.showIncomingCallDialog(session: JSONObject) {
    val callId = session.optString("callId")
    // optString's default applies only when the key is absent. ifEmpty also covers a key that is
    // present but empty. For example, {"callId":"c1","roomCallId":""} gives "c1".
    val roomCallId = session.optString("roomCallId", callId).ifEmpty { callId }
    val callerName = session.optString("callerName", "DrariTra User")
    val pollHandler = Handler(Looper.getMainLooper())
    // A shared holder, so close() and IncomingCallPollRunnable both see and clear the same
    // scheduled runnable.
    val pollRunnable = Ref.ObjectRef<Runnable?>()

    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(callText(callerName, 22f, "#FFFFFF", true))
    root.addView(callText("Incoming Voice Call...", 15f, "#48CAE4"))
    val btnDecline = callText("Decline", 15f, "#E53935", true)
    val btnAccept = callText("Accept", 15f, "#25D366", true)
    root.addView(callButtons(btnDecline, btnAccept))
    val dialog = callDialog(root)

    // Undoes everything set below before the dialog was shown: the poll, the ringtone, both
    // handling flags and the open-dialog field. After this the other incoming-call paths may take
    // calls again.
    fun close() {
        pollRunnable.element?.let { pollHandler.removeCallbacks(it) }
        pollRunnable.element = null
        CallAudioHelper.stopIncomingRingtone()
        IncomingCallActivity.isInAppDialogHandlingCall = false
        IncomingCallActivity.currentHandlingCallId = null
        dialog.dismiss()
        activeIncomingCallDialog = null
    }
    btnDecline.setOnClickListener {
        // Closing first stops the ringing at once, whatever the network does with the endCall
        // request.
        close()
        repository.endCall(callId, "declined")
    }
    btnAccept.setOnClickListener {
        // Without microphone permission the dialog stays open and ringing, and nothing is sent to
        // the server.
        if (!hasMicPermission()) return@setOnClickListener
        close()
        repository.answerCall(callId) { _ -> }
        // answered = true makes the call dialog connect immediately instead of waiting for a
        // "connected" status.
        showVoiceCallDialog(callerName, callId, roomCallId, true)
    }

    activeIncomingCallDialog = dialog
    // These are set before show(), so the next two-second poll already skips this call.
    shownIncomingCallId = callId
    IncomingCallActivity.isInAppDialogHandlingCall = true
    IncomingCallActivity.currentHandlingCallId = callId
    dialog.show()
    CallAudioHelper.startIncomingRingtone(this)
    pollRunnable.element = IncomingCallPollRunnable(dialog, callId, this, pollRunnable, pollHandler)
    // The first check on whether the call is still alive runs 1.5 s after the dialog appears.
    pollHandler.postDelayed(pollRunnable.element!!, 1500)
}

/** Calls a chat peer: ringback and status polling until answered, then the voice stream. */
fun MainActivity.startVoiceCall(peerId: String, peerName: String, conversationId: String) {
    // Does nothing with no peer, while another call runs, or without microphone permission.
    if (peerId.isEmpty() || endActiveCall != null || !hasMicPermission()) return
    // Ringback starts before the server answers. The failure branch below stops it.
    CallAudioHelper.startRingback(this)
    repository.initiateCall(peerId, conversationId, recipientName = peerName) { success, callId, session ->
        if (!success || callId == null) {
            CallAudioHelper.stopRingback()
            Toast.makeText(this, "Call failed", Toast.LENGTH_SHORT).show()
        } else {
            showVoiceCallDialog(peerName, callId, session?.optString("roomCallId").orEmpty().ifEmpty { callId }, false)
        }
    }
}

/**
 * The one-to-one call dialog. It polls getCallStatus: "connected" starts the voice stream in the
 * call's room and the timer, a final status closes it; End hangs up.
 */
private fun MainActivity.showVoiceCallDialog(peerName: String, callId: String, roomCallId: String, answered: Boolean) {
    val handler = Handler(Looper.getMainLooper())
    // Zero means not yet connected. connect() sets it, and the status poll uses it so that connect
    // never runs twice.
    var connectedAt = 0L
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(callText(peerName, 22f, "#FFFFFF", true))
    val tvStatus = callText("Calling...", 15f, "#48CAE4")
    root.addView(tvStatus)
    val tvTimer = callText("00:00", 15f, "#25D366", true).apply { visibility = View.GONE }
    root.addView(tvTimer)
    val btnEnd = callText("End Call", 15f, "#E53935", true)
    root.addView(callButtons(btnEnd))
    val dialog = callDialog(root)

    // A non-null reason is sent to the server. It is null when the server itself reported the
    // final status, so that status is not echoed back. removeCallbacksAndMessages(null) stops both
    // the status poll and the timer, which share this handler. Clearing endActiveCall makes any
    // status answer still in flight return early. The dialog is dismissed only after the cut sound
    // ends.
    fun end(status: String, reason: String?) {
        handler.removeCallbacksAndMessages(null)
        endActiveCall = null
        callStreamer?.stop()
        callStreamer = null
        if (reason != null) repository.endCall(callId, reason)
        CallBackgroundService.notifyCallEnded(this)
        tvStatus.text = status
        tvStatus.setTextColor(Color.parseColor("#E53935"))
        CallAudioHelper.playCutSound { dialog.dismiss() }
    }
    fun connect() {
        connectedAt = System.currentTimeMillis()
        CallAudioHelper.stopRingback()
        tvStatus.text = "Connected"
        tvStatus.setTextColor(Color.parseColor("#25D366"))
        tvTimer.visibility = View.VISIBLE
        // The stream joins roomCallId, which can differ from callId for an answered incoming call.
        callStreamer = VoiceCallStreamer(this).apply { start(VOICE_RELAY_URL, roomCallId, repository.currentUser.id) }
        CallBackgroundService.notifyCallStarted(this, peerName)
        handler.post(object : Runnable {
            override fun run() {
                // Worked example: 125000 ms since connecting gives 125 s, shown as "02:05".
                val sec = ((System.currentTimeMillis() - connectedAt) / 1000).coerceAtLeast(0)
                tvTimer.text = String.format("%02d:%02d", sec / 60, sec % 60)
                handler.postDelayed(this, 1000)
            }
        })
    }
    handler.postDelayed(object : Runnable {
        override fun run() {
            repository.getCallStatus(callId) { status, _ ->
                if (endActiveCall == null) return@getCallStatus
                // A repeated "connected" does nothing after the first one. The final statuses
                // return before rescheduling. Any other status just polls again in 1.5 s.
                when (status) {
                    "connected" -> if (connectedAt == 0L) connect()
                    "declined" -> return@getCallStatus end("Call Declined", null)
                    "busy" -> return@getCallStatus end("User Busy", null)
                    "ended" -> return@getCallStatus end("Call Ended", null)
                }
                handler.postDelayed(this, 1500)
            }
        }
    }, 1500)
    // Set before the first poll at 1.5 s, so the poll's guard passes. It also lets End and
    // onDestroyCalls hang up with the reason "ended".
    endActiveCall = { end("Call Ended", "ended") }
    btnEnd.setOnClickListener { endActiveCall?.invoke() }
    // An answered incoming call connects now. An outgoing call waits for the poll to report
    // "connected".
    if (answered) connect()
    dialog.show()
}

/**
 * Group call from the chat header: without participants it first lets the user pick them. Each
 * one gets its own call into one "group_" room; GroupCallPollRunnable updates the badges and
 * GroupCallTimerRunnable the timer.
 */
fun MainActivity.startGroupCall(participants: List<Photographer>? = null) {
    if (endActiveCall != null || !hasMicPermission()) return
    // With no list, the picker opens and calls back here with the chosen people.
    if (participants == null) return showGroupCallPicker()
    val myUid = repository.currentUser.id
    // Example: user "u1" at millisecond 1000 gives "group_u1_1000". Participant "p2" then gets the
    // call id "group_u1_1000_p2" and the conversation "conv_p2".
    val groupCallId = "group_${myUid}_${System.currentTimeMillis()}"
    // These holders are handed to the separate runnable classes and companion helpers, which share
    // the call's state only through them.
    val isGroupEnded = Ref.BooleanRef()
    val groupConnected = Ref.BooleanRef()
    val hasAnyParticipantAnswered = Ref.BooleanRef()
    val isMuted = Ref.BooleanRef()
    val connectedAt = Ref.LongRef()
    val groupStreamer = Ref.ObjectRef<VoiceCallStreamer?>()
    val timerRunnable = Ref.ObjectRef<Runnable?>()
    val pollRunnable = Ref.ObjectRef<Runnable?>()
    val timerHandler = Handler(Looper.getMainLooper())
    val pollHandler = Handler(Looper.getMainLooper())

    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(callText("Group Call", 20f, "#FFFFFF", true))
    val tvStatus = callText("Ringing...", 15f, "#48CAE4")
    root.addView(tvStatus)
    val tvTimer = callText("00:00", 15f, "#25D366", true)
    root.addView(tvTimer)
    // The count includes the caller. Three participants start at "1 / 4 connected".
    val tvSub = callText("1 / ${participants.size + 1} connected • End-to-End Encrypted", 12f, "#8E9AAF")
    root.addView(tvSub)
    val badges = mutableMapOf<String, TextView>()
    for (p in participants) {
        val row = LinearLayout(this)
        row.addView(callText(p.name, 14f, "#FFFFFF").apply { gravity = Gravity.START },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Badges are keyed by participant id, so that GroupCallPollRunnable can update each row. A
        // repeated id keeps only the later row's badge.
        badges[p.id] = callText("Ringing...", 13f, "#38BDF8").also { row.addView(it) }
        root.addView(row)
    }
    val btnMute = callText("Mute", 15f, "#FFFFFF", true)
    val btnEnd = callText("End Call", 15f, "#E53935", true)
    root.addView(callButtons(btnMute, btnEnd))
    val dialog = callDialog(root)

    // Set before anyone answers, because onFirstParticipantConnected reads it to join the room.
    groupCallRoomId = groupCallId
    endActiveCall = {
        MainActivity.endGroupCall(isGroupEnded, groupConnected, timerRunnable, pollRunnable, this, groupStreamer,
            groupCallId, timerHandler, pollHandler, dialog, "ended")
    }
    btnEnd.setOnClickListener { endActiveCall?.invoke() }
    // Toggling works before the stream exists. onFirstParticipantConnected copies the flag into
    // the new streamer.
    btnMute.setOnClickListener {
        isMuted.element = !isMuted.element
        groupStreamer.element?.isMuted = isMuted.element
        btnMute.text = if (isMuted.element) "Unmute" else "Mute"
    }
    dialog.show()
    CallAudioHelper.startRingback(this)
    for (p in participants) {
        // One call per participant, all tied to groupCallId. The result of each call is ignored
        // here.
        repository.initiateCall(p.id, "conv_" + p.id, groupCallId + "_" + p.id, groupCallId, true, p.name, p.phone) { _, _, _ -> }
    }
    // Set before the runnables are built and posted. endGroupCall clears it.
    groupConnected.element = true
    timerRunnable.element = GroupCallTimerRunnable(dialog, groupConnected, isGroupEnded, hasAnyParticipantAnswered, connectedAt, tvTimer, timerHandler)
    pollRunnable.element = GroupCallPollRunnable(dialog, groupConnected, isGroupEnded, this, groupCallId, pollHandler, badges,
        tvSub, participants.size + 1, myUid, hasAnyParticipantAnswered, connectedAt, groupStreamer, isMuted, tvStatus, tvTimer,
        timerRunnable, pollRunnable, timerHandler)
    // The timer starts at once. The first status poll follows two seconds later.
    timerHandler.post(timerRunnable.element!!)
    pollHandler.postDelayed(pollRunnable.element!!, 2000)
}

/** Lists the other photographers to choose from for a group call. */
private fun MainActivity.showGroupCallPicker() {
    val me = repository.currentUser.id
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(callText("Start Group Call", 18f, "#FFFFFF", true))
    // The current user is left out. Each box's tag keeps its Photographer for reading back on
    // Call.
    val boxes = repository.getAllPhotographers().filter { it.id != me }.map { p ->
        CheckBox(this).apply { text = p.name; tag = p; setTextColor(Color.WHITE) }.also { root.addView(it) }
    }
    val btnCancel = callText("Cancel", 15f, "#8E9AAF", true)
    val btnStart = callText("Call", 15f, "#25D366", true)
    root.addView(callButtons(btnCancel, btnStart))
    val dialog = callDialog(root)
    btnCancel.setOnClickListener { dialog.dismiss() }
    btnStart.setOnClickListener {
        val chosen = boxes.filter { it.isChecked }.map { it.tag as Photographer }
        // With nothing ticked, the picker stays open.
        if (chosen.isEmpty()) {
            Toast.makeText(this, "Select at least 1 person", Toast.LENGTH_SHORT).show()
        } else {
            dialog.dismiss()
            // Goes back through startGroupCall, which checks the call-in-progress and permission
            // guards again.
            startGroupCall(chosen)
        }
    }
    dialog.show()
}

/** Ends the group call once: stops both runnables and the voice stream, ends the room, closes the dialog. */
fun MainActivity.Companion.endGroupCall(isGroupEnded: Ref.BooleanRef, groupConnected: Ref.BooleanRef, timerRunnable: Ref.ObjectRef<Runnable?>, pollRunnable: Ref.ObjectRef<Runnable?>, activity: MainActivity, groupStreamer: Ref.ObjectRef<VoiceCallStreamer?>, groupCallId: String, timerHandler: Handler, pollHandler: Handler, dialog: Dialog, reason: String) {
    // The flag makes ending idempotent, so the End button and a poll that ends the call cannot
    // both tear it down.
    if (isGroupEnded.element) return
    isGroupEnded.element = true
    groupConnected.element = false
    timerRunnable.element?.let { timerHandler.removeCallbacks(it) }
    pollRunnable.element?.let { pollHandler.removeCallbacks(it) }
    timerRunnable.element = null
    pollRunnable.element = null
    groupStreamer.element?.stop()
    groupStreamer.element = null
    // Clearing these lets a new call start and makes endActiveCall stop pointing at this finished
    // call.
    activity.endActiveCall = null
    activity.groupCallRoomId = ""
    activity.repository.endCall(groupCallId, reason, true)
    CallBackgroundService.notifyCallEnded(activity)
    CallAudioHelper.playCutSound { dialog.dismiss() }
}

/** On the first answer: starts the voice stream in the group room once, the timer's start time and Connected. */
fun MainActivity.Companion.onFirstParticipantConnected(hasAnyParticipantAnswered: Ref.BooleanRef, isGroupEnded: Ref.BooleanRef, connectedAt: Ref.LongRef, groupStreamer: Ref.ObjectRef<VoiceCallStreamer?>, isMuted: Ref.BooleanRef, activity: MainActivity, tvStatus: TextView, tvTimer: TextView) {
    // Only the first answer passes. Later answers, and answers after the call ended, return here.
    if (hasAnyParticipantAnswered.element || isGroupEnded.element) return
    hasAnyParticipantAnswered.element = true
    // The timer runnable measures the call's duration from this moment.
    connectedAt.element = System.currentTimeMillis()
    CallAudioHelper.stopRingback()
    tvStatus.text = "Connected"
    tvStatus.setTextColor(Color.parseColor("#25D366"))
    tvTimer.text = "00:00"
    groupStreamer.element = VoiceCallStreamer(activity).apply {
        // Applying the mute before start keeps a user who muted during ringing muted.
        this.isMuted = isMuted.element
        start(VOICE_RELAY_URL, activity.groupCallRoomId, activity.repository.currentUser.id)
    }
    CallBackgroundService.notifyCallStarted(activity, "Group Call")
}

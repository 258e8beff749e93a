package com.draritra.app

import android.app.Dialog
import android.os.Handler
import android.widget.TextView
import com.draritra.app.utils.VoiceCallStreamer
import kotlin.jvm.internal.Ref

// TODO(J14-J17): the calls issue writes these.
fun MainActivity.Companion.endGroupCall(isGroupEnded: Ref.BooleanRef, groupConnected: Ref.BooleanRef, timerRunnable: Ref.ObjectRef<Runnable?>, pollRunnable: Ref.ObjectRef<Runnable?>, activity: MainActivity, groupStreamer: Ref.ObjectRef<VoiceCallStreamer?>, groupCallId: String, timerHandler: Handler, pollHandler: Handler, dialog: Dialog, reason: String) {}
fun MainActivity.Companion.onFirstParticipantConnected(hasAnyParticipantAnswered: Ref.BooleanRef, isGroupEnded: Ref.BooleanRef, connectedAt: Ref.LongRef, groupStreamer: Ref.ObjectRef<VoiceCallStreamer?>, isMuted: Ref.BooleanRef, activity: MainActivity, tvStatus: TextView, tvTimer: TextView) {}

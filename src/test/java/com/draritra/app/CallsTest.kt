/*
 * Robolectric tests for voice calls, run against a calls server reached over HTTP and a voice
 * relay reached over a WebSocket. setUp makes the microphone produce a constant sample and records
 * the first sample of each frame the call plays, so a test can check both directions: a Peer on
 * the relay reads the app's frames and sends its own. Tests create and end calls through the
 * server API, drive the call service, IncomingCallActivity, MainActivity and their dialogs, and
 * poll until server status, views and VoiceCallStreamer.activeRoomCallId agree. tearDown destroys
 * services, cancels peer sockets and clears IncomingCallActivity's static flags, so no call state
 * carries over.
 */
package com.draritra.app

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import com.draritra.app.receivers.CallWatchdogReceiver
import com.draritra.app.services.CallBackgroundService
import com.draritra.app.utils.CallAudioHelper
import com.draritra.app.utils.VoiceCallStreamer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val services = mutableListOf<ServiceController<CallBackgroundService>>()
    private val peers = mutableListOf<Peer>()
    private val speaker = CopyOnWriteArrayList<Int>()  // first sample of each frame the call plays
    /**
     * Only tracks with voice-communication usage are recorded, so other sounds the app plays never
     * count as call audio.
     */
    private val speakerListener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        if (track.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION) speaker.add(sample(data, 0))
    }

    @Before
    fun setUp() {
        // The microphone says 1234 in every sample, one 20 ms frame at a time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read blocks 20 ms and fills the whole requested size, so reads keep a steady
            // pace no matter how large a buffer the recorder asks for.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                pcm(1234, sizeInBytes).copyInto(audioData, offsetInBytes)
                return sizeInBytes
            }
        })
        ShadowAudioTrack.addAudioDataListener(speakerListener)
        // Without RECORD_AUDIO the call could not open the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Calls come to a locked phone (Robolectric's unlocked keyguard rejects the null dismiss callback).
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    @After
    fun tearDown() {
        // Services and sockets outlive the test method unless stopped here.
        services.forEach { it.destroy() }
        peers.forEach { it.ws.cancel() }
        ShadowAudioTrack.removeAudioDataListener(speakerListener)
        ShadowAudioRecord.clearSource()
        // These statics would otherwise keep the last test's call marked as handled.
        IncomingCallActivity.isActivityActive = false
        IncomingCallActivity.isInAppDialogHandlingCall = false
        IncomingCallActivity.currentHandlingCallId = null
    }

    /**
     * Little-endian signed 16-bit sample: bytes 0xD2 then 0x04 give (0x04 shl 8) or 0xD2 = 1234;
     * the mask keeps the low byte unsigned and toShort restores the sign of the high byte.
     */
    private fun sample(d: ByteArray, at: Int) = ((d[at + 1].toInt() shl 8) or (d[at].toInt() and 0xFF)).toShort().toInt()
    /**
     * Little-endian samples all equal to v; the default 640 bytes are 320 samples.
     */
    private fun pcm(v: Int, size: Int = 640) = ByteArray(size) { if (it % 2 == 0) v.toByte() else (v shr 8).toByte() }

    /**
     * The id also serves as the display name; the returned email is what the server's chat API
     * expects for this user.
     */
    private fun login(id: String): String {
        DataRepository.getInstance(app).currentUser = User(id = id, name = id, email = "$id@calls.example")
        return "$id@calls.example"
    }

    /**
     * A body makes it a JSON POST, otherwise a GET; at 400 and above the error stream is read, so
     * error replies still parse as JSON.
     */
    private fun api(path: String, body: JSONObject? = null): JSONObject {
        val c = URL("https://snapmarket.example/profiles/api/app/$path").openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    private fun callFrom(caller: String, to: String) =
        api("call/initiate", JSONObject().put("callerId", caller).put("recipientId", to)).getString("callId")
    private fun status(callId: String) = api("call/status?callId=$callId").getString("status")
    private fun end(callId: String, reason: String = "ended") = api("call/end", JSONObject().put("callId", callId).put("reason", reason))
    /**
     * optJSONObject yields null when the user has nothing ringing.
     */
    private fun ringingFor(user: String) = api("call/check?userId=$user").optJSONObject("callSession")

    /** Up to ~20 s of real time (the test's clock is Robolectric's), the main looper's clock 100 ms a step. */

    private fun all(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    private fun texts(v: View) = all(v).filterIsInstance<TextView>()
    /**
     * first throws if no TextView has exactly that text, which fails the test.
     */
    private fun click(v: View, text: String) = texts(v).first { it.text.toString() == text }.performClick()
    /**
     * Icons are matched by the resource id the shadow recorded when the drawable was created.
     */
    private fun icon(v: View, res: Int) = all(v).filterIsInstance<ImageView>().first { it.drawable?.let { d -> shadowOf(d).createdFromResId } == res }
    private val Dialog.root get() = window!!.decorView
    /** The call screen's green (0°) or red (135°) phone button. */
    private fun phone(screen: IncomingCallActivity, rotation: Float) =
        all(screen.window.decorView).filterIsInstance<ImageView>().first { it.rotation == rotation && it.drawable?.let { d -> shadowOf(d).createdFromResId } == R.drawable.ic_phone }

    /**
     * The service intent is taken from what the splash screen starts, so the service sees the same
     * extras as on launch; it is then created and given one start command with startId 1.
     */
    private fun startService(): CallBackgroundService {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        assertEquals(CallBackgroundService::class.java.name, intent.component?.className)
        return Robolectric.buildService(CallBackgroundService::class.java, intent).create().startCommand(0, 1)
            .also { services.add(it) }.get()
    }

    /** The other user on the voice relay. */
    private inner class Peer(room: String, val user: String) : WebSocketListener() {
        /**
         * OkHttp calls onMessage on its own thread while the test reads, hence a concurrent list.
         */
        val frames = CopyOnWriteArrayList<ByteArray>()
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder()
            .url("wss://voice-relay.example/ws/call?callId=$room&userId=$user&streamId=${user}_1").build(), this)
        init { peers.add(this) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.add(bytes.toByteArray()) }
        /**
         * Frame layout: one length byte, the stream id, then 640 bytes of PCM; stream p2_1 gives
         * [4, 'p', '2', '_', '1', samples...].
         */
        fun say(streamId: String, v: Int) = ws.send((byteArrayOf(streamId.length.toByte()) + streamId.toByteArray() + pcm(v)).toByteString())
        /**
         * A frame counts when its stream id, read by its length byte, starts with userId_ and its
         * first sample after the header is the microphone's 1234.
         */
        fun heard(userId: String) = frames.any { f -> String(f, 1, f[0].toInt()).startsWith(userId + "_") && sample(f, 1 + f[0]) == 1234 }
    }

    @Test
    fun serviceRingsWithDeclineAndAcceptNotifiesChatsAndIsKeptAlive() {
        val email = login("calls_j14")
        // Phone-state permission stays off, so ringing must not depend on it.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)  // never asked for
        // Two chat messages are waiting before the service starts; their notifications must appear
        // and outlast the declined call.
        for (p in listOf("moments", "clickstory")) {
            api("chat/send", JSONObject().put("email", "$p@snapmarket.example").put("recipientId", email).put("text", "Hello from $p"))
        }
        val service = startService()
        assertEquals(CallBackgroundService.SERVICE_NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
        // One foreground service carries three types at once: phone call, microphone and special
        // use.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)

        val callId = callFrom("p2", "calls_j14")
        waitFor { shadowOf(nm).getNotification(CallBackgroundService.INCOMING_CALL_NOTIF_ID) != null }
        val ring = shadowOf(nm).getNotification(CallBackgroundService.INCOMING_CALL_NOTIF_ID)
        assertEquals("LensCraft", ring.extras.getString("android.title"))
        // The Answer action opens the call screen with auto_accept, so tapping it answers without
        // a second tap.
        val accept = shadowOf(ring.actions.first { it.title.toString() == "Answer" }.actionIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, accept.component?.className)
        assertTrue(accept.getBooleanExtra("auto_accept", false))
        // Besides the notification, the service also starts the call screen with the session JSON.
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
        assertEquals(callId, JSONObject(screen.getStringExtra("session")!!).getString("callId"))
        val chats = { shadowOf(nm).allNotifications.filter { it.channelId == "mpb_chat_messages" }.map { it.extras.getString("android.title") } }
        waitFor { chats().size == 2 }

        ring.actions.first { it.title.toString() == "Decline" }.actionIntent.send()
        waitFor { status(callId) == "declined" }
        waitFor { shadowOf(nm).getNotification(CallBackgroundService.INCOMING_CALL_NOTIF_ID) == null }
        // Chat notifications stay posted after the ring notification is removed.
        assertEquals(listOf("Click & Story", "Moments Pro"), chats().sorted())

        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val watchdog = am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.component?.className == CallWatchdogReceiver::class.java.name }
        // Firing the watchdog alarm starts the call service again.
        am.fireAlarm(watchdog)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallBackgroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun incomingScreenAcceptsStreamsMutesSpeakerAddsPeopleAndEndsWithCaller() {
        login("calls_j15")
        startService()
        val callId = callFrom("p2", "calls_j15")
        waitFor { shadowOf(nm).getNotification(CallBackgroundService.INCOMING_CALL_NOTIF_ID) != null }
        val ring = shadowOf(nm).getNotification(CallBackgroundService.INCOMING_CALL_NOTIF_ID)
        val accept = shadowOf(ring.actions.first { it.title.toString() == "Answer" }.actionIntent).savedIntent
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, accept).setup().get()
        // The call is connected only once the server reports it and the streamer has joined that
        // room.
        waitFor { status(callId) == "connected" && VoiceCallStreamer.activeRoomCallId == callId }
        val root = screen.window.decorView
        assertTrue(texts(root).any { it.text == "Connected" })
        // A timer between 00:01 and 00:09 shows the call clock is counting.
        waitFor { texts(root).any { it.text.matches(Regex("00:0[1-9]")) } }

        val caller = Peer(callId, "p2")
        waitFor { caller.heard("calls_j15") }
        // Two streams sent together are mixed into one played frame, 1000 + 2000 = 3000; sending
        // repeats until a frame mixes both.
        waitFor { caller.say("p2_1", 1000); caller.say("p7_1", 2000); speaker.contains(3000) }

        icon(root, R.drawable.ic_mic).performClick()
        // 200 ms lets frames already in flight arrive before the list is cleared; 400 ms more with
        // nothing new shows muting stopped the upload.
        Thread.sleep(200)
        caller.frames.clear()
        Thread.sleep(400)
        assertTrue(caller.frames.isEmpty())
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The call starts on speakerphone, and the bell icon switches it off.
        assertTrue(audio.isSpeakerphoneOn)
        icon(root, R.drawable.ic_bell).performClick()
        assertFalse(audio.isSpeakerphoneOn)

        icon(root, R.drawable.ic_group_call).performClick()
        val picker = ShadowDialog.getLatestDialog()
        (texts(picker.root).first { it.text == "Moments Pro" }.parent.parent as View).performClick()
        (texts(picker.root).first { it.text == "Click & Story" }.parent.parent as View).performClick()
        click(picker.root, "📞 Add to Call")
        waitFor {
            // Each added person joins as a leg whose callId is the room id plus _ and their user
            // id.
            val ps = api("call/room-status?roomCallId=$callId").getJSONArray("participants")
            (0 until ps.length()).map { ps.getJSONObject(it).getString("callId") }.containsAll(listOf(callId + "_p3", callId + "_p4"))
        }
        Peer(callId, "p3")
        // Three connected: this device, the caller and the newly joined peer.
        waitFor { texts(root).any { it.text.startsWith("Group Call Active (3 Connected)") } }

        val serviceTitle = { shadowOf(nm).getNotification(CallBackgroundService.SERVICE_NOTIF_ID).extras.getString("android.title") }
        // The service notification title changes while a call is active and returns to its idle
        // title once the room closes.
        assertEquals("🟢 Active Call: LensCraft", serviceTitle())
        end(callId)
        waitFor { screen.isFinishing && VoiceCallStreamer.activeRoomCallId == null }
        assertEquals("DrariTra Online", serviceTitle())
    }

    @Test
    fun inAppIncomingCallDialogAcceptsIntoTheCall() {
        login("calls_j16")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val callId = callFrom("p5", "calls_j16")
        // With MainActivity open, a call rings as an in-app dialog, and the static flags mark that
        // dialog as handling it.
        waitFor { main.activeIncomingCallDialog?.isShowing == true }
        assertTrue(IncomingCallActivity.isInAppDialogHandlingCall)
        assertEquals(callId, IncomingCallActivity.currentHandlingCallId)
        click(main.activeIncomingCallDialog!!.root, "Accept")
        waitFor { status(callId) == "connected" && VoiceCallStreamer.activeRoomCallId == callId }
        // Accepting clears the dialog reference and the handling flag, then opens the call dialog.
        assertEquals(null, main.activeIncomingCallDialog)
        assertFalse(IncomingCallActivity.isInAppDialogHandlingCall)
        val call = ShadowDialog.getLatestDialog()
        assertTrue(texts(call.root).any { it.text == "Connected" })
        end(callId)
        waitFor { !call.isShowing && VoiceCallStreamer.activeRoomCallId == null }
    }

    @Test
    fun chatCallRingsBackStreamsOnceAnsweredAndEnds() {
        login("calls_j17")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openChatWithPeer("p1", "Rohit Studio")
        main.findViewById<View>(R.id.btnChatCall).performClick()
        waitFor { ringingFor("p1")?.optString("callerId") == "calls_j17" && ShadowDialog.getLatestDialog() != null }
        val callId = ringingFor("p1")!!.getString("callId")
        val call = ShadowDialog.getLatestDialog()
        assertTrue(texts(call.root).any { it.text == "Calling..." })
        val ringback = { Thread.getAllStackTraces().keys.any { it.name == "RingbackToneThread" } }
        assertTrue(ringback())
        // A second start while the tone plays must not add a second tone thread.
        CallAudioHelper.startRingback(main) // started again while the tone plays: still one tone thread
        Thread.sleep(300)
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "RingbackToneThread" && it.isAlive })
        val peer = Peer(callId, "p1")
        api("call/answer", JSONObject().put("callId", callId))
        // Answering on the server switches the dialog to Connected, starts streaming to the peer
        // and stops the ringback.
        waitFor { texts(call.root).any { it.text == "Connected" } && peer.heard("calls_j17") && !ringback() }
        waitFor { peer.say("p1_1", 777); speaker.contains(777) }
        waitFor { texts(call.root).any { it.text.matches(Regex("00:0[1-9]")) } }
        click(call.root, "End Call")
        waitFor { status(callId) == "ended" && !call.isShowing && VoiceCallStreamer.activeRoomCallId == null }
    }

    @Test
    fun groupCallBadgesEachStatusStreamsFromTheFirstAnswerAndEndsTheRoom() {
        login("calls_grp")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.chatGroupCallButton.performClick()
        val picker = ShadowDialog.getLatestDialog()
        // Every checkbox is ticked, so each listed contact gets a leg of the room.
        val boxes = all(picker.root).filterIsInstance<CheckBox>().onEach { it.isChecked = true }
        click(picker.root, "Call")
        val group = ShadowDialog.getLatestDialog()
        waitFor { ringingFor("p5") != null }
        val room = ringingFor("p1")!!.getString("roomCallId")
        // Legs are set to answered, busy, declined and ended, and the fifth stays ringing, giving
        // five different badges.
        api("call/answer", JSONObject().put("callId", room + "_p1"))
        end(room + "_p2", "busy")
        end(room + "_p3", "declined")
        end(room + "_p4")
        val names = listOf("Rohit Studio", "LensCraft", "Moments Pro", "Click & Story", "Studio Snapshot")
        val badges = names.map { n -> (texts(group.root).first { it.text == n }.parent as ViewGroup).getChildAt(1) as TextView }
        waitFor { badges.map { it.text.toString() } == listOf("Connected", "Busy", "Declined", "Ended", "Ringing...") }
        // Each status has its own text colour.
        assertEquals(5, badges.map { it.currentTextColor }.toSet().size)
        val header = texts(group.root).first { it.text == "Group Call" }.parent as ViewGroup
        assertEquals("Connected", (header.getChildAt(1) as TextView).text)
        // Connected counts this device plus the one answered leg, 2, out of the chosen contacts
        // plus this device.
        assertTrue((header.getChildAt(3) as TextView).text.startsWith("2 / ${boxes.size + 1} connected"))
        // Streaming starts with the first answer, while another leg is still ringing.
        waitFor { VoiceCallStreamer.activeRoomCallId == room }
        click(group.root, "End Call")
        // Ending the room also ends the leg that was still ringing.
        waitFor { !group.isShowing && status(room + "_p5") == "ended" && VoiceCallStreamer.activeRoomCallId == null }
    }

    @Test
    fun busyCallsAreDeclinedAndTheCallShownInAppIsNotRungAgain() {
        login("calls_busy")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val first = callFrom("p6", "calls_busy")
        // The first call is already ringing in MainActivity's dialog, so the second one counts as
        // busy.
        waitFor { main.activeIncomingCallDialog?.isShowing == true }
        startService()
        val second = callFrom("p7", "calls_busy")
        waitFor { status(second) == "busy" }
        // 4.5 s of real time plus an idle gives background checks time to run; neither a ring
        // notification nor a change to the first call may follow.
        Thread.sleep(4500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(nm).getNotification(CallBackgroundService.INCOMING_CALL_NOTIF_ID))
        assertEquals("ringing", status(first))
        assertTrue(main.activeIncomingCallDialog!!.isShowing)
    }

    @Test
    fun incomingScreensCloseOnDeclineAndWhenTheCallerEnds() {
        login("calls_close")
        // Each screen is built from the session the server reports for the user, as a ringing call
        // would deliver it.
        val screen = { caller: String ->
            callFrom(caller, "calls_close")
            Robolectric.buildActivity(IncomingCallActivity::class.java,
                Intent(app, IncomingCallActivity::class.java).putExtra("session", ringingFor("calls_close").toString())).setup()
        }
        val cancelled = screen("p2")
        // The caller ending the call closes the screen.
        end(cancelled.get().callId)
        waitFor { cancelled.get().isFinishing }
        cancelled.destroy()
        val declined = screen("p3")
        // The 135° red button declines on the server and closes the screen.
        phone(declined.get(), 135f).performClick()
        waitFor { status(declined.get().callId) == "declined" && declined.get().isFinishing }
        phone(declined.get(), 0f).performClick() // accept after decline: the declined call is not reconnected
        assertEquals(null, VoiceCallStreamer.activeRoomCallId)
        declined.destroy()
        val hungUp = screen("p4")
        phone(hungUp.get(), 0f).performClick()
        waitFor { status(hungUp.get().callId) == "connected" }
        phone(hungUp.get(), 135f).performClick()
        waitFor { status(hungUp.get().callId) == "ended" && hungUp.get().isFinishing }
        hungUp.destroy()
        val left = screen("p5")
        phone(left.get(), 0f).performClick()
        waitFor { status(left.get().callId) == "connected" }
        // Destroying the screen during a connected call ends the call on the server as well.
        left.pause().stop().destroy() // back pressed mid-call: the caller's side ends too
        waitFor { status(left.get().callId) == "ended" }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ended = callFrom("p6", "calls_close")
        waitFor { main.activeIncomingCallDialog?.isShowing == true }
        val dialog = main.activeIncomingCallDialog!!
        // The caller ending the call closes the in-app dialog and clears both static flags.
        end(ended)
        waitFor { !dialog.isShowing && main.activeIncomingCallDialog == null }
        assertFalse(IncomingCallActivity.isInAppDialogHandlingCall)
        assertEquals(null, IncomingCallActivity.currentHandlingCallId)
        val refused = callFrom("p7", "calls_close")
        waitFor { main.activeIncomingCallDialog?.isShowing == true }
        val ringing = main.activeIncomingCallDialog!!
        // Declined while a call check is in flight: the call does not come back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); Thread.sleep(1000)
        click(ringing.root, "Decline")
        waitFor { status(refused) == "declined" && main.activeIncomingCallDialog == null }
        shadowOf(Looper.getMainLooper()).idle()
        // No new dialog appears after the decline, so the latest is still the declined one.
        assertSame(ringing, ShadowDialog.getLatestDialog())
    }

    @Test
    fun callerScreensCloseWhenTheOtherSideDeclines() {
        login("calls_refused")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A declined one-to-one call shows Call Declined and then closes the dialog.
        main.startVoiceCall("p6", "Royal Lens Creations", "conv_p6")
        waitFor { ringingFor("p6")?.optString("callerId") == "calls_refused" && ShadowDialog.getLatestDialog() != null }
        val call = ShadowDialog.getLatestDialog()
        end(ringingFor("p6")!!.getString("callId"), "declined")
        waitFor { texts(call.root).any { it.text == "Call Declined" } }
        waitFor { !call.isShowing }

        // A group call with one contact closes once that contact declines.
        main.startGroupCall(DataRepository.getInstance(app).getAllPhotographers().filter { it.id == "p2" })
        val group = ShadowDialog.getLatestDialog()
        waitFor { ringingFor("p2") != null }
        end(ringingFor("p2")!!.getString("callId"), "declined")
        waitFor { !group.isShowing }
    }
}

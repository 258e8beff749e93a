/*
 * Runs a two-way voice call over a WebSocket. start takes CPU and Wi-Fi locks, plus a proximity
 * lock for the earpiece, and switches the audio manager into communication mode. It then starts a
 * playback track with a mixer thread, and a microphone recorder with a send thread, before opening
 * the socket. Outgoing 20 ms PCM frames carry this session's stream id as a header, and incoming
 * binary frames are split by that header into per-sender queues, which the mixer drains one frame
 * per sender per pass into a single track write. The isRunning flag is shared by all these threads
 * and callbacks, so stop clears it before releasing the recorder, effects, track, socket, locks
 * and routing.
 */
package com.draritra.app.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Holds one session at a time: start on a running instance only logs and returns, and stop on a
 * stopped one returns at once, so either can be called repeatedly.
 */
class VoiceCallStreamer(private val context: Context) {

    companion object {
        private const val TAG = "VoiceCallStreamer"
        /**
         * 16 kHz mono 16-bit audio is 32000 bytes per second, so the 640-byte frame below is 20 ms
         * and is the unit that both audio threads read and write.
         */
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
        private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME_SIZE_BYTES = 640 // 320 shorts * 2 bytes per short (20ms at 16kHz)
        /**
         * enqueuePeerAudio trims while the size is above this and only then offers, so a queue can
         * hold 26 frames right after an enqueue.
         */
        private const val MAX_JITTER_QUEUE_FRAMES = 25 // Up to 500ms of jitter buffer per peer
        
        @Volatile
        var isAnyStreamerRunning = false
        
        @Volatile
        var activeRoomCallId: String? = null
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    
    /**
     * Single switch for the session. getAndSet in start and stop makes each transition happen
     * once, and the mixer loop, record loop, binary handler and reconnect thread all stop their
     * work once it is false.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Current socket: the reconnect thread replaces it after a failure, and stop sets it to null,
     * which also makes a pending reconnect give up.
     */
    private var webSocket: WebSocket? = null
    private var audioTrack: AudioTrack? = null
    private var audioRecord: AudioRecord? = null
    // Echo canceller, noise suppressor and gain control on the recording, released by stop
    private val audioEffects = mutableListOf<android.media.audiofx.AudioEffect>()
    
    // Multi-party metadata
    private var currentUserId: String = ""
    /**
     * Set by each start to the user id, an underscore and four random digits, e.g. u7_4821. It is
     * the header on every outgoing packet and the key compared against to drop our own frames.
     */
    private var streamId: String = ""
    
    // Wakelocks to ensure CPU and WiFi don't sleep when screen is locked
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var proximityLock: PowerManager.WakeLock? = null
    private var prevAudioMode: Int = AudioManager.MODE_NORMAL
    /**
     * Read in start before routing changes, and written back to the speakerphone flag by stop.
     */
    private var prevSpeakerOn: Boolean = false
    /**
     * Desired routing, true for the loudspeaker and false for the earpiece; start seeds it from
     * initialSpeakerphone.
     */
    private var isSpeakerphone = true

    /**
     * Setting it reroutes at once. Choosing the earpiece during a call takes the proximity lock,
     * while choosing the loudspeaker, or any change while idle, releases it.
     */
    var isSpeakerphoneOn: Boolean
        get() = isSpeakerphone
        set(value) {
            isSpeakerphone = value
            // Routing changes immediately, even when no call is running; the proximity lock is
            // taken only during a call, since stop is what releases it (start takes it for the earpiece).
            applySpeakerphoneRouting(value)
            // Proximity lock is only useful when using the earpiece (phone held to ear).
            // With the loudspeaker ON, the phone is away from the face, so proximity sensor
            // must NOT turn the screen off — acquire only in earpiece mode.
            if (!value && isRunning.get()) acquireProximityLock() else releaseProximityLock()
        }

    // Jitter queue for each peer stream ID
    private val peerAudioQueues = ConcurrentHashMap<String, ConcurrentLinkedQueue<ByteArray>>()

    /**
     * Checked by the record thread on every frame. While it is true the microphone is still read
     * but nothing is sent, so unmuting resumes with current audio rather than a backlog.
     */
    var isMuted = false
    /**
     * Receives the connected user ids and the count from room_presence text frames; it is called
     * from the WebSocket listener's thread, not the main thread.
     */
    var onRoomPresenceListener: ((List<String>, Int) -> Unit)? = null
    
    // HTTP client used for the voice WebSocket
    private val okHttpClient = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Order matters: locks and audio mode come first, then the track and mixer, then the recorder
     * and sender, and the socket last. Until the socket exists, the sender's null check skips
     * sending. callId, userId and streamId are added to wsUrl as query parameters.
     */
    fun start(wsUrl: String, callId: String, userId: String, initialSpeakerphone: Boolean = true) {
        // Atomic check-and-set: if two threads call start together, only one proceeds.
        if (isRunning.getAndSet(true)) {
            Log.w(TAG, "Voice streamer already running")
            return
        }

        isAnyStreamerRunning = true
        activeRoomCallId = callId

        currentUserId = userId.ifEmpty { "user" }
        streamId = "${currentUserId}_${(1000..9999).random()}"
        isSpeakerphone = initialSpeakerphone
        // Queues left from a previous session are dropped so stale frames are not mixed into the
        // new call.
        peerAudioQueues.clear()

        CallAudioHelper.stop()
        
        // 1. Acquire WakeLock to keep CPU active when device is locked/sleeping
        try {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DrariTra:VoiceCallWakeLock").apply {
                // The lock is not reference counted, so the single release in stop frees it
                // however often it was acquired; the one-hour timeout releases it anyway if stop
                // never runs.
                setReferenceCounted(false)
                acquire(60 * 60 * 1000L /*1 hour max*/)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire WakeLock: ${e.message}")
        }

        // 2. Acquire high performance Wi-Fi lock so connection doesn't drop when network throttles in background
        try {
            // If the Wi-Fi service is unavailable, wm is null and no Wi-Fi lock is held for the
            // call.
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiLock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DrariTra:VoiceWifiLock")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire WifiLock: ${e.message}")
        }

        // Only acquire proximity lock for earpiece mode (phone held to ear).
        // With speaker ON, phone is away from face so screen must stay on.
        if (!initialSpeakerphone) {
            // Earpiece calls take the proximity lock here; the isSpeakerphoneOn setter adjusts it
            // later in the call.
            acquireProximityLock()
        }

        // 3. Configure Audio Manager for clear VoIP call audio!
        try {
            // The previous mode and speaker state are read before MODE_IN_COMMUNICATION is set, so
            // they reflect the state the call found.
            prevAudioMode = audioManager.mode
            prevSpeakerOn = audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            applySpeakerphoneRouting(initialSpeakerphone)
            
            // Safety check: ensure call volume is audible (prevent being muted)
            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val curVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            // Raises a quiet call volume. With maxVol 7 the threshold is (4.2).toInt() = 4, so a
            // current volume of 3 becomes (5.95).toInt() = 5, while 4 and above are left alone.
            // Flag 0 shows no volume UI.
            if (maxVol > 0 && curVol < (maxVol * 0.6).toInt()) {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    (maxVol * 0.85).toInt(),
                    0
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring audio manager: ${e.message}")
        }

        // 4. Init Player & Recorder
        initAudioTrack()
        // The mixer reads audioTrack on each pass; if initAudioTrack failed and left it null, the
        // thread exits as soon as a frame arrives.
        startAudioMixerThread()
        initAudioRecord()
        // The record loop sleeps in 20 ms steps while the recorder is not recording, and ends at
        // once if audioRecord is null.
        startRecordingLoop()

        // 5. Establish WebSocket
        val encodedCallId = try { java.net.URLEncoder.encode(callId, "UTF-8") } catch (e: Exception) { callId }
        val encodedUserId = try { java.net.URLEncoder.encode(currentUserId, "UTF-8") } catch (e: Exception) { currentUserId }
        val encodedStreamId = try { java.net.URLEncoder.encode(streamId, "UTF-8") } catch (e: Exception) { streamId }

        // Appends with & when wsUrl already has a query string, and otherwise starts one with ?.
        val finalWsUrl = if (wsUrl.contains("?")) {
            "$wsUrl&callId=$encodedCallId&userId=$encodedUserId&streamId=$encodedStreamId"
        } else {
            "$wsUrl?callId=$encodedCallId&userId=$encodedUserId&streamId=$encodedStreamId"
        }
        
        // The listener's closure keeps this request, so the reconnect thread can reopen the same
        // URL with the same query.
        val request = Request.Builder().url(finalWsUrl).build()
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i(TAG, "Voice WebSocket connected to call $callId as $currentUserId ($streamId)")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    // Only room_presence messages are acted on. Other types are ignored silently,
                    // and unparsable text only logs a warning.
                    if (json.optString("type") == "room_presence") {
                        val usersArray = json.optJSONArray("connectedUsers")
                        val usersList = mutableListOf<String>()
                        usersArray?.let {
                            for (i in 0 until it.length()) {
                                usersList.add(it.getString(i))
                            }
                        }
                        // count falls back to the list size when absent, e.g. three ids and no
                        // count field give 3.
                        val count = json.optInt("count", usersList.size)
                        onRoomPresenceListener?.invoke(usersList, count)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error parsing WS text message: ${e.message}")
                }
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                // Frames that arrive after stop, from a socket still open during shutdown, are
                // dropped here.
                if (!isRunning.get()) return
                val packet = bytes.toByteArray()
                if (packet.size < 2) return

                // Packet format: [1 byte senderIdLen] [senderIdBytes] [PCM audio data]
                val senderIdLen = packet[0].toInt() and 0xFF
                // The header is accepted only for a length of 1 to 48, matching the sender's
                // 48-byte cap, and only when at least one byte follows it; a length byte of 9
                // needs at least 11 bytes. Any other packet is played whole, first byte included,
                // under peer_legacy.
                if (senderIdLen in 1..48 && packet.size > senderIdLen + 1) {
                    val senderStreamId = String(packet, 1, senderIdLen, Charsets.UTF_8)
                    // Frames tagged with this session's streamId are dropped so the local voice is
                    // not played back.
                    if (senderStreamId == streamId) return // Skip echo of our own audio

                    // For a 650-byte packet with a 9-byte id, 650 - 1 - 9 = 640 bytes of PCM,
                    // which is one 20 ms frame.
                    val pcmDataLen = packet.size - 1 - senderIdLen
                    if (pcmDataLen > 0) {
                        val pcmData = ByteArray(pcmDataLen)
                        System.arraycopy(packet, 1 + senderIdLen, pcmData, 0, pcmDataLen)
                        
                        // Enqueue incoming frame for the sender
                        enqueuePeerAudio(senderStreamId, pcmData)
                    }
                } else {
                    // Fallback for packets without a sender id header
                    enqueuePeerAudio("peer_legacy", packet)
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Voice WebSocket error: ${t.message}")
                // Attempt reconnect after 1.2s if still running
                if (isRunning.get()) {
                    // The reconnect waits 1.2 s on a new thread so the callback thread is not
                    // blocked.
                    Thread {
                        try { Thread.sleep(1200) } catch (e: Exception) {}
                        // Only while the failed socket is still the session's, not once stop or a new start replaced it
                        if (isRunning.get() && webSocket === ws) {
                            try {
                                // Passing this same listener means the new socket's failures retry
                                // the same way, every 1.2 s for as long as the call runs.
                                webSocket = okHttpClient.newWebSocket(request, this)
                            } catch (e: Exception) {}
                        }
                    }.start()
                }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Voice WebSocket closed: $code $reason")
            }
        })
    }

    private fun enqueuePeerAudio(senderStreamId: String, pcmData: ByteArray) {
        // getOrPut on the concurrent map creates a sender's queue on its first frame. Queues are
        // never removed during a call; only start and stop clear them all.
        val queue = peerAudioQueues.getOrPut(senderStreamId) { ConcurrentLinkedQueue() }
        // Prevent playback latency accumulation by trimming the oldest frames if queue is too large
        while (queue.size > MAX_JITTER_QUEUE_FRAMES) {
            queue.poll()
        }
        queue.offer(pcmData)
    }

    private fun initAudioTrack() {
        try {
            val minBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, ENCODING)
            // At least ten 20 ms frames: with a minimum of 1280 bytes, max(2560, 6400) = 6400
            // bytes, or 200 ms of audio.
            val bufferSize = maxOf(minBufSize * 2, FRAME_SIZE_BYTES * 10)
            val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            
            val audioFormat = AudioFormat.Builder()
                .setEncoding(ENCODING)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(CHANNEL_OUT)
                .build()

            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(audioAttr)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            // Playback starts at once; in MODE_STREAM the track then plays whatever the mixer
            // thread writes.
            audioTrack?.play()
            // Router is already configured in start() via applySpeakerphoneRouting(initialSpeakerphone)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize AudioTrack: ${e.message}")
        }
    }

    private fun startAudioMixerThread() {
        Thread {
            // Urgent-audio priority lowers the chance that scheduling delays leave gaps in
            // playback.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            val mixedBuffer = ByteArray(FRAME_SIZE_BYTES)
            // Reused on every pass to avoid allocation; it holds at most one frame per sender.
            val activeFrames = ArrayList<ByteArray>(8)

            while (isRunning.get()) {
                activeFrames.clear()
                // Pull one frame from each peer's queue
                peerAudioQueues.entries.forEach { entry ->
                    val frame = entry.value.poll()
                    // Each pass takes at most one frame from every sender, so all senders advance
                    // together by one frame per write.
                    if (frame != null && frame.isNotEmpty()) {
                        activeFrames.add(frame)
                    }
                }

                // When audio flows, the blocking track writes pace the loop; with no frames, this
                // 5 ms sleep is the only thing that keeps it from spinning.
                if (activeFrames.isEmpty()) {
                    // No incoming audio; wait briefly before polling again
                    try { Thread.sleep(5) } catch (e: Exception) {}
                    continue
                }

                // Reached only when a frame is ready; a null track, as after stop, ends the
                // thread.
                val track = audioTrack ?: break

                // A lone sender's frame is written exactly as received, whatever its length, with
                // no copying or clamping.
                if (activeFrames.size == 1) {
                    // Single peer, write directly to save CPU
                    val frame = activeFrames[0]
                    try {
                        track.write(frame, 0, frame.size)
                    } catch (e: Exception) {
                        Log.e(TAG, "AudioTrack single write error: ${e.message}")
                    }
                } else {
                    // Multiple active frames, perform PCM 16-bit mixing!
                    val numSamples = FRAME_SIZE_BYTES / 2 // 16-bit PCM samples
                    // Each of the 320 samples is summed over all senders. A frame too short to
                    // reach a sample's byte offset adds nothing there, and mixedBuffer is always
                    // written as a full 640 bytes.
                    for (i in 0 until numSamples) {
                        var sum = 0
                        for (frame in activeFrames) {
                            // Little-endian 16-bit short mixing
                            val byteIdx = i * 2
                            if (byteIdx + 1 < frame.size) {
                                val lo = frame[byteIdx].toInt() and 0xFF
                                val hi = frame[byteIdx + 1].toInt() shl 8
                                // hi keeps the sign of the top byte, and toShort folds the bits
                                // into 16-bit range. Bytes 0x34, 0x12 give 0x1234 = 4660, and
                                // 0xFF, 0xFF give -1.
                                val sampleValue = (hi or lo).toShort().toInt()
                                sum += sampleValue
                            }
                        }
                        // Clamp to valid Int16 range
                        val clamped = sum.coerceIn(-32768, 32767)
                        // Convert back to little-endian bytes
                        mixedBuffer[i * 2] = (clamped and 0xFF).toByte()
                        // Sums past 16 bits are clamped first: two samples of 20000 give 40000,
                        // written as 32767, i.e. bytes 0xFF then 0x7F. shr keeps the sign, so -1
                        // writes 0xFF, 0xFF.
                        mixedBuffer[i * 2 + 1] = ((clamped shr 8) and 0xFF).toByte()
                    }

                    try {
                        // The full 640-byte buffer is written, blocking until the track accepts
                        // it.
                        track.write(mixedBuffer, 0, mixedBuffer.size)
                    } catch (e: Exception) {
                        Log.e(TAG, "AudioTrack mix write error: ${e.message}")
                    }
                }
            }
        }.apply { name = "VoiceStreamer-MixerThread" }.start()
    }

    private fun initAudioRecord() {
        try {
            val minBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING)
            // Sized like the track: at least 6400 bytes, room for ten frames.
            val bufferSize = maxOf(minBufSize * 2, FRAME_SIZE_BYTES * 10)
            
            // Try to use VOICE_COMMUNICATION source for built-in Acoustic Echo Cancellation (AEC)
            var r = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, CHANNEL_IN, ENCODING, bufferSize)
            
            if (r.state != AudioRecord.STATE_INITIALIZED) {
                try { r.release() } catch (e: Exception) {}
                // Falls back to the plain microphone source when the communication source cannot
                // initialise; the failed instance is released first.
                r = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_IN, ENCODING, bufferSize)
            }
            
            audioRecord = r
            
            // If the fallback also fails, audioRecord keeps the uninitialised instance. The record
            // loop then sleeps in 20 ms steps, because the recorder never enters the recording
            // state, and stop releases it.
            if (r.state == AudioRecord.STATE_INITIALIZED) {
                val sessionId = r.audioSessionId
                // Effects attach to a session id, so they are skipped when none is assigned. The
                // effect objects are kept for stop to release.
                if (sessionId != 0) {
                    try {
                        // Each effect is attached only if the device reports it. A create that
                        // returns null is skipped, and an exception skips the remaining effects
                        // but recording still starts. Every created effect is kept for stop.
                        if (AcousticEchoCanceler.isAvailable()) {
                            AcousticEchoCanceler.create(sessionId)?.let { it.enabled = true; audioEffects.add(it) }
                        }
                        if (NoiseSuppressor.isAvailable()) {
                            NoiseSuppressor.create(sessionId)?.let { it.enabled = true; audioEffects.add(it) }
                        }
                        if (AutomaticGainControl.isAvailable()) {
                            AutomaticGainControl.create(sessionId)?.let { it.enabled = true; audioEffects.add(it) }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Audio effect init warning: ${e.message}")
                    }
                }
                r.startRecording()
            } else {
                Log.e(TAG, "AudioRecord not initialized properly, state: ${r.state}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize AudioRecord: ${e.message}")
        }
    }

    private fun startRecordingLoop() {
        Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            val recordBuffer = ByteArray(FRAME_SIZE_BYTES)
            
            // The header is built once per thread, since streamId is fixed for the session. For
            // u7_4821, 7 id bytes give a 648-byte buffer with 7 in the first byte.
            val senderIdBytes = streamId.toByteArray(Charsets.UTF_8)
            // Capped at 48 bytes so the length stays within the range receivers accept.
            val idLen = senderIdBytes.size.coerceAtMost(48)
            // Packet: [1 byte senderIdLen] [senderIdBytes] [PCM Audio data]
            val outPacket = ByteArray(1 + idLen + FRAME_SIZE_BYTES)
            outPacket[0] = idLen.toByte()
            System.arraycopy(senderIdBytes, 0, outPacket, 1, idLen)

            while (isRunning.get()) {
                // A null recorder, as after stop, ends the thread.
                val r = audioRecord ?: break
                if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    try { Thread.sleep(20) } catch (e: Exception) {}
                    continue
                }

                // Blocking read of up to one frame; a result of zero or a negative error code
                // falls through to the 10 ms sleep below.
                val bytesRead = r.read(recordBuffer, 0, recordBuffer.size)
                if (bytesRead > 0) {
                    if (!isMuted) {
                        // Send recorded audio to WebSocket
                        try {
                            System.arraycopy(recordBuffer, 0, outPacket, 1 + idLen, bytesRead)
                            // copyOf trims the packet to the header plus the bytes actually read,
                            // e.g. 1 + 7 + 320 = 328 for a half frame. It makes a new array, so
                            // outPacket can be overwritten on the next pass.
                            val packetToSend = outPacket.copyOf(1 + idLen + bytesRead).toByteString()
                            // Sending goes to whichever socket is current; after a failure, frames
                            // go to the failed socket until the reconnect replaces it.
                            webSocket?.send(packetToSend)
                        } catch (e: Exception) {
                            Log.e(TAG, "WebSocket send audio error: ${e.message}")
                        }
                    }
                } else {
                    // Read returned no data or an error code
                    try { Thread.sleep(10) } catch (e: Exception) {}
                }
            }
        }.apply { name = "VoiceStreamer-RecordThread" }.start()
    }

    /** Proximity lock: blanks screen when phone is held to the ear (earpiece mode) */
    private fun acquireProximityLock() {
        try {
            // Returns early if the lock is already held, so repeated earpiece switches keep a
            // single lock; the one-hour timeout releases it anyway.
            if (proximityLock?.isHeld == true) return
            proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "DrariTra:ProximityWakeLock").apply {
                acquire(60 * 60 * 1000L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Proximity lock not available: ${e.message}")
        }
    }

    private fun releaseProximityLock() {
        try {
            // The field is cleared too, so the next acquire builds a new lock.
            if (proximityLock?.isHeld == true) proximityLock?.release()
            proximityLock = null
        } catch (e: Exception) {}
    }

    /**
     * Sets the older speakerphone flag on every version, and from Android 12 also chooses the
     * communication device.
     */
    private fun applySpeakerphoneRouting(speakerOn: Boolean) {
        try {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speakerOn
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                val targetType = if (speakerOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val device = devices.firstOrNull { it.type == targetType }
                // Uses the first built-in speaker or earpiece listed. If no earpiece is found, the
                // device choice is cleared so the system default applies; if no speaker is found,
                // the previous choice stays.
                if (device != null) {
                    audioManager.setCommunicationDevice(device)
                } else if (!speakerOn) {
                    audioManager.clearCommunicationDevice()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set speakerphone to $speakerOn: ${e.message}")
        }
    }

    /**
     * isRunning is cleared first so the mixer, record and reconnect threads and the binary handler
     * stop their work. Each release below is wrapped so that one failure does not leave later
     * resources held.
     */
    fun stop() {
        if (!isRunning.getAndSet(false)) return
        isAnyStreamerRunning = false
        activeRoomCallId = null
        // Queued peer frames are discarded so a later start plays none of them.
        peerAudioQueues.clear()

        // 1. Shutdown microphone capture
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {}
        audioRecord = null
        // Effects are released after the recorder they are attached to.
        audioEffects.forEach { try { it.release() } catch (e: Exception) {} }
        audioEffects.clear()

        // 2. Shutdown speaker playback
        try {
            audioTrack?.stop()
            audioTrack?.release()
        } catch (e: Exception) {}
        audioTrack = null

        // 3. Disconnect WebSocket
        try {
            // Closes with normal-closure code 1000. Clearing webSocket afterwards makes a pending
            // reconnect fail its identity check with the failed socket.
            webSocket?.close(1000, "Call ended")
        } catch (e: Exception) {}
        webSocket = null

        // 4. Release Wakelocks
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            wakeLock = null
        } catch (e: Exception) {}

        try {
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
            }
            wifiLock = null
        } catch (e: Exception) {}

        releaseProximityLock()

        // 5. Restore audio mode & routing
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Undoes the communication device chosen by applySpeakerphoneRouting on Android 12
                // and later.
                audioManager.clearCommunicationDevice()
            }
            // The mode returns to MODE_NORMAL, and the speaker flag returns to the value read in
            // start.
            audioManager.mode = AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = prevSpeakerOn
        } catch (e: Exception) {}
    }
}

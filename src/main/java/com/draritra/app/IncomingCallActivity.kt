/*
 * Shows a full-screen incoming voice call over the lock screen, then runs the answered call on the
 * same screen until either side hangs up. onCreate reads the caller details from a "session" JSON
 * extra or from plain extras, builds the views in code, and then either rings or accepts at once.
 * While ringing, a poll checks every 1.5 s whether the caller cancelled. Accepting swaps the
 * button row, starts a count-up timer, opens the voice stream once microphone permission is
 * granted, and starts a second poll for a remote hang-up. endCall, onDeclineClicked and onDestroy
 * share the isActionTaken and isCallConnected flags, so only the first way out does the teardown.
 */
package com.draritra.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.setPadding

import com.draritra.app.data.DataRepository
import com.draritra.app.models.Photographer
import com.draritra.app.services.CallBackgroundService
import com.draritra.app.utils.CallAudioHelper
import com.draritra.app.utils.ImageLoader
import com.draritra.app.utils.VoiceCallStreamer

class IncomingCallActivity : AppCompatActivity() {

    /**
     * These views are created in buildUi and rewritten later by the connect and end paths; being
     * lateinit, they must not be touched before buildUi has run.
     */
    private lateinit var tvCallStatus: TextView
    private lateinit var tvCallTimer: TextView
    private lateinit var tvEncrypted: TextView
    private lateinit var tvLiveVoiceBadge: TextView
    private lateinit var buttonBar: LinearLayout
    /**
     * Stays null until startVoiceStreaming succeeds; endCall and onDestroy stop it and clear it,
     * and the mute and speaker toggles use safe calls, so before then they only change the UI
     * state.
     */
    private var voiceStreamer: VoiceCallStreamer? = null

    // Callback guards
    private var isCallConnected = false
    /**
     * Set once by accept, decline, a remote cancel or endCall, so a double tap or a late poll
     * result cannot start a second accept or decline.
     */
    var isActionTaken = false

    /**
     * callId is the key for backend status, answer and end requests, while roomCallId names the
     * voice room and the base for group invites; the two may differ.
     */
    var callId: String = ""
    private var roomCallId: String = ""
    private var callerId: String = ""
    private var callerName: String = "DrariTra User"
    private var callerPhone: String = "+91 Verified User"
    private var callerAvatar: String = ""
    private var conversationId: String = ""
    lateinit var repository: DataRepository

    // Timers & States
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Each loop has its own Handler on the main looper and keeps its Runnable, so removeCallbacks
     * can cancel one loop without touching the others.
     */
    private var pollRunnable: Runnable? = null
    private val callTimerHandler = Handler(Looper.getMainLooper())
    private var callTimerRunnable: Runnable? = null
    private val activeCallPollHandler = Handler(Looper.getMainLooper())
    private var activeCallPollRunnable: Runnable? = null
    /**
     * Wall-clock milliseconds at connect; the timer works out elapsed time from this rather than
     * counting ticks, so late ticks do not make it drift.
     */
    private var callConnectedEpoch: Long = 0L
    private var isMuted = false
    /**
     * Starts true and is passed to the streamer's start, so audio begins on the loudspeaker until
     * the toggle is pressed.
     */
    private var isSpeaker = true

    companion object {
        @Volatile
        var isActivityActive: Boolean = false

        @Volatile
        var currentHandlingCallId: String? = null

        @Volatile
        var isInAppDialogHandlingCall: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The no-title feature must be requested before setContentView, which buildUi calls
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // From O_MR1 on, the activity methods show it over the lock screen and wake the display;
        // older releases get the same effect from window flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Added again outside the branch so the screen stays on for the whole call on newer
        // releases too.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        repository = DataRepository.getInstance(applicationContext)

        // Read session from intent
        val sessionJson = intent.getStringExtra("session") ?: ""
        // The JSON session takes priority; if parsing throws, the fields keep their defaults and
        // the plain-extra block below fills them in.
        if (sessionJson.isNotEmpty()) {
            try {
                val obj = org.json.JSONObject(sessionJson)
                callId = obj.optString("callId")
                callerId = obj.optString("callerId")
                callerName = obj.optString("callerName", "DrariTra User")
                callerPhone = obj.optString("callerPhone", "+91 Verified User")
                callerAvatar = obj.optString("callerAvatar")
                // optString falls back to callId only when the key is missing, and ifEmpty covers
                // a key that is present but empty: {"callId":"c1","roomCallId":""} gives
                // roomCallId "c1".
                roomCallId = obj.optString("roomCallId", callId).ifEmpty { callId }
                conversationId = obj.optString("conversationId")
            } catch (e: Exception) {
                // Fallback to standard intents
            }
        }

        // Also runs when the JSON parsed but had no callId, and in that case overwrites every
        // caller field from the plain extras.
        if (callId.isEmpty()) {
            callId = intent.getStringExtra("callId") ?: ""
            callerId = intent.getStringExtra("callerId") ?: ""
            callerName = intent.getStringExtra("callerName") ?: "DrariTra User"
            callerPhone = intent.getStringExtra("callerPhone") ?: "+91 Verified User"
            callerAvatar = intent.getStringExtra("callerAvatar") ?: ""
            roomCallId = intent.getStringExtra("roomCallId") ?: callId
            conversationId = intent.getStringExtra("conversationId") ?: ""
        }

        // Final guard for a roomCallId extra that was present but empty, so the voice room always
        // has a name whenever callId does.
        if (roomCallId.isEmpty()) roomCallId = callId

        isActivityActive = true
        // Claims the call for this screen; onDestroy clears the claim only if it still holds this
        // call's id.
        currentHandlingCallId = callId.ifEmpty { roomCallId }

        // Must come before the auto-accept branch, because onAcceptClicked rewrites views that
        // only exist after buildUi.
        buildUi()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Removes the ringing notification now that the full screen is showing.
        notificationManager.cancel(CallBackgroundService.INCOMING_CALL_NOTIF_ID)

        // Auto-accept skips both the ringtone and the cancellation poll and goes straight to the
        // connected state.
        if (intent.getBooleanExtra("auto_accept", false)) {
            onAcceptClicked()
        } else {
            CallAudioHelper.startIncomingRingtone(this)
            startCancellationPoll()
        }
    }

    /**
     * Handles a new intent for the instance that is already showing; only auto_accept is acted on,
     * and the caller fields and views stay as onCreate set them.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(CallBackgroundService.INCOMING_CALL_NOTIF_ID)

        if (intent.getBooleanExtra("auto_accept", false)) {
            // The isActionTaken guard in onAcceptClicked makes this a no-op if the call was
            // already answered or declined.
            onAcceptClicked()
        }
    }

    /**
     * Builds the whole layout in code: a full-screen frame holding a vertical column of status
     * text, avatar, name, phone, status, timer, badge and the button row.
     */
    private fun buildUi() {
        val parent = android.widget.FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0B132B")) // Elegant Midnight Indigo
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(32, 64, 32, 48)
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        tvEncrypted = TextView(this).apply {
            text = "🔒 Incoming End-to-End Encrypted Voice Call"
            setTextColor(Color.parseColor("#8E9AAF"))
            textSize = 12f
            gravity = Gravity.CENTER
        }
        content.addView(tvEncrypted)

        // Weight spacer
        val spaceTop = View(this)
        // The two weighted spacers (1 and 1.2) share the spare height, so the top gets 1/2.2,
        // about 45%, and the caller block sits a little above centre.
        spaceTop.layoutParams = LinearLayout.LayoutParams(1, 0, 1f)
        content.addView(spaceTop)

        // Avatar Frame
        val avatarContainer = android.widget.FrameLayout(this)
        val sizeDp = 120
        // Turns 120 dp into pixels; at a density of 2.625 this is 315 px, a square frame for the
        // round avatar.
        val sizePx = (sizeDp * avatarContainer.resources.displayMetrics.density).toInt()
        avatarContainer.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        avatarContainer.background = ContextCompat.getDrawable(this, R.drawable.bg_social_round)
        avatarContainer.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#1C2541"))
        avatarContainer.setPadding(6, 6, 6, 6)

        val ivCallAvatar = ImageView(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
            // With the round drawable as background, clipToOutline crops the picture to that
            // circle.
            clipToOutline = true
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
        }
        // A remote avatar is loaded when a URL or path was given; otherwise a bundled image is
        // used.
        if (callerAvatar.isNotEmpty()) {
            ImageLoader.loadCircular(ivCallAvatar, callerAvatar)
        } else {
            ivCallAvatar.setImageResource(R.drawable.img_rohit_studio)
        }
        avatarContainer.addView(ivCallAvatar)
        content.addView(avatarContainer)

        // Name & Phone
        val tvName = TextView(this).apply {
            text = callerName
            setTextColor(Color.WHITE)
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 6)
        }
        content.addView(tvName)

        val tvPhone = TextView(this).apply {
            // buildUi runs after the intent parsing, so this guard only matters when an extra or
            // JSON key carried an empty string.
            text = if (callerPhone.isNotEmpty()) callerPhone else "+91 Verified User"
            setTextColor(Color.parseColor("#A0AAB2"))
            textSize = 14f
            gravity = Gravity.CENTER
        }
        content.addView(tvPhone)

        tvCallStatus = TextView(this).apply {
            text = "Incoming Voice Call..."
            setTextColor(Color.parseColor("#48CAE4"))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 4)
        }
        content.addView(tvCallStatus)

        tvCallTimer = TextView(this).apply {
            text = "00:00"
            setTextColor(Color.parseColor("#25D366"))
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // The timer and the voice badge stay hidden while ringing and are shown by
            // transitionToActiveTalkingScreen.
            visibility = View.GONE
        }
        content.addView(tvCallTimer)

        tvLiveVoiceBadge = TextView(this).apply {
            text = "🔊 HD Voice Call Active"
            setTextColor(Color.parseColor("#38BDF8"))
            textSize = 12f
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(0, 8, 0, 0)
        }
        content.addView(tvLiveVoiceBadge)

        // Bottom Spacer
        val spaceBottom = View(this)
        spaceBottom.layoutParams = LinearLayout.LayoutParams(1, 0, 1.2f)
        content.addView(spaceBottom)

        // Button bar row
        buttonBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 48
            }
        }

        setupIncomingButtons()
        content.addView(buttonBar)

        parent.addView(content)
        setContentView(parent)
    }

    /**
     * Fills the bar with decline and accept; clearing it first lets the method run again without
     * stacking duplicate buttons.
     */
    private fun setupIncomingButtons() {
        buttonBar.removeAllViews()

        // Decline Button (Red)
        val btnDecline = ImageView(this).apply {
            val size = (68 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = (48 * resources.displayMetrics.density).toInt()
            }
            setImageResource(R.drawable.ic_phone)
            // A 135° turn makes the same phone icon used for accept read as hang-up; the end-call
            // button uses the same trick.
            rotation = 135f
            setColorFilter(Color.WHITE)
            background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E53935"))
            setPadding(28, 28, 28, 28)
            setOnClickListener { onDeclineClicked() }
        }
        buttonBar.addView(btnDecline)

        // Accept Button (Green)
        val btnAccept = ImageView(this).apply {
            val size = (68 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size)
            setImageResource(R.drawable.ic_phone)
            setColorFilter(Color.WHITE)
            background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#25D366"))
            setPadding(28, 28, 28, 28)
            setOnClickListener { onAcceptClicked() }
        }
        buttonBar.addView(btnAccept)
    }

    /**
     * Accepting is one-way: it stops the ring and the cancellation poll before the connected UI
     * starts, so a late poll result cannot close the screen.
     */
    private fun onAcceptClicked() {
        if (isActionTaken) return
        isActionTaken = true
        stopCancellationPoll()
        CallAudioHelper.stopIncomingRingtone()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(CallBackgroundService.INCOMING_CALL_NOTIF_ID)

        // Backend request
        if (callId.isNotEmpty()) {
            // The answer request's result is ignored; the screen switches to connected without
            // waiting for the backend.
            repository.answerCall(callId) { _ -> }
        }

        // Transition to active call
        transitionToActiveTalkingScreen()
    }

    /**
     * Moves the screen into the connected state and starts everything that runs for the rest of
     * the call: foreground notification, timer, voice stream and remote-end poll.
     */
    private fun transitionToActiveTalkingScreen() {
        isCallConnected = true
        callConnectedEpoch = System.currentTimeMillis()
        CallBackgroundService.notifyCallStarted(this, callerName.ifEmpty { "Voice Call" })

        // UI Updates
        tvEncrypted.text = "🔒 Connected • End-to-End Encrypted"
        tvCallStatus.text = "Connected"
        tvCallStatus.setTextColor(Color.parseColor("#25D366"))
        tvCallTimer.visibility = View.VISIBLE
        tvCallTimer.text = "00:00"
        tvLiveVoiceBadge.visibility = View.VISIBLE

        // Rebuild active in-call row
        setupInCallButtons()

        // Timer count-up
        callTimerRunnable?.let { callTimerHandler.removeCallbacks(it) }
        callTimerRunnable = object : Runnable {
            override fun run() {
                if (isFinishing || !isCallConnected) return
                // For example, 125,000 ms after connect gives elapsedSec 125, so m = 2 and s = 5,
                // shown as "02:05"; a clock set backwards is clamped to 00:00.
                val elapsedSec = (System.currentTimeMillis() - callConnectedEpoch) / 1000
                val safeSec = if (elapsedSec < 0) 0 else elapsedSec
                val m = safeSec / 60
                val s = safeSec % 60
                tvCallTimer.text = String.format("%02d:%02d", m, s)
                callTimerHandler.postDelayed(this, 1000)
            }
        }
        // Posted at once rather than delayed, so the first tick runs straight away and later ticks
        // follow each second.
        callTimerHandler.post(callTimerRunnable!!)

        // Start voice streaming
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startVoiceStreaming()
        } else {
            // The request code 2002 must match the check in onRequestPermissionsResult, which
            // starts streaming only when the grant comes back.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 2002)
        }

        // Poll for remote disconnection
        startActiveCallPoll()
    }

    /**
     * Swaps in the in-call row of mute, end, speaker and add-people; each toggle keeps its state
     * in an activity field and pushes it to the streamer if one exists.
     */
    private fun setupInCallButtons() {
        buttonBar.removeAllViews()

        // Mute Button toggle
        val btnMute = ImageView(this).apply {
            val size = (54 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = (28 * resources.displayMetrics.density).toInt()
            }
            setImageResource(R.drawable.ic_mic)
            setColorFilter(Color.WHITE)
            background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#3A506B"))
            setPadding(28, 28, 28, 28)
            setOnClickListener {
                // Flips the flag first and then repaints, so the icon colour, background and toast
                // all follow the new state.
                isMuted = !isMuted
                voiceStreamer?.isMuted = isMuted
                setColorFilter(if (isMuted) Color.parseColor("#FF5252") else Color.WHITE)
                backgroundTintList = android.content.res.ColorStateList.valueOf(if (isMuted) Color.WHITE else Color.parseColor("#3A506B"))
                Toast.makeText(this@IncomingCallActivity, if (isMuted) "Microphone Muted" else "Microphone Active", Toast.LENGTH_SHORT).show()
            }
        }
        buttonBar.addView(btnMute)

        // End Call Button
        val btnEndCall = ImageView(this).apply {
            val size = (68 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size)
            setImageResource(R.drawable.ic_phone)
            rotation = 135f
            setColorFilter(Color.WHITE)
            background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E53935"))
            setPadding(28, 28, 28, 28)
            setOnClickListener {
                endCall(reason = "ended")
            }
        }
        buttonBar.addView(btnEndCall)

        // Speakerphone toggle
        val btnSpeaker = ImageView(this).apply {
            val size = (54 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginStart = (28 * resources.displayMetrics.density).toInt()
            }
            setImageResource(R.drawable.ic_bell)
            setColorFilter(Color.parseColor("#48CAE4"))
            background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#1C3A5B"))
            setPadding(28, 28, 28, 28)
            setOnClickListener {
                // Same pattern as mute: a white icon on the lighter background means earpiece, and
                // the cyan icon means loudspeaker.
                isSpeaker = !isSpeaker
                voiceStreamer?.isSpeakerphoneOn = isSpeaker
                backgroundTintList = android.content.res.ColorStateList.valueOf(if (isSpeaker) Color.parseColor("#1C3A5B") else Color.parseColor("#3A506B"))
                setColorFilter(if (isSpeaker) Color.parseColor("#48CAE4") else Color.WHITE)
                Toast.makeText(this@IncomingCallActivity, if (isSpeaker) "Loudspeaker Active" else "Earpiece Audio", Toast.LENGTH_SHORT).show()
            }
        }
        buttonBar.addView(btnSpeaker)

        // Add People Button
        val btnAddPerson = ImageView(this).apply {
            val size = (54 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginStart = (20 * resources.displayMetrics.density).toInt()
            }
            setImageResource(R.drawable.ic_group_call)
            setColorFilter(Color.parseColor("#38BDF8"))
            background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#1E293B"))
            setPadding(26, 26, 26, 26)
            setOnClickListener {
                showAddParticipantsDialog()
            }
        }
        buttonBar.addView(btnAddPerson)
    }

    /**
     * Offers a picker of known contacts and sends each chosen one an invite into this call's voice
     * room.
     */
    private fun showAddParticipantsDialog() {
        // The same room-id rule as startVoiceStreaming, so invitees land in the room this device
        // has already joined.
        val targetRoomId = if (roomCallId.isEmpty()) callId else roomCallId
        val filtered = ArrayList<Photographer>()
        // Seeded with the current user and the caller so neither is offered; adding each accepted
        // id also drops repeated contacts.
        val seenContact = mutableSetOf(repository.currentUser.id, callerId)
        val allContacts = repository.getAllPhotographers()
        for (c in allContacts) {
            if (c.id.isNotEmpty() && !seenContact.contains(c.id) && c.name.isNotEmpty()) {
                filtered.add(c)
                seenContact.add(c.id)
            }
        }

        // With nobody left to offer, only a toast is shown and no dialog opens.
        if (filtered.isEmpty()) {
            Toast.makeText(this, "No other contacts available to add", Toast.LENGTH_SHORT).show()
            return
        }

        val selected = mutableSetOf<Photographer>()

        val dialog = android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding((18 * resources.displayMetrics.density).toInt())
        }

        val tvHeader = TextView(this).apply {
            text = "👥 Add People to Group Call"
            setTextColor(Color.parseColor("#0F172A"))
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 4)
        }
        root.addView(tvHeader)

        val tvSub = TextView(this).apply {
            text = "Select up to 10 participants"
            setTextColor(Color.parseColor("#64748B"))
            textSize = 12f
            setPadding(0, 0, 0, 10)
        }
        root.addView(tvSub)

        val scrollView = ScrollView(this).apply {
            val maxH = (300 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxH)
        }

        val listContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        val checkViews = mutableMapOf<String, ImageView>()

        for (contact in filtered) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding((10 * resources.displayMetrics.density).toInt())
                background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_rounded_card)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (6 * resources.displayMetrics.density).toInt()
                }
                isClickable = true
                isFocusable = true
            }

            val ivRowAvatar = ImageView(this).apply {
                val szPx = (38 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(szPx, szPx).apply {
                    setMarginEnd((12 * resources.displayMetrics.density).toInt())
                }
                clipToOutline = true
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_social_round)
                setImageResource(R.drawable.img_rohit_studio)
            }
            row.addView(ivRowAvatar)

            val infoCol = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvRowName = TextView(this).apply {
                text = contact.name
                setTextColor(Color.parseColor("#0F172A"))
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1
            }
            infoCol.addView(tvRowName)

            val tvRowSub = TextView(this).apply {
                text = contact.phone.ifEmpty { "Photographer" }
                setTextColor(Color.parseColor("#64748B"))
                textSize = 11.5f
                maxLines = 1
            }
            infoCol.addView(tvRowSub)
            row.addView(infoCol)

            val ivCheck = ImageView(this).apply {
                val checkSz = (22 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(checkSz, checkSz)
                setImageResource(R.drawable.ic_check_single)
                setColorFilter(Color.parseColor("#CBD5E1"))
            }
            checkViews[contact.id] = ivCheck
            row.addView(ivCheck)

            // Each tap toggles the contact in or out of the selection and repaints the check mark
            // and the row background to match.
            row.setOnClickListener {
                if (selected.contains(contact)) {
                    selected.remove(contact)
                    ivCheck.setImageResource(R.drawable.ic_check_single)
                    ivCheck.setColorFilter(Color.parseColor("#CBD5E1"))
                    row.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    // The cap is checked only when adding: with 10 already chosen, an 11th tap
                    // shows a toast and changes nothing, while deselecting always works.
                    if (selected.size >= 10) {
                        Toast.makeText(this, "Maximum 10 participants", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    selected.add(contact)
                    ivCheck.setImageResource(R.drawable.ic_check_double)
                    ivCheck.setColorFilter(Color.parseColor("#10B981"))
                    row.setBackgroundColor(Color.parseColor("#F0FDF4"))
                }
            }
            listContainer.addView(row)
        }
        scrollView.addView(listContainer)
        root.addView(scrollView)

        val bottomBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, (10 * resources.displayMetrics.density).toInt(), 0, 0)
        }

        val btnCancel = TextView(this).apply {
            text = "Cancel"
            setTextColor(Color.parseColor("#64748B"))
            textSize = 13.5f
            setPadding(
                (14 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt(),
                (14 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { dialog.dismiss() }
        }
        bottomBar.addView(btnCancel)

        val btnStart = TextView(this).apply {
            text = "📞 Add to Call"
            setTextColor(Color.WHITE)
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(
                (16 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt(),
                (16 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
            )
            // mutate gives this button its own drawable state, so the tint does not spread to
            // other views using the same resource.
            val bg = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_blue_pill)?.mutate()
            bg?.setTint(Color.parseColor("#10B981"))
            background = bg
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (selected.isEmpty()) {
                    Toast.makeText(this@IncomingCallActivity, "Select at least 1 person", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                Toast.makeText(this@IncomingCallActivity, "Calling ${selected.size} participant(s)...", Toast.LENGTH_SHORT).show()
                // The status changes as soon as invites go out, before any backend result; the
                // presence listener later adds the live count.
                tvCallStatus.text = "Group Call Active \uD83D\uDD0A"

                // One background thread per contact, each with its own call id built from the
                // room, e.g. room "r9" and contact "u7" give "r9_u7", while all share
                // targetRoomId; results are ignored.
                for (contact in selected) {
                    Thread {
                        val indCallId = targetRoomId + "_" + contact.id
                        repository.initiateCall(
                            contact.id, "conv_" + contact.id, indCallId, targetRoomId, true, contact.name, contact.phone
                        ) { _, _, _ -> }
                    }.start()
                }
            }
        }
        bottomBar.addView(btnStart)
        root.addView(bottomBar)

        dialog.setContentView(root)
        // The dialog is 92% of the screen width, e.g. 1080 px gives 993 px, and wraps its height.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.92).toInt(),
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    /**
     * Stops any earlier streamer first, so a second start, such as a late permission result, does
     * not leave two streams open.
     */
    private fun startVoiceStreaming() {
        try {
            voiceStreamer?.stop()
            val wsUrl = "wss://voice-relay.example/ws/call"
            // Without a signed-in user id, a time-based id is used so the room still gets a
            // distinct member id.
            val myUid = repository.currentUser.id.ifEmpty { "user_" + System.currentTimeMillis() }
            val targetRoomId = if (roomCallId.isEmpty()) callId else roomCallId
            voiceStreamer = VoiceCallStreamer(this).apply {
                // Presence updates are moved to the UI thread before views change; the label
                // switches to group mode once more than two are in the room or the room id starts
                // with "group_".
                onRoomPresenceListener = { _, count ->
                    runOnUiThread {
                        if (isCallConnected && !isFinishing) {
                            if (count > 2 || targetRoomId.startsWith("group_")) {
                                tvCallStatus.text = "Group Call Active ($count Connected) \uD83D\uDD0A"
                                tvCallStatus.setTextColor(Color.parseColor("#25D366"))
                            }
                        }
                    }
                }
                start(wsUrl, targetRoomId, myUid, isSpeaker)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only a grant for request 2002 starts streaming; a denial leaves the call connected with no
     * audio stream.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2002 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoiceStreaming()
        }
    }

    /**
     * Checks the backend every 1.5 s while connected; the next check is posted only from the
     * result callback, so at most one status request is pending at a time.
     */
    private fun startActiveCallPoll() {
        activeCallPollRunnable = object : Runnable {
            override fun run() {
                // An empty callId ends the loop at once, since there is nothing to look up.
                if (isFinishing || !isCallConnected || callId.isEmpty()) return
                repository.getCallStatus(callId) { status, _ ->
                    if (isFinishing || !isCallConnected) return@getCallStatus
                    // A status of "ended" or "declined" means the other side left; any other
                    // status, including a failed lookup, schedules the next check.
                    if (status == "ended" || status == "declined") {
                        endCall(reason = "ended")
                    } else {
                        activeCallPollHandler.postDelayed(this, 1500)
                    }
                }
            }
        }
        activeCallPollHandler.postDelayed(activeCallPollRunnable!!, 1500)
    }

    /**
     * Shared teardown for the local End button and the remote-end poll; it stops loops, audio and
     * the stream, reports the end, and finishes after the cut sound.
     */
    fun endCall(reason: String = "ended") {
        // Returns only when the call is no longer connected and an action was already taken, e.g.
        // a second End tap; ending from the ringing state, before any action, still runs.
        if (!isCallConnected && isActionTaken) return
        isCallConnected = false
        isActionTaken = true
        // Stops the ringing-phase poll as well, in case the call ends before it was ever answered.
        stopCancellationPoll()

        callTimerRunnable?.let { callTimerHandler.removeCallbacks(it) }
        activeCallPollRunnable?.let { activeCallPollHandler.removeCallbacks(it) }

        CallAudioHelper.stop()
        voiceStreamer?.stop()
        voiceStreamer = null
        CallBackgroundService.notifyCallEnded(this)

        // Only the reason "declined" shows "Call Declined"; every other reason, including the
        // poll's "ended", shows "Call Ended".
        tvCallStatus.text = if (reason == "declined") "Call Declined" else "Call Ended"
        tvCallStatus.setTextColor(Color.parseColor("#E53935"))
        tvLiveVoiceBadge.visibility = View.GONE

        // Backend state
        if (callId.isNotEmpty()) {
            // Reports the end to the backend with the given reason; the result is ignored.
            repository.endCall(callId, reason) { _ -> }
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(CallBackgroundService.INCOMING_CALL_NOTIF_ID)

        // finish waits for the cut sound's callback, so the ended status stays visible until the
        // sound is done.
        CallAudioHelper.playCutSound {
            finish()
        }
    }

    /**
     * Declines a ringing call: the ring stops, the backend is told "declined" and the screen
     * closes after the cut sound, without going through endCall or changing the status text.
     */
    private fun onDeclineClicked() {
        if (isActionTaken) return
        isActionTaken = true
        stopCancellationPoll()
        CallAudioHelper.stopIncomingRingtone()

        if (callId.isNotEmpty()) {
            repository.endCall(callId, "declined") { _ -> }
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(CallBackgroundService.INCOMING_CALL_NOTIF_ID)

        CallAudioHelper.playCutSound {
            finish()
        }
    }

    /**
     * While ringing, checks every 1.5 s whether the caller gave up; the next check is posted only
     * from the result callback, and an empty callId ends the loop after its first run.
     */
    private fun startCancellationPoll() {
        pollRunnable = object : Runnable {
            override fun run() {
                if (isFinishing || isActionTaken) return
                if (callId.isNotEmpty()) {
                    repository.getCallStatus(callId) { status, _ ->
                        if (isFinishing || isActionTaken) return@getCallStatus
                        if (status == "ended" || status == "declined") {
                            // Marks the call as handled, so accept and decline taps that arrive
                            // before finish completes are ignored.
                            isActionTaken = true
                            CallAudioHelper.stopIncomingRingtone()
                            finish()
                        } else {
                            pollHandler.postDelayed(this, 1500)
                        }
                    }
                }
            }
        }
        pollHandler.postDelayed(pollRunnable!!, 1500)
    }

    /**
     * Removes only a pending run; a status request already sent can still call back, which is why
     * the callbacks check isActionTaken and isFinishing.
     */
    private fun stopCancellationPoll() {
        pollRunnable?.let { pollHandler.removeCallbacks(it) }
    }

    /**
     * Runs however the screen closes, so it cancels every loop and releases the stream even when
     * no button was pressed.
     */
    override fun onDestroy() {
        super.onDestroy()
        isActivityActive = false
        // The claim is cleared only if it still names this call, so a claim by a newer call screen
        // survives this one closing.
        if (currentHandlingCallId == callId || currentHandlingCallId == roomCallId) {
            currentHandlingCallId = null
        }
        stopCancellationPoll()
        callTimerRunnable?.let { callTimerHandler.removeCallbacks(it) }
        activeCallPollRunnable?.let { activeCallPollHandler.removeCallbacks(it) }
        // Leaving the screen mid-call (back, or the system closing it) ends the call for the other side too
        if (isCallConnected && callId.isNotEmpty()) {
            repository.endCall(callId, "ended") { _ -> }
        }
        voiceStreamer?.stop()
        voiceStreamer = null
        // If no action was taken, the ringtone may still be playing; every action path has already
        // stopped it.
        if (!isActionTaken) {
            CallAudioHelper.stopIncomingRingtone()
        }
    }
}

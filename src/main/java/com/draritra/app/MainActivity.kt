/*
 * Runs the logged-in home screen: the bottom navigation keeps exactly one of five tab containers
 * visible, and the work of each tab runs in extension functions that read and write the public
 * state fields declared here. onCreate gets the shared DataRepository first, because every setup
 * call after it uses repository. It then shows the home tab and wires each feature. onResume,
 * onPause and onDestroy forward to the chat and call hooks, so their polling runs only while the
 * activity is in front. A notification intent can open a chat conversation, either when the
 * activity is created or while it is already running.
 */
package com.draritra.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.draritra.app.data.DataRepository
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The home screen after login: bottom navigation over the home, chat, sale, profile and AI photo
 * tabs. Each tab's work lives in the MainActivity*.kt files beside this one, as members of this
 * activity (extensions) and of its companion.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        // The FileProvider of the manifest, on xml/file_paths
        const val FILE_PROVIDER_AUTHORITY = "com.draritra.app.fileprovider"
    }

    /**
     * Set in onCreate before any setup function runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: DataRepository
    /**
     * Non-null while the in-app incoming-call dialog is open. onResumeCalls' poll checks it so
     * that a second dialog is never stacked on the first.
     */
    var activeIncomingCallDialog: Dialog? = null

    // --- home and profile state ---
    var homeCategory = "all"
    var homeSort: Comparator<com.draritra.app.models.Photographer>? = null
    lateinit var featuredAdapter: com.draritra.app.adapters.FeaturedPhotographerAdapter
    lateinit var gridAdapter: com.draritra.app.adapters.PhotographerGridAdapter
    lateinit var rowAdapter: com.draritra.app.adapters.PhotographerRowAdapter

    // --- sale state ---
    var saleShowingAgreements = false

    // --- chat state ---
    var currentConversationId = ""
    var currentChatPeerId = ""
    var currentChatPeerName = ""
    var chatConversations = listOf<com.draritra.app.models.ChatConversation>()
    var chatShownMessages = listOf<com.draritra.app.models.ChatMessage>()
    var pendingChatConversationId: String? = null
    val chatAckedIds = mutableSetOf<String>()
    val chatMediaLoading = mutableSetOf<String>()
    /**
     * Bound to the main looper, so the runnables posted to it may touch views.
     */
    val chatPollHandler = android.os.Handler(android.os.Looper.getMainLooper())
    var chatPollRunnable: Runnable? = null
    var chatPhotoPicker: androidx.activity.result.ActivityResultLauncher<String>? = null
    var chatPdfPicker: androidx.activity.result.ActivityResultLauncher<String>? = null
    /**
     * Lazy, so the ImageView is built on first use, after the activity has its context. A plain
     * initializer would run in the constructor, before that context exists.
     */
    val chatGroupCallButton by lazy { android.widget.ImageView(this).apply { setImageResource(R.drawable.ic_group_call) } }

    // --- call state ---
    val callHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * The poll currently scheduled on callHandler. Each resume replaces it and each pause clears
     * it. The runnable compares itself against this field to tell whether it is stale.
     */
    var incomingCallCheck: Runnable? = null
    // The last call shown in the in-app dialog, so a call closed there is not shown again
    var shownIncomingCallId: String? = null
    /**
     * Non-null for the whole life of a one-to-one or group call. It is both that call's hang-up
     * action and the "call in progress" flag that blocks starting or showing another call.
     */
    var endActiveCall: (() -> Unit)? = null
    var callStreamer: com.draritra.app.utils.VoiceCallStreamer? = null
    /**
     * Set when a group call starts and cleared when it ends. onFirstParticipantConnected reads it
     * to pick the voice room.
     */
    var groupCallRoomId = ""

    // --- web modal state ---
    var webModalBackCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repository = DataRepository.getInstance(this)

        // Returning true lets the bottom bar mark the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        // Makes only the home container visible before the tabs are wired.
        showTab(R.id.nav_home)
        setupHomeTab()
        setupProfileTab()
        setupSaleTab()
        setupChatTab()
        setupCalls()
        setupWebModal()
        setupCameraLiveSync()
        // Runs after all setup, so a chat opened from a notification finds the chat tab ready.
        handleNavigationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent instead of the one that launched the
        // activity.
        setIntent(intent)
        handleNavigationIntent(intent)
    }

    // --- lifecycle ---
    override fun onResume() { super.onResume(); onResumeChat(); onResumeCalls() }
    override fun onPause() { super.onPause(); onPauseChat(); onPauseCalls() }
    override fun onDestroy() { super.onDestroy(); onDestroyCalls() }

    private fun handleNavigationIntent(intent: Intent?) {
        // Only "chat" is acted on. A missing conversation id is passed on as an empty string.
        if (intent?.getStringExtra("navigate_to") == "chat") openChatFromNotification(intent.getStringExtra("open_conversation_id") ?: "")
    }

    /**
     * Hides every container except the one mapped to itemId. For example, nav_chat makes tabChat
     * VISIBLE and the other four GONE. An id that is not in the map hides all five.
     */
    fun showTab(itemId: Int) {
        val tabs = mapOf(
            R.id.nav_home to R.id.tabHome,
            R.id.nav_chat to R.id.tabChat,
            R.id.nav_sale to R.id.tabSale,
            R.id.nav_profile to R.id.tabProfile,
            R.id.nav_ai_photo to R.id.tabAiPhoto
        )
        for ((navId, tabId) in tabs) {
            findViewById<View>(tabId).visibility = if (navId == itemId) View.VISIBLE else View.GONE
        }
    }
}

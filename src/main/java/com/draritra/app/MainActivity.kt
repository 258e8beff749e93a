package com.draritra.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.draritra.app.data.DataRepository
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The home screen after login: bottom navigation over the home, chat, sale, profile and AI photo
 * tabs. Each tab's work lives in the MainActivity*.kt files beside this one, as members of this
 * activity (extensions) and of its companion.
 */
class MainActivity : AppCompatActivity() {

    companion object {}

    lateinit var repository: DataRepository
    var activeIncomingCallDialog: Dialog? = null

    // --- home and profile state ---

    // --- sale state ---

    // --- chat state ---

    // --- call state ---
    val callHandler = android.os.Handler(android.os.Looper.getMainLooper())
    var incomingCallCheck: Runnable? = null
    var endActiveCall: (() -> Unit)? = null
    var callStreamer: com.draritra.app.utils.VoiceCallStreamer? = null
    var groupCallRoomId = ""
    var currentChatPeerId = "" // (chat)
    var currentChatPeerName = "" // (chat)
    var currentConversationId = "" // (chat)

    // --- camera state ---

    // --- web modal state ---

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repository = DataRepository.getInstance(this)

        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        showTab(R.id.nav_home)
        // --- setup calls ---
        setupCalls()
        handleNavigationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNavigationIntent(intent)
    }

    // --- lifecycle ---
    override fun onResume() { super.onResume(); onResumeCalls() }
    override fun onPause() { super.onPause(); onPauseCalls() }
    override fun onDestroy() { super.onDestroy(); onDestroyCalls() }

    private fun handleNavigationIntent(intent: Intent?) {
        // --- navigation intent ---
    }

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

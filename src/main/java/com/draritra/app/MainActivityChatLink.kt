package com.draritra.app

import com.google.android.material.bottomnavigation.BottomNavigationView

// Temporary placeholder: the chat issue (J12) writes the real one, which opens the conversation.
fun MainActivity.openChatWithPeer(peerId: String, peerName: String) {
    showTab(R.id.nav_chat)
    findViewById<BottomNavigationView>(R.id.bottomNav).menu.findItem(R.id.nav_chat).isChecked = true
}

/*
 * Immutable chat-list row: the peer, a last-message preview and time, unread count, online flag
 * and phone, with empty defaults.
 */
package com.draritra.app.models

data class ChatConversation(
    val id: String,
    val peerId: String,
    val peerName: String,
    val peerSubtitle: String = "",
    val avatarUrl: String = "",
    val lastMessage: String = "",
    val lastMessageTime: String = "",
    val unreadCount: Int = 0,
    val isOnline: Boolean = false,
    val phone: String = ""
)

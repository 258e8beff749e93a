/*
 * Holds one chat message: its text, sender flag and time, optional PDF, photo, image or document
 * details, local and encrypted file paths, and delivery and read state, which starts as "sent".
 */
package com.draritra.app.models

/**
 * Equality and hashCode use every field, including the mutable ones, so changing one such as
 * status or isRead moves the message in any hash-based set or map.
 */
data class ChatMessage(
    var id: String,
    var text: String,
    val isSender: Boolean,
    var time: String,
    val hasPdfAttachment: Boolean = false,
    val pdfName: String = "",
    val pdfSize: String = "",
    val hasPhotoGrid: Boolean = false,
    var imageUrl: String = "",
    var localFilePath: String = "",
    var encryptedFilePath: String = "",
    var isDecrypted: Boolean = false,
    var hasImage: Boolean = false,
    var hasDocument: Boolean = false,
    var docName: String = "",
    var docSize: String = "",
    var sentAt: String = "",
    var status: String = "sent",
    var isRead: Boolean = false,
    var isDelivered: Boolean = false,
    var thumbnailBase64: String = ""
)

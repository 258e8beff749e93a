/*
 * Holds one quotation as read-only text; only id must be given, and every other field has a
 * default.
 */
package com.draritra.app.models

/**
 * Dates and prices stay unparsed strings, and edits go through copy().
 */
data class Quotation(
    val id: String,
    val uniqueHash: String = "",
    val quotationNo: String = "",
    val clientName: String = "",
    val photographerName: String = "DrariTra Studio",
    val eventType: String = "Photography & Cinematic",
    val eventDate: String = "",
    val location: String = "",
    val details: String = "",
    val budget: String = "",
    val status: String = "Active",
    val dateCreated: String = "",
    val clientPhone: String = "",
    val clientEmail: String = "",
    val packageName: String = "",
    val totalPrice: String = ""
)

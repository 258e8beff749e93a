/*
 * Holds one agreement's details as an immutable value: only id is required, every amount, date and
 * status is kept as a String, and defaults fill any field not given.
 */
package com.draritra.app.models

data class Agreement(
    val id: String,
    val uniqueHash: String = "",
    val clientName: String = "",
    val photographerName: String = "Example Photography House",
    val eventVenue: String = "",
    val deliverables: String = "Full Day Photography & Cinematic Film",
    val totalAmount: String = "",
    val advanceAmount: String = "",
    val dueAmount: String = "0",
    val status: String = "Active",
    val dateCreated: String = "",
    val clientMobile: String = "",
    val clientEmail: String = "",
    val billingDate: String = "",
    val isAgreed: Boolean = false
)

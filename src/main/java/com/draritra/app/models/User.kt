/*
 * Immutable user profile; every field except id, name and email has a default, with userType
 * defaulting to "Photographer".
 */
package com.draritra.app.models

data class User(
    val id: String,
    val name: String,
    val email: String,
    val phone: String = "",
    val userType: String = "Photographer",
    val isVerified: Boolean = false,
    val profilePic: String = "",
    val studioName: String = "",
    val bio: String = "",
    val city: String = "",
    val coverPhoto: String = ""
)

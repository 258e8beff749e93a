/*
 * Holds one photographer's profile; only the favourite flag can change after construction.
 */
package com.draritra.app.models

/**
 * Flipping isFavorite alters equals and hashCode, since data classes compare every constructor
 * property.
 */
data class Photographer(
    val id: String,
    val name: String,
    val studioName: String,
    val location: String,
    val rating: Double,
    val reviewCount: Int,
    val startingPrice: Long,
    val specialties: String,
    val bio: String,
    val imageRes: Int = 0,
    val isVerified: Boolean = true,
    var isFavorite: Boolean = false,
    val categorySlug: String = "wedding",
    val profilePicUrl: String = "",
    val coverPhotoUrl: String = "",
    val phone: String = ""
)

package com.draritra.app

import com.draritra.app.models.Photographer

/**
 * Passing b before a puts the most reviews first. The elements must be Photographer.
 */
class PhotographerReviewCountDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Photographer).reviewCount, (a as Photographer).reviewCount)
}

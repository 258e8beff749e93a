package com.draritra.app

import com.draritra.app.models.Photographer

/**
 * Passing b before a puts the highest rating first. The elements must be Photographer.
 */
class PhotographerRatingDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Photographer).rating, (a as Photographer).rating)
}

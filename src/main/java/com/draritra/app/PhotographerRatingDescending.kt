package com.draritra.app

import com.draritra.app.models.Photographer

/**
 * Passing b before a puts the highest rating first.
 */
class PhotographerRatingDescending : Comparator<Photographer> {
    override fun compare(a: Photographer, b: Photographer): Int = compareValues(b.rating, a.rating)
}

package com.draritra.app

import com.draritra.app.models.Photographer

/**
 * Passing b before a puts the most reviews first.
 */
class PhotographerReviewCountDescending : Comparator<Photographer> {
    override fun compare(a: Photographer, b: Photographer): Int = compareValues(b.reviewCount, a.reviewCount)
}

package com.draritra.app

import com.draritra.app.models.Photographer

/**
 * Sorts by lowest starting price first.
 */
class PhotographerStartingPriceAscending : Comparator<Photographer> {
    override fun compare(a: Photographer, b: Photographer): Int = compareValues(a.startingPrice, b.startingPrice)
}

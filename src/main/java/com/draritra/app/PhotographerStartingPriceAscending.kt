package com.draritra.app

import com.draritra.app.models.Photographer

/**
 * Sorts by lowest starting price first. Every element must be a Photographer, or the cast throws.
 */
class PhotographerStartingPriceAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Photographer).startingPrice, (b as Photographer).startingPrice)
}

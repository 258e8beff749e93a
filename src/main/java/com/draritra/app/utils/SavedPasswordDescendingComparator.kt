package com.draritra.app.utils

// Tie-breaker after the previous comparator: entries with a saved password come first
class SavedPasswordDescendingComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // The earlier comparator's order wins whenever it separates the entries.
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Swapped arguments put true first. A missing "hasSavedPassword" counts as false.
        return compareValues((b as org.json.JSONObject).optBoolean("hasSavedPassword", false), (a as org.json.JSONObject).optBoolean("hasSavedPassword", false))
    }
}

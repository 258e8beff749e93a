package com.draritra.app.utils

// Tie-breaker after the previous comparator: entries with a saved password come first
class SavedPasswordDescendingComparator(private val previous: Comparator<org.json.JSONObject>) : Comparator<org.json.JSONObject> {
    override fun compare(a: org.json.JSONObject, b: org.json.JSONObject): Int {
        // The earlier comparator's order wins whenever it separates the entries.
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Swapped arguments put true first. A missing "hasSavedPassword" counts as false.
        return compareValues(b.optBoolean("hasSavedPassword", false), a.optBoolean("hasSavedPassword", false))
    }
}

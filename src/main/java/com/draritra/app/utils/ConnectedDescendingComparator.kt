package com.draritra.app.utils

class ConnectedDescendingComparator<T>() : Comparator<T> {
    /**
     * Swapped arguments put connected (true) entries first. A missing key counts as false.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int = compareValues((b as org.json.JSONObject).optBoolean("isConnected", false), (a as org.json.JSONObject).optBoolean("isConnected", false))
}

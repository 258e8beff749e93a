/*
 * Puts JSON entries whose isConnected is true first; a missing flag counts as false.
 */
package com.draritra.app.utils

class ConnectedDescendingComparator : Comparator<org.json.JSONObject> {
    override fun compare(a: org.json.JSONObject, b: org.json.JSONObject): Int = compareValues(b.optBoolean("isConnected", false), a.optBoolean("isConnected", false))
}

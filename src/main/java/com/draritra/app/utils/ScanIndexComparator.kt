/*
 * Sorts ConnectedCameraInfo entries with the smallest indexNumber first, comparing exactly as
 * ConnectedCameraIndexComparator does.
 */
package com.draritra.app.utils

class ScanIndexComparator : Comparator<CameraLiveBridge.ConnectedCameraInfo> {
    override fun compare(a: CameraLiveBridge.ConnectedCameraInfo, b: CameraLiveBridge.ConnectedCameraInfo): Int {
        // Ascending by indexNumber.
        return compareValues(a.indexNumber, b.indexNumber)
    }
}

/*
 * Sorts CameraLiveBridge.ConnectedCameraInfo entries so smaller indexNumber values come first;
 * equal indexes compare as equal.
 */
package com.draritra.app.utils

class ConnectedCameraIndexComparator : Comparator<CameraLiveBridge.ConnectedCameraInfo> {
    /**
     * Ascending by indexNumber.
     */
    override fun compare(a: CameraLiveBridge.ConnectedCameraInfo, b: CameraLiveBridge.ConnectedCameraInfo): Int {
        return compareValues(a.indexNumber, b.indexNumber)
    }
}

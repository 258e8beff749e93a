package com.draritra.app.utils

class ScanIndexComparator<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ascending by indexNumber. Elements that are not ConnectedCameraInfo throw
        // ClassCastException.
        return compareValues((a as CameraLiveBridge.ConnectedCameraInfo).indexNumber, (b as CameraLiveBridge.ConnectedCameraInfo).indexNumber)
    }
}

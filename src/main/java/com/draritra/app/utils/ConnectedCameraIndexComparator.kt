package com.draritra.app.utils

class ConnectedCameraIndexComparator<T>() : Comparator<T> {
    /**
     * Ascending by indexNumber. Elements that are not ConnectedCameraInfo throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues((a as CameraLiveBridge.ConnectedCameraInfo).indexNumber, (b as CameraLiveBridge.ConnectedCameraInfo).indexNumber)
    }
}

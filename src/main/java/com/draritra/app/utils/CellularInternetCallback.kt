/*
 * Keeps CameraLiveBridge's cellular network current: each available network is stored and pending
 * uploads are flushed, and losing that same network clears it.
 */
package com.draritra.app.utils

import android.net.ConnectivityManager
import android.net.Network

class CellularInternetCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        CameraLiveBridge.internetCellularNetwork = network
        CameraLiveBridge.flushPendingUploadQueue()
    }
    override fun onLost(network: Network) { if (CameraLiveBridge.internetCellularNetwork == network) CameraLiveBridge.internetCellularNetwork = null }
}

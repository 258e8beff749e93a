/*
 * Reports the outcome of a Wi-Fi request for one camera SSID to CameraLiveBridge, passing the
 * shared completed flag and onStatus along. onAvailable hands the granted network to the success
 * handler. onUnavailable still counts as success if the device is already on that SSID (compared
 * case-insensitively), using the active Wi-Fi network; otherwise it reports a failure message.
 * onLost clears the stored camera network if it is the lost one. Only when the device is off the
 * SSID does it also clear the camera name, stop the poller flag, flush uploads and notify the web
 * view on the main thread.
 */
package com.draritra.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlin.jvm.internal.Ref

class WifiConnectNetworkCallback(
    private val completed: Ref.BooleanRef,
    private val context: Context,
    private val ssid: String,
    private val onStatus: (Boolean, String) -> Unit
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        CameraLiveBridge.connectToWifiCameraOnConnectedSuccess(completed, context, ssid, onStatus, network)
    }

    override fun onUnavailable() {
        super.onUnavailable()
        val current = CameraLiveBridge.getCurrentConnectedSsid(context)
        if (current != null && current.equals(ssid, ignoreCase = true)) {
            CameraLiveBridge.connectToWifiCameraOnConnectedSuccess(completed, context, ssid, onStatus, CameraLiveBridge.findActiveWifiNetwork(context))
        } else {
            CameraLiveBridge.connectToWifiCameraOnConnectFailure(completed, onStatus, "Could not connect to $ssid. Check the password on your camera screen and try again.")
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        if (CameraLiveBridge.cameraWifiNetwork == network) CameraLiveBridge.cameraWifiNetwork = null
        val current = CameraLiveBridge.getCurrentConnectedSsid(context)
        if (current == null || !current.equals(ssid, ignoreCase = true)) {
            CameraLiveBridge.setConnectedCameraName(null)
            CameraLiveBridge.isDirectPollerRunning = false
            CameraLiveBridge.flushPendingUploadQueue()
            CameraLiveBridge.mainHandler.post { CameraLiveBridge.notifyWebView("onAndroidCameraDisconnected", ssid) }
        }
    }
}

package com.draritra.app.utils

import android.content.Context
import android.net.Network
import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Ref
import org.json.JSONArray

// TODO(J18, J19): placeholder so the build compiles; the camera live sync issue writes it.
object CameraLiveBridge {
    interface SyncCallback {
        fun onServerStatusChanged(running: Boolean, hostIp: String, port: Int)
        fun onCameraConnected(name: String)
        fun onCameraListUpdated(cameras: JSONArray)
        fun onPhotoReceived(filename: String, rawSizeKb: Float)
        fun onPhotoOptimizedAndUploaded(filename: String, sizeKb: Float, url: String, success: Boolean, error: String?)
    }

    data class ConnectedCameraInfo(val indexNumber: Int)

    var activeEventId: String? = null
    var activeEventName: String? = null
    var activeEventType: String? = null
    var customUploadUrl: String? = null
    var activeFolderId: Long = 0L
    var activeFolderName: String? = null
    var isServerRunning = false
    var connectedCamerasJson = JSONArray()
    var connectedCameraName: String? = null
        private set
    var internetCellularNetwork: Network? = null
    var cameraWifiNetwork: Network? = null
    var isDirectPollerRunning = false
    val mainHandler = Handler(Looper.getMainLooper())

    fun setConnectedCameraName(name: String?) { connectedCameraName = name }
    fun flushPendingUploadQueue() {}
    fun connectToWifiCameraOnConnectedSuccess(completed: Ref.BooleanRef, context: Context, ssid: String, onStatus: (Boolean, String) -> Unit, network: Network?) {}
    fun connectToWifiCameraOnConnectFailure(completed: Ref.BooleanRef, onStatus: (Boolean, String) -> Unit, message: String) {}
    fun getCurrentConnectedSsid(context: Context): String? = null
    fun findActiveWifiNetwork(context: Context): Network? = null
    fun notifyWebView(function: String, argument: String) {}
}

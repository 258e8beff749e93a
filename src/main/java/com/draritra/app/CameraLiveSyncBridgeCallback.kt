/*
 * Receives CameraLiveBridge.SyncCallback events and reflects them in the live-sync views. Every
 * callback wraps its work in runOnUiThread, so the view updates run on the UI thread whichever
 * thread invokes the callback. Status and camera-list redraws go through the static MainActivity
 * helpers. Photo results either add a row to the synced list or show a toast. The synced photo
 * count lives in a Ref.IntRef passed to addSyncedPhotoUi, so the same counter object is shared
 * with the code that built this callback.
 */
package com.draritra.app

import android.widget.Toast
import com.draritra.app.utils.CameraLiveBridge
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class CameraLiveSyncBridgeCallback(
    private val activity: MainActivity,
    private val tvBridgeStatus: android.widget.TextView,
    private val tvBridgeSub: android.widget.TextView,
    private val btnToggleBridge: com.google.android.material.button.MaterialButton,
    private val tvFtpHostIp: android.widget.TextView,
    private val btnOpenHotspot: com.google.android.material.button.MaterialButton,
    private val layoutDiscoveredCameras: android.widget.LinearLayout,
    private val tvConnectedCamerasHeader: android.widget.TextView,
    private val layoutConnectedCameras: android.widget.LinearLayout,
    private val tvEmptyStreamPrompt: android.widget.TextView,
    private val syncedCount: Ref.IntRef,
    private val tvSyncedPhotosHeader: android.widget.TextView,
    private val layoutSyncedPhotosList: android.widget.LinearLayout
) : CameraLiveBridge.SyncCallback {
    override fun onServerStatusChanged(running: Boolean, hostIp: String, port: Int) {
        activity.runOnUiThread {
            // The status takes the camera name stored in the bridge rather than anything from the
            // callback's arguments.
            MainActivity.updateServerStatusUi(activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, running, CameraLiveBridge.connectedCameraName)
        }
    }

    override fun onCameraConnected(name: String) {
        activity.runOnUiThread {
            // The server is shown as running because a camera has just connected, and the name
            // comes from the argument rather than the bridge.
            MainActivity.updateServerStatusUi(activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, true, name)
            MainActivity.renderConnectedCamerasList(tvConnectedCamerasHeader, layoutConnectedCameras, activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.connectedCamerasJson)
            // The discovered-cameras list is hidden once a camera connects.
            layoutDiscoveredCameras.visibility = android.view.View.GONE
        }
    }

    override fun onCameraListUpdated(cameras: JSONArray) {
        activity.runOnUiThread {
            // The list is drawn from the array passed in, not from the bridge's stored JSON, and
            // the status is refreshed from the bridge afterwards.
            MainActivity.renderConnectedCamerasList(tvConnectedCamerasHeader, layoutConnectedCameras, activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, cameras)
            MainActivity.updateServerStatusUi(activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.isServerRunning, CameraLiveBridge.connectedCameraName)
        }
    }

    override fun onPhotoReceived(filename: String, rawSizeKb: Float) {
        activity.runOnUiThread {
            // toInt truncates toward zero, so 812.9 KB is shown as 812 KB.
            Toast.makeText(activity, "Received $filename (${rawSizeKb.toInt()} KB)", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPhotoOptimizedAndUploaded(filename: String, sizeKb: Float, url: String, success: Boolean, error: String?) {
        activity.runOnUiThread {
            // Only a successful upload adds a row and updates the count. A failure shows a long
            // toast, and a null error prints as "null" through the string template.
            if (success) {
                MainActivity.addSyncedPhotoUi(tvEmptyStreamPrompt, syncedCount, tvSyncedPhotosHeader, activity, layoutSyncedPhotosList, filename, sizeKb, url)
                Toast.makeText(activity, "✓ Uploaded $filename ($sizeKb KB)", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Upload failed: $error", Toast.LENGTH_LONG).show()
            }
        }
    }
}

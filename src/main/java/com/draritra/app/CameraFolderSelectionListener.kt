/*
 * Updates the active folder in CameraLiveBridge when the user picks an entry in the folder
 * spinner. After each pick it refreshes the server status, the connected-cameras list and the
 * foreground notification. The folders list must be in the same order as the spinner adapter,
 * since a position is used directly as an index; CameraEventSelectionListener builds both from one
 * list.
 */
package com.draritra.app

import com.draritra.app.utils.CameraLiveBridge

class CameraFolderSelectionListener(
    private val folders: List<Pair<Long, String>>,
    private val activity: MainActivity,
    private val tvBridgeStatus: android.widget.TextView,
    private val tvBridgeSub: android.widget.TextView,
    private val btnToggleBridge: com.google.android.material.button.MaterialButton,
    private val tvFtpHostIp: android.widget.TextView,
    private val btnOpenHotspot: com.google.android.material.button.MaterialButton,
    private val tvConnectedCamerasHeader: android.widget.TextView,
    private val layoutConnectedCameras: android.widget.LinearLayout
) : android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        // A position outside the list is ignored and leaves the bridge state unchanged.
        if (position >= 0 && position < folders.size) {
            CameraLiveBridge.activeFolderId = folders[position].first
            CameraLiveBridge.activeFolderName = folders[position].second
            MainActivity.updateServerStatusUi(activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.isServerRunning)
            MainActivity.renderConnectedCamerasList(tvConnectedCamerasHeader, layoutConnectedCameras, activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.connectedCamerasJson)
            // The event name comes from the bridge, because this listener holds only the folder
            // list.
            com.draritra.app.services.CameraSyncForegroundService.updateNotification(activity, "Target: ${CameraLiveBridge.activeEventName} ➔ ${CameraLiveBridge.activeFolderName}")
        }
    }

    /**
     * Clearing the selection keeps the last active folder.
     */
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
}

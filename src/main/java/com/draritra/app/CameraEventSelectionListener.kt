/*
 * Applies an event picked in a spinner to the shared CameraLiveBridge state and rebuilds the
 * folder spinner for that event. On each pick it copies the event's id, name, type and upload URL
 * into the bridge. It then fills spCameraFolder with the event's folders, keeping the current
 * folder where the new event has it. After refreshing the status views and the notification, it
 * installs a CameraFolderSelectionListener so later folder picks update the same bridge state.
 */
package com.draritra.app

import com.draritra.app.utils.CameraLiveBridge

class CameraEventSelectionListener(
    private val eventList: List<CameraEventOption>,
    private val activity: MainActivity,
    private val spCameraFolder: android.widget.Spinner,
    private val tvBridgeStatus: android.widget.TextView,
    private val tvBridgeSub: android.widget.TextView,
    private val btnToggleBridge: com.google.android.material.button.MaterialButton,
    private val tvFtpHostIp: android.widget.TextView,
    private val btnOpenHotspot: com.google.android.material.button.MaterialButton,
    private val tvConnectedCamerasHeader: android.widget.TextView,
    private val layoutConnectedCameras: android.widget.LinearLayout
) : android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        val selEvt = eventList[position]
        CameraLiveBridge.activeEventId = selEvt.id
        CameraLiveBridge.activeEventName = selEvt.name
        CameraLiveBridge.activeEventType = selEvt.type
        // A blank or whitespace-only upload URL is stored as null rather than as an empty string.
        CameraLiveBridge.customUploadUrl = selEvt.uploadUrl.takeIf { it.isNotBlank() }

        // An event with no folders gets one entry with id 0 and the auto-create label, so the
        // spinner is never empty and folders[initialFolderIdx] below always has an element.
        val folders = if (selEvt.folders.isEmpty()) listOf(Pair(0L, "Camera Photos (Auto-Create)")) else selEvt.folders
        val folderNames = folders.map { it.second }
        val folderAdapter = android.widget.ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, folderNames)
        spCameraFolder.adapter = folderAdapter
        
        // indexOfFirst gives -1 when the active folder id is not in this event, and
        // coerceAtLeast(0) falls back to the first folder: with active id 42 and folder ids [7,
        // 9], the index is 0 and id 7 is chosen.
        val initialFolderIdx = folders.indexOfFirst { it.first == CameraLiveBridge.activeFolderId }.coerceAtLeast(0)
        // Passing false selects without animation.
        spCameraFolder.setSelection(initialFolderIdx, false)
        // Writing back means the bridge always holds a folder from this event, even when the
        // earlier id was not found.
        CameraLiveBridge.activeFolderId = folders[initialFolderIdx].first
        CameraLiveBridge.activeFolderName = folders[initialFolderIdx].second
        MainActivity.updateServerStatusUi(activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.isServerRunning)
        MainActivity.renderConnectedCamerasList(tvConnectedCamerasHeader, layoutConnectedCameras, activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.connectedCamerasJson)
        com.draritra.app.services.CameraSyncForegroundService.updateNotification(activity, "Target: ${selEvt.name} ➔ ${CameraLiveBridge.activeFolderName}")

        // The folder listener gets the same list the adapter was built from, so its positions
        // index the same entries.
        spCameraFolder.onItemSelectedListener = CameraFolderSelectionListener(
            folders, activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, tvConnectedCamerasHeader, layoutConnectedCameras
        )
    }

    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
}

/*
 * Keeps the hotspot/IP display and the connected-cameras list current while a bottom sheet is
 * open. Each run redraws both and then reposts itself on refreshHandler. Once the sheet is no
 * longer showing, run does nothing and skips the repost, which ends the loop until the runnable is
 * posted again.
 */
package com.draritra.app

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.draritra.app.utils.CameraLiveBridge

class CameraLiveSyncRefreshRunnable(
    private val bottomSheet: BottomSheetDialog,
    private val refreshHandler: android.os.Handler,
    private val activity: MainActivity,
    private val tvFtpHostIp: android.widget.TextView,
    private val btnOpenHotspot: com.google.android.material.button.MaterialButton,
    private val tvConnectedCamerasHeader: android.widget.TextView,
    private val layoutConnectedCameras: android.widget.LinearLayout,
    private val tvBridgeStatus: android.widget.TextView,
    private val tvBridgeSub: android.widget.TextView,
    private val btnToggleBridge: com.google.android.material.button.MaterialButton
) : Runnable {
    override fun run() {
        // Checking isShowing first stops the view updates and the reposting after the sheet is
        // dismissed.
        if (bottomSheet.isShowing) {
            MainActivity.refreshHotspotAndIpUi(activity, tvFtpHostIp, btnOpenHotspot)
            MainActivity.renderConnectedCamerasList(tvConnectedCamerasHeader, layoutConnectedCameras, activity, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.connectedCamerasJson)
            // Reposting the same instance gives one refresh every 2000 ms for as long as the sheet
            // stays open.
            refreshHandler.postDelayed(this, 2000)
        }
    }
}

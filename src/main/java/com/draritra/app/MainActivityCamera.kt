package com.draritra.app

import android.widget.LinearLayout
import android.widget.TextView
import com.draritra.app.utils.CameraLiveBridge
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import org.json.JSONArray

// TODO(J18, J19): the camera live sync issue writes these.
fun MainActivity.Companion.updateServerStatusUi(activity: MainActivity, tvBridgeStatus: TextView, tvBridgeSub: TextView, btnToggleBridge: MaterialButton, tvFtpHostIp: TextView, btnOpenHotspot: MaterialButton, running: Boolean, cameraName: String? = CameraLiveBridge.connectedCameraName) {}
fun MainActivity.Companion.renderConnectedCamerasList(tvConnectedCamerasHeader: TextView, layoutConnectedCameras: LinearLayout, activity: MainActivity, tvBridgeStatus: TextView, tvBridgeSub: TextView, btnToggleBridge: MaterialButton, tvFtpHostIp: TextView, btnOpenHotspot: MaterialButton, cameras: JSONArray) {}
fun MainActivity.Companion.refreshHotspotAndIpUi(activity: MainActivity, tvFtpHostIp: TextView, btnOpenHotspot: MaterialButton) {}
fun MainActivity.Companion.addSyncedPhotoUi(tvEmptyStreamPrompt: TextView, syncedCount: Ref.IntRef, tvSyncedPhotosHeader: TextView, activity: MainActivity, layoutSyncedPhotosList: LinearLayout, filename: String, sizeKb: Float, url: String) {}

/*
 * Builds camera live sync in the AI photo tab: an entry button opens a bottom sheet where the user
 * starts or stops CameraLiveBridge's FTP server, reads the host, port and login to type into the
 * camera, joins camera Wi-Fi networks, and picks the event and folder that receive uploads. While
 * the sheet is open, CameraLiveBridge.syncCallback holds a callback built from the sheet's views,
 * and a refresh runnable repeats on a main-thread Handler. Dismissing the sheet removes both. The
 * companion helpers take every view they touch as parameters, so the callback, listener and
 * runnable classes can redraw the sheet.
 */
package com.draritra.app

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.draritra.app.utils.CameraLiveBridge
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import org.json.JSONArray

// Camera live sync: the entry in the AI photo tab and the dialog_camera_live_sync sheet.

fun MainActivity.setupCameraLiveSync() {
    // onCreate calls this once, so the tab gets a single full-width entry appended after its
    // existing children.
    val entry = MaterialButton(this).apply {
        text = "📷 Camera Live Sync"
        setOnClickListener { showCameraLiveSyncSheet() }
    }
    findViewById<LinearLayout>(R.id.tabAiPhoto).addView(entry, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
}

fun MainActivity.showCameraLiveSyncSheet() {
    val bottomSheet = BottomSheetDialog(this)
    val view = layoutInflater.inflate(R.layout.dialog_camera_live_sync, null)
    val spCameraEvent = view.findViewById<Spinner>(R.id.spCameraEvent)
    val spCameraFolder = view.findViewById<Spinner>(R.id.spCameraFolder)
    val tvBridgeStatus = view.findViewById<TextView>(R.id.tvBridgeStatus)
    val tvBridgeSub = view.findViewById<TextView>(R.id.tvBridgeSub)
    val btnToggleBridge = view.findViewById<MaterialButton>(R.id.btnToggleBridge)
    val tvFtpHostIp = view.findViewById<TextView>(R.id.tvFtpHostIp)
    val btnOpenHotspot = view.findViewById<MaterialButton>(R.id.btnOpenHotspot)
    val tvFtpUser = view.findViewById<TextView>(R.id.tvFtpUser)
    val tvFtpPass = view.findViewById<TextView>(R.id.tvFtpPass)
    val tvFtpPort = view.findViewById<TextView>(R.id.tvFtpPort)
    val btnCopyFtpCreds = view.findViewById<MaterialButton>(R.id.btnCopyFtpCreds)
    val tvConnectedCamerasHeader = view.findViewById<TextView>(R.id.tvConnectedCamerasHeader)
    val layoutConnectedCameras = view.findViewById<LinearLayout>(R.id.layoutConnectedCameras)
    val layoutDiscoveredCameras = view.findViewById<LinearLayout>(R.id.layoutDiscoveredCameras)
    val tvEmptyStreamPrompt = view.findViewById<TextView>(R.id.tvEmptyStreamPrompt)
    val tvSyncedPhotosHeader = view.findViewById<TextView>(R.id.tvSyncedPhotosHeader)
    val layoutSyncedPhotosList = view.findViewById<LinearLayout>(R.id.layoutSyncedPhotosList)
    val btnCloseCameraDialog = view.findViewById<MaterialButton>(R.id.btnCloseCameraDialog)
    // Starts at zero each time the sheet opens. addSyncedPhotoUi increments it for the header.
    val syncedCount = Ref.IntRef()

    // The camera logs in with the app user's own email and password
    val email = repository.currentUser.email
    val password = repository.getUserPassword()
    tvFtpUser.text = "User: $email"
    tvFtpPass.text = "Password: $password"
    tvFtpPort.text = "Port: ${CameraLiveBridge.ftpPort}"
    btnCopyFtpCreds.setOnClickListener {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The host is read at tap time. With no network address yet, the line reads "Host: " with
        // nothing after it.
        clipboard.setPrimaryClip(ClipData.newPlainText("FTP", "Host: ${CameraLiveBridge.getHostIp() ?: ""}\nPort: ${CameraLiveBridge.ftpPort}\nUser: $email\nPassword: $password"))
        Toast.makeText(this, "FTP details copied", Toast.LENGTH_SHORT).show()
    }
    btnOpenHotspot.setOnClickListener {
        try {
            // Opens the tethering screen by class name. If that screen does not exist, the general
            // wireless settings open instead. Only ActivityNotFoundException is caught.
            startActivity(Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings"))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }
    btnToggleBridge.setOnClickListener {
        if (CameraLiveBridge.isServerRunning) {
            CameraLiveBridge.stopServer(this)
        } else if (!CameraLiveBridge.startServer(this, email, password)) {
            Toast.makeText(this, "Could not start the bridge on port ${CameraLiveBridge.ftpPort}", Toast.LENGTH_LONG).show()
        }
    }
    btnCloseCameraDialog.setOnClickListener { bottomSheet.dismiss() }

    val callback = CameraLiveSyncBridgeCallback(this, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, layoutDiscoveredCameras, tvConnectedCamerasHeader, layoutConnectedCameras, tvEmptyStreamPrompt, syncedCount, tvSyncedPhotosHeader, layoutSyncedPhotosList)
    // Replaces the callback of any earlier sheet, so updates reach only this one.
    CameraLiveBridge.syncCallback = callback
    // Draws the current bridge state before any update arrives.
    MainActivity.updateServerStatusUi(this, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.isServerRunning)
    MainActivity.renderConnectedCamerasList(tvConnectedCamerasHeader, layoutConnectedCameras, this, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, CameraLiveBridge.connectedCamerasJson)
    renderDiscoveredCameras(layoutDiscoveredCameras)

    // Events arrive asynchronously. Spinner positions match the order of the events list, which
    // the listener indexes.
    repository.fetchCameraEvents { events ->
        spCameraEvent.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, events.map { it.name })
        // The event chosen before stays chosen when the sheet opens again; the listener applies it
        // now, as a selection made before the listener is attached reports nothing
        val initial = events.indexOfFirst { it.id == CameraLiveBridge.activeEventId }.coerceAtLeast(0)
        val eventListener = CameraEventSelectionListener(events, this, spCameraFolder, tvBridgeStatus, tvBridgeSub, btnToggleBridge, tvFtpHostIp, btnOpenHotspot, tvConnectedCamerasHeader, layoutConnectedCameras)
        spCameraEvent.setSelection(initial, false)
        spCameraEvent.onItemSelectedListener = eventListener
        // Skipped for an empty list, where position 0 does not exist.
        if (events.isNotEmpty()) eventListener.onItemSelected(spCameraEvent, null, initial, 0L)
    }

    val refreshHandler = Handler(Looper.getMainLooper())
    val refresh = CameraLiveSyncRefreshRunnable(bottomSheet, refreshHandler, this, tvFtpHostIp, btnOpenHotspot, tvConnectedCamerasHeader, layoutConnectedCameras, tvBridgeStatus, tvBridgeSub, btnToggleBridge)
    // Refreshing starts only once the sheet is visible, and the dismiss listener stops it.
    bottomSheet.setOnShowListener { refreshHandler.post(refresh) }
    bottomSheet.setOnDismissListener {
        refreshHandler.removeCallbacks(refresh)
        // The identity check keeps an older sheet, dismissed after a newer one opened, from
        // clearing the newer sheet's callback.
        if (CameraLiveBridge.syncCallback === callback) CameraLiveBridge.syncCallback = null
    }
    bottomSheet.setContentView(view)
    bottomSheet.show()
}

// Lists the camera Wi-Fi networks of a scan; a tap joins one, with its saved password or one asked for
private fun MainActivity.renderDiscoveredCameras(layoutDiscoveredCameras: LinearLayout) {
    // API 33 and later scan with NEARBY_WIFI_DEVICES, older versions with fine location. The
    // request does not wait for the user's answer, so the scan below runs at once either way.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(permission), 0)
    // Cleared first, so that re-rendering after a connect does not duplicate rows.
    layoutDiscoveredCameras.removeAllViews()
    for (camera in CameraLiveBridge.scanCameraNetworks(this)) {
        // ssid is required, and getString throws when it is missing. The state flags are optional
        // and default to false.
        val ssid = camera.getString("ssid")
        // "Connected" takes priority over a saved password, for example when both flags are true.
        val state = if (camera.optBoolean("isConnected")) "Connected" else if (camera.optBoolean("hasSavedPassword")) "Saved • tap to connect" else "Tap to connect"
        layoutDiscoveredCameras.addView(TextView(this).apply {
            text = "📶 $ssid  ($state)"
            setPadding(0, 16, 0, 16)
            setOnClickListener { connectWifiCamera(ssid, layoutDiscoveredCameras) }
        })
    }
}

private fun MainActivity.connectWifiCamera(ssid: String, layoutDiscoveredCameras: LinearLayout) {
    // Shared by the saved-password path and the typed-password path. On success the network list
    // is rescanned. On failure only the message is shown.
    val connect = { password: String ->
        CameraLiveBridge.connectToWifiCamera(this, ssid, password) { ok, message ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            if (ok) renderDiscoveredCameras(layoutDiscoveredCameras)
        }
    }
    val saved = CameraLiveBridge.getSavedWifiPassword(this, ssid)
    // A saved password connects directly without asking.
    if (saved != null) {
        connect(saved)
        return
    }
    val input = EditText(this).apply {
        hint = "Wi-Fi password shown on the camera"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    AlertDialog.Builder(this)
        .setTitle("Connect to $ssid")
        .setView(input)
        .setPositiveButton("Connect") { _, _ -> connect(input.text.toString()) }
        .setNegativeButton("Cancel", null)
        .show()
}

/**
 * cameraName defaults to the bridge's value at call time. Callers may pass another name.
 */
fun MainActivity.Companion.updateServerStatusUi(activity: MainActivity, tvBridgeStatus: TextView, tvBridgeSub: TextView, btnToggleBridge: MaterialButton, tvFtpHostIp: TextView, btnOpenHotspot: MaterialButton, running: Boolean, cameraName: String? = CameraLiveBridge.connectedCameraName) {
    // Missing names fall back separately. For example, an event "Wedding" with no folder reads
    // "Wedding ➔ No folder".
    val target = "${CameraLiveBridge.activeEventName ?: "No event"} ➔ ${CameraLiveBridge.activeFolderName ?: "No folder"}"
    if (running) {
        tvBridgeStatus.text = "● Bridge running"
        tvBridgeStatus.setTextColor(Color.parseColor("#16A34A"))
        tvBridgeSub.text = if (cameraName != null) "📷 $cameraName connected • $target" else "Waiting for a camera on port ${CameraLiveBridge.ftpPort} • $target"
        btnToggleBridge.text = "Stop Bridge"
        btnToggleBridge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#DC2626"))
    } else {
        tvBridgeStatus.text = "○ Bridge stopped"
        tvBridgeStatus.setTextColor(Color.parseColor("#475569"))
        tvBridgeSub.text = if (cameraName != null) "📷 $cameraName • start the bridge to sync to $target" else "Start the bridge, then point your camera's FTP upload at this phone • $target"
        btnToggleBridge.text = "Start Bridge"
        btnToggleBridge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1E3A8A"))
    }
    // Every status redraw also refreshes the host address and the hotspot label.
    refreshHotspotAndIpUi(activity, tvFtpHostIp, btnOpenHotspot)
}

fun MainActivity.Companion.renderConnectedCamerasList(tvConnectedCamerasHeader: TextView, layoutConnectedCameras: LinearLayout, activity: MainActivity, tvBridgeStatus: TextView, tvBridgeSub: TextView, btnToggleBridge: MaterialButton, tvFtpHostIp: TextView, btnOpenHotspot: MaterialButton, cameras: JSONArray) {
    // The header counts every entry, and the list is rebuilt from scratch. A camera missing name
    // or ip shows empty text in its place.
    tvConnectedCamerasHeader.text = "Connected Cameras (${cameras.length()})"
    layoutConnectedCameras.removeAllViews()
    for (i in 0 until cameras.length()) {
        val camera = cameras.getJSONObject(i)
        layoutConnectedCameras.addView(TextView(activity).apply {
            text = "📷 ${camera.optString("name")} • ${camera.optString("ip")}"
            setPadding(0, 8, 0, 8)
        })
    }
}

fun MainActivity.Companion.refreshHotspotAndIpUi(activity: MainActivity, tvFtpHostIp: TextView, btnOpenHotspot: MaterialButton) {
    val ip = CameraLiveBridge.getHostIp()
    // A null address means the phone has no Wi-Fi or hotspot address for the camera to reach.
    tvFtpHostIp.text = if (ip != null) "FTP Host: $ip" else "FTP Host: no Wi-Fi or hotspot yet"
    btnOpenHotspot.text = if (CameraLiveBridge.isHotspotActive()) "Hotspot ON" else "Turn on Hotspot"
}

fun MainActivity.Companion.addSyncedPhotoUi(tvEmptyStreamPrompt: TextView, syncedCount: Ref.IntRef, tvSyncedPhotosHeader: TextView, activity: MainActivity, layoutSyncedPhotosList: LinearLayout, filename: String, sizeKb: Float, url: String) {
    tvEmptyStreamPrompt.visibility = View.GONE
    syncedCount.element++
    tvSyncedPhotosHeader.text = "Synced Photos (${syncedCount.element})"
    layoutSyncedPhotosList.addView(TextView(activity).apply {
        // String.format uses the default locale, so 12.34 shows as "12.3", or "12,3" where the
        // locale uses a decimal comma.
        text = "✓ $filename • ${String.format("%.1f", sizeKb)} KB\n$url"
        setPadding(0, 8, 0, 8)
    }, 0)
}

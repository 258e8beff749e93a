/*
 * Tests the camera live-sync feature of MainActivity under Robolectric. Each test logs a user into
 * DataRepository, opens the AI photo tab and the Camera Live Sync bottom sheet, and then drives
 * CameraLiveBridge through its FTP server, its network callbacks and the Wi-Fi scan results. The
 * FTP tests connect Apache Commons FTPClient sessions to the bridge on the loopback address, using
 * the user's email and saved password. They store JPEGs, then check the sheet's camera and
 * synced-photo lists and the uploaded width fetched back over HTTP. CameraLiveBridge fields are
 * read statically, so state survives between tests unless stopBridge clears it.
 */
package com.draritra.app

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import com.draritra.app.services.CameraSyncForegroundService
import com.draritra.app.utils.CameraLiveBridge
import com.draritra.app.utils.CellularInternetCallback
import com.draritra.app.utils.WifiConnectNetworkCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.SocketFactory
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * A getter rather than a stored value, because Robolectric creates a new application for each
     * test and a cached one would go stale.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * login() saves this password and camera() uses it for the FTP login, so a camera session
     * succeeds only with the app user's own credentials.
     */
    private val password = "cam-pass-18"

    @After
    fun stopBridge() {
        // @After runs even when a test fails, so a failed test does not leave the FTP server
        // running into the next one.
        if (CameraLiveBridge.isServerRunning) CameraLiveBridge.stopServer(app)
        // Only the Wi-Fi test sets a WebView, and clearing it keeps later tests from seeing one
        // built for an earlier activity.
        CameraLiveBridge.webView = null
    }


    // Logged in as AuthActivity does, MainActivity open on the AI photo tab
    private fun login(email: String): MainActivity {
        val repo = DataRepository.getInstance(app)
        repo.saveUserPassword(password)
        // The id comes from the part of the email before "@": for example, "cam.ftp.123" gives
        // "usr_cam.ftp.123".
        repo.currentUser = User(id = "usr_${email.substringBefore("@")}", name = "Cam", email = email, userType = "Photographer")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Switching the bottom navigation to the AI photo tab makes tabAiPhoto the container whose
        // buttons openSheet searches.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_ai_photo
        return activity
    }

    private fun openSheet(activity: MainActivity): BottomSheetDialog {
        val tab = activity.findViewById<ViewGroup>(R.id.tabAiPhoto)
        (0 until tab.childCount).map { tab.getChildAt(it) }.first { it is Button && it.text.contains("Camera Live Sync") }.performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The event spinner must hold exactly two events and the folder spinner must have an
        // adapter before any test selects from them.
        waitFor { sheet.findViewById<Spinner>(R.id.spCameraEvent)!!.adapter?.count == 2 && sheet.findViewById<Spinner>(R.id.spCameraFolder)!!.adapter != null }
        return sheet
    }

    /**
     * A blank bitmap compressed at quality 90; only its width and height matter to the assertions.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /**
     * Fails the test at once if the bridge refuses the login. Binary mode keeps FTP from rewriting
     * line endings inside the JPEG bytes.
     */
    private fun camera(email: String) = FTPClient().apply {
        connect("127.0.0.1", CameraLiveBridge.ftpPort)
        assertTrue(login(email, password))
        enterLocalPassiveMode()
        setFileType(FTP.BINARY_FILE_TYPE)
    }

    /**
     * Reads the stored file back from the upload host and decodes only the header
     * (inJustDecodeBounds), so outWidth is available without decoding pixels.
     */
    private fun widthAtStandIn(path: String): Int {
        val bytes = URL("https://snapmarket.example$path").readBytes()
        return BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.outWidth
    }

    /**
     * Every child must be a TextView; any other view type makes the cast throw.
     */
    private fun texts(layout: LinearLayout) = (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }

    @Test
    fun ftpCameraPhotoWaitsOfflineThenArrivesOptimisedOverCellular() {
        // nanoTime makes each run's account distinct.
        val email = "cam.ftp.${System.nanoTime()}@mail.example"
        // Capabilities without NET_CAPABILITY_INTERNET make the active network look offline to the
        // bridge.
        val offline = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, offline)
        val sheet = openSheet(login(email))
        val folders = sheet.findViewById<Spinner>(R.id.spCameraFolder)!!
        sheet.findViewById<Spinner>(R.id.spCameraEvent)!!.setSelection(0)
        // Choosing the first event sets evt_1001 and refills the folder spinner with two entries.
        waitFor { CameraLiveBridge.activeEventId == "evt_1001" && folders.adapter.count == 2 }
        // Position 1 in the folder spinner maps to folder id 2, which later appears in the upload
        // path.
        folders.setSelection(1)
        waitFor { CameraLiveBridge.activeFolderId == 2L }
        assertEquals("User: $email", sheet.findViewById<TextView>(R.id.tvFtpUser)!!.text.toString())

        sheet.findViewById<View>(R.id.btnToggleBridge)!!.performClick()
        assertEquals("● Bridge running", sheet.findViewById<TextView>(R.id.tvBridgeStatus)!!.text.toString())
        // Drains the queue of started services until the foreground sync service is found.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == CameraSyncForegroundService::class.java.name })

        // The camera logs in with the app user's email and password and stores a 3000 px JPEG
        val ftp = camera(email)
        assertTrue(ftp.storeFile("DSC_0001.JPG", ByteArrayInputStream(jpeg(3000, 2000))))
        val connected = sheet.findViewById<LinearLayout>(R.id.layoutConnectedCameras)!!
        // Each connected camera row reads "📷 Camera #<index> • <address>".
        waitFor { texts(connected) == listOf("📷 Camera #1 • 127.0.0.1") }

        // No internet: the photo waits and cellular is asked for
        waitFor { shadowOf(cm).networkCallbacks.any { it is CellularInternetCallback } }
        val synced = sheet.findViewById<LinearLayout>(R.id.layoutSyncedPhotosList)!!
        assertEquals(0, synced.childCount)

        // Cellular comes, and a second flush right after it sends nothing twice
        val cellular = ShadowNetwork.newInstance(42).also { shadowOf(it).setSocketFactory(SocketFactory.getDefault()) }
        shadowOf(cm).networkCallbacks.first { it is CellularInternetCallback }.onAvailable(cellular)
        // An extra flush right after onAvailable; the sleep and looper idle then give any
        // duplicate upload time to show, and the count must still be 1.
        CameraLiveBridge.flushPendingUploadQueue()
        waitFor { synced.childCount == 1 }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, synced.childCount)
        // The path is event/folder/name, and the extension is lower-cased: DSC_0001.JPG becomes
        // DSC_0001.jpg.
        assertTrue(texts(synced)[0].contains("/uploads/camera/evt_1001/2/DSC_0001.jpg"))
        assertEquals("Synced Photos (1)", sheet.findViewById<TextView>(R.id.tvSyncedPhotosHeader)!!.text.toString())
        // The 3000 px-wide photo is stored 2048 px wide.
        assertEquals(2048, widthAtStandIn("/uploads/camera/evt_1001/2/DSC_0001.jpg"))

        ftp.logout()
        ftp.disconnect()
        // Logging out and disconnecting the FTP session removes its row from the connected list.
        waitFor { connected.childCount == 0 }
        sheet.findViewById<View>(R.id.btnToggleBridge)!!.performClick()
        assertFalse(CameraLiveBridge.isServerRunning)
    }

    @Test
    fun eventWithoutFoldersFallsBackAndCamerasKeepLoginOrder() {
        val email = "cam.rules.${System.nanoTime()}@mail.example"
        // This time the network has internet, so uploads are not queued.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        val sheet = openSheet(login(email))
        // evt_1002 has no folders, so the spinner falls back to a single auto-create entry with
        // folder id 0 and no custom upload URL.
        sheet.findViewById<Spinner>(R.id.spCameraEvent)!!.setSelection(1)
        waitFor { CameraLiveBridge.activeEventId == "evt_1002" }
        val folders = sheet.findViewById<Spinner>(R.id.spCameraFolder)!!
        assertEquals(listOf("Camera Photos (Auto-Create)"), (0 until folders.adapter.count).map { folders.adapter.getItem(it) })
        assertEquals(0L, CameraLiveBridge.activeFolderId)
        assertNull(CameraLiveBridge.customUploadUrl)

        sheet.findViewById<View>(R.id.btnToggleBridge)!!.performClick()
        // A refused login (wrong password) is no camera and takes no index
        val refused = FTPClient().apply { connect("127.0.0.1", CameraLiveBridge.ftpPort) }
        assertFalse(refused.login(email, "wrong-pass"))
        val a = camera(email)
        val b = camera(email)
        val c = camera(email)
        // Cameras a, b and c get indexes 1, 2 and 3 in login order.
        waitFor { CameraLiveBridge.connectedCamerasJson.length() == 3 }
        b.logout(); b.disconnect()
        // After b leaves, d gets 4; index 2 is not reused, so the list reads 1, 3, 4.
        val d = camera(email)
        val connected = sheet.findViewById<LinearLayout>(R.id.layoutConnectedCameras)!!
        waitFor { texts(connected).size == 3 }
        assertEquals(listOf(1, 3, 4), (0 until 3).map { CameraLiveBridge.connectedCamerasJson.getJSONObject(it).getInt("indexNumber") })
        assertTrue(texts(connected)[0].startsWith("📷 Camera #1"))

        // Without an upload URL or folders, the photo goes to the API's own upload into folder 0, unscaled when small
        assertTrue(a.storeFile("IMG_7.jpg", ByteArrayInputStream(jpeg(640, 480))))
        val synced = sheet.findViewById<LinearLayout>(R.id.layoutSyncedPhotosList)!!
        waitFor { synced.childCount == 1 }
        assertEquals(640, widthAtStandIn("/uploads/camera/evt_1002/0/IMG_7.jpg"))
        // b was already disconnected earlier in the test.
        listOf(refused, a, c, d).forEach { it.disconnect() }
    }

    @Test
    fun wifiCamerasSortedAndJoinSucceedsFailsAndIsLost() {
        val wm = app.getSystemService(WifiManager::class.java)
        // Of the four scan results, the list shows three camera SSIDs and omits "Home-Net". The
        // SSID already connected comes first, and the rest keep their scan order.
        shadowOf(wm).setScanResults(listOf("Home-Net", "DIRECT-ab:ILCE-7M3", "Nikon_Z6_1234", "EOS-R6_5678").map { ssid -> ScanResult().apply { SSID = ssid } })
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("EOS-R6_5678") })
        val activity = login("cam.wifi.${System.nanoTime()}@mail.example")
        val web = WebView(activity)
        // The bridge reports connect and disconnect events by evaluating JavaScript in this
        // WebView.
        CameraLiveBridge.webView = web
        var sheet = openSheet(activity)
        var found = sheet.findViewById<LinearLayout>(R.id.layoutDiscoveredCameras)!!
        assertEquals(listOf("EOS-R6_5678", "DIRECT-ab:ILCE-7M3", "Nikon_Z6_1234"), texts(found).map { it.substringAfter("📶 ").substringBefore("  (") })

        // Joining Nikon: the password is asked for, the network is requested, Android grants it
        found.getChildAt(2).performClick()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(prompt).view as EditText).setText("nikon-secret")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one WifiConnectNetworkCallback must be registered after the request.
        val nikon = shadowOf(cm).networkCallbacks.filterIsInstance<WifiConnectNetworkCallback>().single()
        val net = ShadowNetwork.newInstance(77)
        // Delivering network 77 stands for Android granting the request. The bridge then stores
        // the network and name, shows a toast, updates the subtitle and calls the page.
        nikon.onAvailable(net)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(net, CameraLiveBridge.cameraWifiNetwork)
        assertEquals("Nikon_Z6_1234", CameraLiveBridge.connectedCameraName)
        assertEquals("Connected to Nikon_Z6_1234", ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.findViewById<TextView>(R.id.tvBridgeSub)!!.text.contains("Nikon_Z6_1234"))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onAndroidCameraConnected(\"Nikon_Z6_1234\")"))
        sheet.dismiss()

        // Again: connected first, then the saved password, then the rest; the saved one joins without asking
        sheet = openSheet(activity)
        found = sheet.findViewById<LinearLayout>(R.id.layoutDiscoveredCameras)!!
        // The joined Nikon now has a saved password, so it ranks before the remaining SSID.
        assertEquals(listOf("EOS-R6_5678", "Nikon_Z6_1234", "DIRECT-ab:ILCE-7M3"), texts(found).map { it.substringAfter("📶 ").substringBefore("  (") })
        found.getChildAt(2).performClick()
        val sony = ShadowAlertDialog.getLatestAlertDialog()
        // A different dialog proves that the Sony entry, having no saved password, asks again.
        assertTrue(sony !== prompt)
        (shadowOf(sony).view as EditText).setText("wrong-pass")
        sony.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // onUnavailable means Android refused the connection, which produces the password hint
        // toast.
        shadowOf(cm).networkCallbacks.filterIsInstance<WifiConnectNetworkCallback>().single().onUnavailable()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Could not connect to DIRECT-ab:ILCE-7M3. Check the password on your camera screen and try again.", ShadowToast.getTextOfLatestToast())

        // Losing the camera network clears it and tells the page
        nikon.onLost(net)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(CameraLiveBridge.cameraWifiNetwork)
        assertNull(CameraLiveBridge.connectedCameraName)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onAndroidCameraDisconnected(\"Nikon_Z6_1234\")"))
    }
}

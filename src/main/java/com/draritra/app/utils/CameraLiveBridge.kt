package com.draritra.app.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.draritra.app.services.CameraSyncForegroundService
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera live sync: an FTP server inside the app that the camera uploads to; every stored
 * photo is scaled down, re-encoded as JPEG and uploaded to the active event and folder, and waits in
 * a queue while there is no internet; and joining the camera's own Wi-Fi network.
 * State is read by the sheet (MainActivityCamera.kt); events go to syncCallback while it is open.
 */
object CameraLiveBridge {
    interface SyncCallback {
        fun onServerStatusChanged(running: Boolean, hostIp: String, port: Int)
        fun onCameraConnected(name: String)
        fun onCameraListUpdated(cameras: JSONArray)
        fun onPhotoReceived(filename: String, rawSizeKb: Float)
        fun onPhotoOptimizedAndUploaded(filename: String, sizeKb: Float, url: String, success: Boolean, error: String?)
    }

    /** One camera logged in to the FTP server; indexNumber counts the logins since the bridge started. */
    data class ConnectedCameraInfo(val indexNumber: Int, val name: String, val ip: String)

    // A photo to upload, with the event and folder that were active when it arrived
    private class PendingUpload(val file: File, val eventId: String, val eventName: String, val eventType: String, val folderId: Long, val folderName: String, val uploadUrl: String, val email: String)

    // The API's own camera upload, used when the event gives no upload URL of its own
    const val DEFAULT_UPLOAD_URL = "https://snapmarket.example/profiles/api/app/camera/upload"
    // The port the camera's FTP setting points at; above 1024 so the app may listen on it, on every interface
    var ftpPort = 2121
    // Photos are scaled so their longer side is at most this many pixels, then saved as JPEG at this quality
    private const val MAX_PHOTO_SIDE = 2048
    private const val JPEG_QUALITY = 85
    private const val WIFI_CONNECT_TIMEOUT_MS = 30000
    // Saved camera Wi-Fi passwords, keyed by SSID
    private const val WIFI_PREFS = "camera_wifi_passwords"
    // SSID beginnings of the cameras' own Wi-Fi networks
    private val CAMERA_SSID = Regex("^(DIRECT-|EOS|Canon|Nikon|ILCE|Sony|FUJIFILM|LUMIX|OLYMPUS|E-M|OM-|GoPro|PENTAX|RICOH|Leica)", RegexOption.IGNORE_CASE)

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
    // The open sheet's CameraLiveSyncBridgeCallback, null while it is closed
    var syncCallback: SyncCallback? = null
    // The open web modal's WebView, set by the modal while it shows
    var webView: WebView? = null

    private var appContext: Context? = null
    private var ftpServer: FtpServer? = null
    private var ftpUserEmail = ""
    private val cameras = ConcurrentHashMap<String, ConnectedCameraInfo>()
    private val lastCameraIndex = AtomicInteger(0)
    private val pendingUploads = ConcurrentLinkedQueue<PendingUpload>()
    private var cellularCallback: CellularInternetCallback? = null
    private var wifiCallback: WifiConnectNetworkCallback? = null
    private val pendingWifiPasswords = ConcurrentHashMap<String, String>()
    // One thread optimises and uploads, so each photo (and each queued one) is sent once, in order
    private val worker = Executors.newSingleThreadExecutor()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun setConnectedCameraName(name: String?) { connectedCameraName = name }

    /**
     * Starts the FTP server on ftpPort with one user, the app user's email and password, and the
     * foreground service. Returns false when the server could not start (e.g. the port is taken).
     */
    fun startServer(context: Context, email: String, password: String): Boolean {
        if (isServerRunning) return true
        appContext = context.applicationContext
        return try {
            val home = File(context.filesDir, "camera_ftp").apply { mkdirs() }
            val user = BaseUser().apply {
                name = email
                this.password = password
                homeDirectory = home.absolutePath
                authorities = listOf(WritePermission(), ConcurrentLoginPermission(0, 0))
            }
            val userManager = PropertiesUserManagerFactory().apply { passwordEncryptor = ClearTextPasswordEncryptor() }.createUserManager()
            userManager.save(user)
            val factory = FtpServerFactory()
            factory.userManager = userManager
            factory.addListener("default", ListenerFactory().apply { port = ftpPort }.createListener())
            factory.ftplets = hashMapOf("cameraLiveSync" to CameraFtplet)  // stop() clears it, so not a read-only map
            val server = factory.createServer()
            server.start()
            ftpServer = server
            ftpUserEmail = email
            cameras.clear()
            lastCameraIndex.set(0)
            connectedCamerasJson = JSONArray()
            isServerRunning = true
            ContextCompat.startForegroundService(context, Intent(context, CameraSyncForegroundService::class.java))
            syncCallback?.onServerStatusChanged(true, getHostIp() ?: "", ftpPort)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun stopServer(context: Context) {
        ftpServer?.stop()
        ftpServer = null
        isServerRunning = false
        if (cameras.values.any { it.name == connectedCameraName }) setConnectedCameraName(null)
        cameras.clear()
        connectedCamerasJson = JSONArray()
        // The cellular request is kept while photos still wait for it
        if (pendingUploads.isEmpty()) {
            cellularCallback?.let { try { connectivity(context).unregisterNetworkCallback(it) } catch (_: Exception) {} }
            cellularCallback = null
            internetCellularNetwork = null
        }
        context.stopService(Intent(context, CameraSyncForegroundService::class.java))
        syncCallback?.onServerStatusChanged(false, getHostIp() ?: "", ftpPort)
    }

    private object CameraFtplet : DefaultFtplet() {
        override fun onLogin(session: FtpSession, request: FtpRequest): FtpletResult? {
            if (!session.isLoggedIn) return super.onLogin(session, request)  // a refused login is no camera
            val index = lastCameraIndex.incrementAndGet()
            val info = ConnectedCameraInfo(index, "Camera #$index", session.clientAddress?.address?.hostAddress ?: "")
            cameras[session.sessionId.toString()] = info
            setConnectedCameraName(info.name)
            publishCameraList()
            syncCallback?.onCameraConnected(info.name)
            appContext?.let { CameraSyncForegroundService.updateNotification(it, "${info.name} connected • Target: $activeEventName ➔ $activeFolderName") }
            return super.onLogin(session, request)
        }

        override fun onDisconnect(session: FtpSession): FtpletResult? {
            val gone = cameras.remove(session.sessionId.toString())
            if (gone != null) {
                if (gone.name == connectedCameraName) setConnectedCameraName(cameras.values.maxByOrNull { it.indexNumber }?.name)
                publishCameraList()
            }
            return super.onDisconnect(session)
        }

        override fun onUploadEnd(session: FtpSession, request: FtpRequest): FtpletResult? {
            val file = session.fileSystemView.getFile(request.argument).physicalFile as? File
            if (file != null && file.isFile) handleReceivedPhoto(file)
            return super.onUploadEnd(session, request)
        }
    }

    private fun publishCameraList() {
        val list = JSONArray()
        for (c in cameras.values.sortedWith(ConnectedCameraIndexComparator())) {
            list.put(JSONObject().put("indexNumber", c.indexNumber).put("name", c.name).put("ip", c.ip))
        }
        connectedCamerasJson = list
        syncCallback?.onCameraListUpdated(list)
    }

    /** A photo the camera stored: reported, optimised and uploaded (or queued) for the active target. */
    fun handleReceivedPhoto(file: File) {
        syncCallback?.onPhotoReceived(file.name, file.length() / 1024f)
        val eventId = activeEventId ?: ""
        val eventName = activeEventName ?: ""
        val eventType = activeEventType ?: ""
        val folderId = activeFolderId
        val folderName = activeFolderName ?: ""
        val uploadUrl = customUploadUrl ?: DEFAULT_UPLOAD_URL
        worker.execute {
            val context = appContext ?: return@execute
            val optimized = try { optimizePhoto(file, File(context.cacheDir, "camera_optimized").apply { mkdirs() }) } catch (e: Exception) { null }
            if (optimized == null) {
                syncCallback?.onPhotoOptimizedAndUploaded(file.name, file.length() / 1024f, "", false, "${file.name} is not a photo the app can read")
            } else {
                sendOrQueue(PendingUpload(optimized, eventId, eventName, eventType, folderId, folderName, uploadUrl, ftpUserEmail))
            }
        }
    }

    // Scales the photo so its longer side is at most MAX_PHOTO_SIDE and writes it as JPEG; null when it is no image
    private fun optimizePhoto(src: File, dir: File): File? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        src.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PHOTO_SIDE) sample *= 2
        val decoded = src.inputStream().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) } ?: return null
        val scale = MAX_PHOTO_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true) else decoded
        val out = File(dir, src.nameWithoutExtension + ".jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return out
    }

    // Runs on the worker: uploads now, or queues and asks for cellular internet when there is none
    private fun sendOrQueue(upload: PendingUpload) {
        val context = appContext ?: return
        if (!hasInternet(context)) {
            pendingUploads.add(upload)
            requestCellularInternet(context)
            CameraSyncForegroundService.updateNotification(context, "No internet • ${pendingUploads.size} photo(s) waiting to upload")
            return
        }
        val sizeKb = upload.file.length() / 1024f
        var url = ""
        var error: String? = null
        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("eventId", upload.eventId)
                .addFormDataPart("eventType", upload.eventType)
                .addFormDataPart("folderId", upload.folderId.toString())
                .addFormDataPart("folderName", upload.folderName)
                .addFormDataPart("email", upload.email)
                .addFormDataPart("filename", upload.file.name)
                .addFormDataPart("file", upload.file.name, upload.file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
                .build()
            // The cellular network, once granted, carries the upload even while Wi-Fi (e.g. the camera's) has no internet
            val net = internetCellularNetwork
            val client = if (net != null) httpClient.newBuilder().socketFactory(net.socketFactory).build() else httpClient
            client.newCall(Request.Builder().url(upload.uploadUrl).post(body).build()).execute().use { response ->
                val res = JSONObject(response.body?.string().orEmpty().ifEmpty { "{}" })
                if (response.isSuccessful && res.optBoolean("success", false)) url = res.optString("url", "")
                else error = res.optString("message", "").ifEmpty { "HTTP ${response.code}" }
            }
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
        syncCallback?.onPhotoOptimizedAndUploaded(upload.file.name, sizeKb, url, error == null, error)
        if (error == null) CameraSyncForegroundService.updateNotification(context, "✓ ${upload.file.name} synced to ${upload.eventName} ➔ ${upload.folderName}")
    }

    /** Sends the queued photos; each is taken off the queue once, and queued again only while there is still no internet. */
    fun flushPendingUploadQueue() {
        worker.execute {
            repeat(pendingUploads.size) { pendingUploads.poll()?.let { sendOrQueue(it) } }
        }
    }

    private fun connectivity(context: Context) = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun hasInternet(context: Context): Boolean {
        if (internetCellularNetwork != null) return true
        val cm = connectivity(context)
        val active = cm.activeNetwork ?: return false
        if (active == cameraWifiNetwork) return false
        return cm.getNetworkCapabilities(active)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun requestCellularInternet(context: Context) {
        if (cellularCallback != null) return
        val callback = CellularInternetCallback()
        cellularCallback = callback
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivity(context).requestNetwork(request, callback)
        } catch (e: Exception) {
            cellularCallback = null
        }
    }

    /** The phone's address the camera reaches: the hotspot's first, else any other non-loopback IPv4 address. */
    fun getHostIp(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .sortedByDescending { isHotspotInterface(it.name) }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    } catch (e: Exception) {
        null
    }

    fun isHotspotActive(): Boolean = try {
        NetworkInterface.getNetworkInterfaces().toList().any { nif -> nif.isUp && isHotspotInterface(nif.name) && nif.inetAddresses.toList().any { it is Inet4Address } }
    } catch (e: Exception) {
        false
    }

    private fun isHotspotInterface(name: String) = name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap")

    /**
     * Camera networks of the last Wi-Fi scan (a new scan is asked for), as JSONObjects with ssid,
     * isConnected and hasSavedPassword: connected first, then those with a saved password.
     */
    fun scanCameraNetworks(context: Context): List<JSONObject> = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.startScan()
        val current = getCurrentConnectedSsid(context)
        val prefs = context.getSharedPreferences(WIFI_PREFS, Context.MODE_PRIVATE)
        (wm.scanResults ?: emptyList()).mapNotNull { it.SSID?.trim() }
            .filter { it.isNotEmpty() && CAMERA_SSID.containsMatchIn(it) }
            .distinct()
            .map { JSONObject().put("ssid", it).put("isConnected", it.equals(current, ignoreCase = true)).put("hasSavedPassword", prefs.contains(it)) }
            .sortedWith(SavedPasswordDescendingComparator(ConnectedDescendingComparator()))
    } catch (e: SecurityException) {
        emptyList()
    }

    fun getSavedWifiPassword(context: Context, ssid: String): String? =
        context.getSharedPreferences(WIFI_PREFS, Context.MODE_PRIVATE).getString(ssid, null)

    /** Asks Android for the camera's Wi-Fi network; onStatus hears of success or failure on the main thread. */
    fun connectToWifiCamera(context: Context, ssid: String, password: String, onStatus: (Boolean, String) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onStatus(false, "Joining a camera's Wi-Fi from the app needs Android 10 or newer")
            return
        }
        // The builder rejects an SSID that is not valid Unicode and a passphrase that is not ASCII
        val specifier = try {
            WifiNetworkSpecifier.Builder().setSsid(ssid).apply { if (password.isNotEmpty()) setWpa2Passphrase(password) }.build()
        } catch (e: IllegalArgumentException) {
            onStatus(false, "The Wi-Fi name or password has characters Android does not accept")
            return
        }
        val cm = connectivity(context)
        wifiCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        pendingWifiPasswords[ssid] = password
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val callback = WifiConnectNetworkCallback(Ref.BooleanRef(), context.applicationContext, ssid, onStatus)
        wifiCallback = callback
        cm.requestNetwork(request, callback, WIFI_CONNECT_TIMEOUT_MS)
    }

    fun connectToWifiCameraOnConnectedSuccess(completed: Ref.BooleanRef, context: Context, ssid: String, onStatus: (Boolean, String) -> Unit, network: Network?) {
        if (completed.element) return
        completed.element = true
        cameraWifiNetwork = network
        pendingWifiPasswords.remove(ssid)?.let { context.getSharedPreferences(WIFI_PREFS, Context.MODE_PRIVATE).edit().putString(ssid, it).apply() }
        setConnectedCameraName(ssid)
        mainHandler.post {
            syncCallback?.onCameraConnected(ssid)
            onStatus(true, "Connected to $ssid")
            notifyWebView("onAndroidCameraConnected", ssid)
        }
    }

    fun connectToWifiCameraOnConnectFailure(completed: Ref.BooleanRef, onStatus: (Boolean, String) -> Unit, message: String) {
        if (completed.element) return
        completed.element = true
        mainHandler.post { onStatus(false, message) }
    }

    fun getCurrentConnectedSsid(context: Context): String? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ssid = wm.connectionInfo?.ssid?.trim('"')
        return ssid?.takeIf { it.isNotEmpty() && it != WifiManager.UNKNOWN_SSID }
    }

    fun findActiveWifiNetwork(context: Context): Network? {
        val cm = connectivity(context)
        return cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
    }

    /** Calls the page's JavaScript function with the argument, when the web modal is open. */
    fun notifyWebView(function: String, argument: String) {
        webView?.evaluateJavascript("if (typeof window.$function === 'function') window.$function(${JSONObject.quote(argument)});", null)
    }
}

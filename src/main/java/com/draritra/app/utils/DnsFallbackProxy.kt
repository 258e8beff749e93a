package com.draritra.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.net.InetAddress
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Loads the web modal's pages when the system resolver can't resolve their host: the host is
 * resolved over DNS-over-HTTPS and the GET request fetched here with OkHttp. The DoH address is the
 * manifest's meta-data com.draritra.app.DOH_URL.
 */
object DnsFallbackProxy {

    @Volatile
    private var client: OkHttpClient? = null
    private var installing = false
    private val pending = mutableListOf<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Prepares the DoH client once, off the main thread. */
    fun install(context: Context) {
        synchronized(this) {
            if (client != null || installing) return
            installing = true
        }
        val appContext = context.applicationContext
        Thread {
            val dohUrl = appContext.packageManager
                .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("com.draritra.app.DOH_URL") ?: ""
            val bootstrap = OkHttpClient()
            val ready = bootstrap.newBuilder()
                .dns(DnsOverHttps.Builder().client(bootstrap).url(dohUrl.toHttpUrl()).build())
                .build()
            val blocks = synchronized(this) {
                client = ready
                installing = false
                pending.toList().also { pending.clear() }
            }
            blocks.forEach { mainHandler.post(it) }
        }.start()
    }

    /** Runs block on the main thread once install has finished. */
    fun runWhenReady(block: () -> Unit) {
        synchronized(this) {
            if (client == null) {
                pending.add(block)
                return
            }
        }
        mainHandler.post(block)
    }

    /**
     * A response for a GET request whose host the system can't resolve; null leaves the request to
     * the WebView.
     */
    fun interceptRequest(context: Context, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url ?: return null
        val host = url.host ?: return null
        if (request.method != "GET" || (url.scheme != "http" && url.scheme != "https")) return null
        try {
            InetAddress.getAllByName(host)
            return null
        } catch (e: Exception) {
        }
        val proxyClient = client ?: return null
        return try {
            val builder = Request.Builder().url(url.toString())
            request.requestHeaders?.forEach { (name, value) -> builder.header(name, value) }
            val response = proxyClient.newCall(builder.build()).execute()
            val contentType = response.body?.contentType()
            val headers = response.headers.toMultimap().mapValues { it.value.joinToString(", ") }
            WebResourceResponse(
                contentType?.let { "${it.type}/${it.subtype}" } ?: "text/html",
                contentType?.charset()?.name() ?: "utf-8",
                response.code,
                response.message.ifEmpty { "OK" },
                headers,
                response.body?.byteStream()
            )
        } catch (e: Exception) {
            null
        }
    }
}

package com.draritra.app.utils

import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

// TODO(J20): placeholder so the build compiles; the web modal issue writes it.
object DnsFallbackProxy {
    fun install(activity: Activity) {}
    fun runWhenReady(block: () -> Unit) { block() }
    fun interceptRequest(activity: Activity, request: WebResourceRequest?): WebResourceResponse? = null
}

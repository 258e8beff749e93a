/*
 * Extension functions on MainActivity that show and hide a WebView modal over the activity's
 * layout. setupWebModal binds three buttons to openWebModal with SSO URLs from JwtHelper and
 * registers a back callback that starts disabled. openWebModal configures the WebView and the
 * retry and open-in-browser buttons, shows the container, enables the back callback and hands the
 * WebView to CameraLiveBridge, then loads the URL once DnsFallbackProxy says it is ready.
 * closeWebModal undoes the visibility, callback and bridge steps, so the two must stay paired.
 */
package com.draritra.app

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import com.draritra.app.utils.CameraLiveBridge
import com.draritra.app.utils.DnsFallbackProxy
import com.draritra.app.utils.JwtHelper
import kotlin.jvm.internal.Ref

/** The in-app web modal: SSO pages of the web studio in a WebView over the tabs. */
fun MainActivity.setupWebModal() {
    // Both this button and the next open the same PickMemory SSO URL for the current user.
    findViewById<View>(R.id.btnTryAiSelection).setOnClickListener {
        openWebModal(JwtHelper.getPickMemorySsoUrl(repository.currentUser))
    }
    findViewById<View>(R.id.btnOpenAiStudio).setOnClickListener {
        openWebModal(JwtHelper.getPickMemorySsoUrl(repository.currentUser))
    }
    findViewById<View>(R.id.btnOpenWebStation).setOnClickListener {
        openWebModal(JwtHelper.getDrariTraSsoUrl(repository.currentUser))
    }
    // The callback starts disabled so Back behaves normally until the modal opens; openWebModal
    // and closeWebModal switch isEnabled.
    webModalBackCallback = object : OnBackPressedCallback(false) {
        // Back hides the whole modal; it does not step back through the WebView's history.
        override fun handleOnBackPressed() = closeWebModal()
    }.also { onBackPressedDispatcher.addCallback(this, it) }
    DnsFallbackProxy.install(this)
}

fun MainActivity.openWebModal(url: String) {
    val webView = findViewById<WebView>(R.id.wvPickmemory)
    val progressBar = findViewById<ProgressBar>(R.id.pbPmLoading)
    val errorLayout = findViewById<LinearLayout>(R.id.layoutPmOffline)
    // A mutable Int box shared with ModalWebViewClient; the retry button resets it to 0. Each open
    // creates a fresh one.
    val modalRetryCount = Ref.IntRef()
    webView.apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // With multiple windows supported, window.open and target=_blank links go to
        // onCreateWindow instead of loading in this WebView.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        webViewClient = ModalWebViewClient(progressBar, errorLayout, this, modalRetryCount, this@openWebModal, url)
        webChromeClient = object : WebChromeClient() {
            // Each popup gets a new WebView that is never added to the layout, passed back through
            // the WebViewTransport; returning true reports the window as created.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val tempWebView = WebView(this@openWebModal)
                tempWebView.webViewClient = PopupWindowWebViewClient(webView, tempWebView, this@openWebModal)
                (resultMsg?.obj as? WebView.WebViewTransport)?.webView = tempWebView
                resultMsg?.sendToTarget()
                return true
            }
        }
    }
    // setOnClickListener replaces the previous listener, so reopening rebinds retry to the new
    // URL.
    findViewById<View>(R.id.btnPmRetry).setOnClickListener {
        modalRetryCount.element = 0
        webView.loadUrl(url)
    }
    findViewById<View>(R.id.btnPmOpenExternal).setOnClickListener {
        try {
            // Opens the page currently shown, or the requested URL if nothing has loaded yet.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webView.url ?: url)))
        } catch (e: Exception) {
            Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }
    (webView.parent as View).visibility = View.VISIBLE
    webModalBackCallback?.isEnabled = true
    // While set, CameraLiveBridge.notifyWebView can call into this page's JavaScript.
    CameraLiveBridge.webView = webView
    DnsFallbackProxy.install(this)
    DnsFallbackProxy.runWhenReady { webView.loadUrl(url) }
}

fun MainActivity.closeWebModal() {
    val webView = findViewById<WebView>(R.id.wvPickmemory)
    // The page stays in the WebView; the next openWebModal replaces it through loadUrl.
    webView.stopLoading()
    (webView.parent as View).visibility = View.GONE
    webModalBackCallback?.isEnabled = false
    CameraLiveBridge.webView = null
}

/**
 * Hands WhatsApp, phone, mail and map links to another app and returns true; returns false for
 * everything else, which the modal keeps. Hosts are matched by substring, so any URL containing
 * these fragments opens externally.
 */
fun MainActivity.Companion.handleExternalOrPopupUrl(activity: MainActivity, url: String): Boolean {
    val isExternalApp = url.startsWith("whatsapp:", ignoreCase = true) ||
            url.startsWith("tel:", ignoreCase = true) ||
            url.startsWith("mailto:", ignoreCase = true) ||
            url.startsWith("geo:", ignoreCase = true) ||
            url.contains("api.whatsapp.com", ignoreCase = true) ||
            url.contains("wa.me", ignoreCase = true) ||
            url.contains("maps.google.com", ignoreCase = true) ||
            url.contains("google.com/maps", ignoreCase = true)
    if (!isExternalApp) return false
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        // This is shown when no installed app accepts the intent.
        Toast.makeText(activity, "Unable to open external app", Toast.LENGTH_SHORT).show()
    }
    // True is returned even when no app accepted the intent, so the caller never loads these URLs
    // itself.
    return true
}

package com.draritra.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient for popup windows opened from the in-app browser modal.
 * External or popup URLs are handed to the activity; other http(s) URLs
 * are loaded in the parent WebView, and the temporary popup WebView is destroyed.
 */
class PopupWindowWebViewClient(
    private val parentWebView: WebView,
    private val tempWebView: WebView,
    private val activity: MainActivity
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
        val url = req?.url?.toString() ?: return false
        // Returning false lets the popup WebView load about:blank itself, and it is not destroyed
        // on this path.
        if (url == "about:blank") return false
        // Every path past this point consumes the URL and destroys the temporary popup view.
        // Destroy failures are swallowed so the return value stays the same.
        if (MainActivity.handleExternalOrPopupUrl(activity, url)) {
            try { tempWebView.destroy() } catch (e: Exception) {}
            return true
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            parentWebView.loadUrl(url)
            try { tempWebView.destroy() } catch (e: Exception) {}
            return true
        }
        // Schemes that the activity did not claim are dropped and not loaded anywhere.
        try { tempWebView.destroy() } catch (e: Exception) {}
        return true
    }
}

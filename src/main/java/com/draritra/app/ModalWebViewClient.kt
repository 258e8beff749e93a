package com.draritra.app

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.draritra.app.utils.DnsFallbackProxy
import kotlin.jvm.internal.Ref

/**
 * WebViewClient for the modal WebView overlay.
 * Hides page headers, footers and sidebars via injected CSS, shows loading progress,
 * routes requests through the DNS fallback proxy, retries failed main-frame loads
 * (ignoring ERR_ABORTED) and opens app links externally.
 */
class ModalWebViewClient(
    private val progressBar: ProgressBar,
    private val errorLayout: LinearLayout,
    private val webView: WebView,
    private val modalRetryCount: Ref.IntRef,
    private val activity: MainActivity,
    private val initialUrl: String
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // WebView's own chrome-error page also commits. Skipping it keeps the retry counter from
        // being reset by the error page, which would allow unlimited retries.
        if (url != null && !url.contains("chrome-error")) {
            modalRetryCount.element = 0
            errorLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressBar.visibility = View.GONE

        // A null URL becomes empty, so it takes the non-draritra CSS branch.
        val targetUrl = url ?: ""
        val isMpb = targetUrl.contains("draritra.com", ignoreCase = true)

        val cssToInject = if (isMpb) {
            // Hide the site's own headers, footers and drawers
            "header.gh-header, .gh-header, footer, .mpb-footer, .gh-drawer, .gh-backdrop, .gh-mobile-search { display: none !important; } " +
            "body { padding-top: 0 !important; }"
        } else {
            // Hide non-main container elements like sidebars/headers on external pages
            "header, nav, aside, .sidebar, footer { display: none !important; } " +
            "body, main, .container { padding: 8px !important; margin: 0 !important; width: 100% !important; max-width: 100% !important; }"
        }

        // The CSS is placed inside a single-quoted JS string, so it must contain no single quotes
        // or line breaks.
        val js = "(function() { " +
            "  var style = document.createElement('style');" +
            "  style.type = 'text/css';" +
            "  style.innerHTML = '" + cssToInject + "';" +
            "  document.head.appendChild(style);" +
            "})();"
        view?.evaluateJavascript(js, null)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A non-null proxy response always wins. Null falls through to the default WebView network
        // handling.
        val fallbackResponse = DnsFallbackProxy.interceptRequest(activity, request)
        if (fallbackResponse != null) return fallbackResponse
        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource errors are ignored. Only main-frame failures retry or show the error layout.
        if (request?.isForMainFrame == true) {
            val desc = error?.description?.toString() ?: ""
            // An aborted load neither retries nor shows the error layout.
            if (desc.contains("ERR_ABORTED", ignoreCase = true)) return

            // There are at most 3 retries, with a linearly growing delay of 800, 1600 and 2400 ms.
            // The counter is a shared Ref so onPageCommitVisible can reset it after a good load.
            if (modalRetryCount.element < 3) {
                modalRetryCount.element++
                view?.postDelayed({
                    DnsFallbackProxy.install(activity)
                    DnsFallbackProxy.runWhenReady {
                        // Retries reinstall the proxy and reload initialUrl, not the URL that
                        // failed.
                        view.loadUrl(initialUrl)
                    }
                }, 800L * modalRetryCount.element)
                return
            }

            // This is reached only after the retries are used up.
            progressBar.visibility = View.GONE
            view?.visibility = View.GONE
            errorLayout.visibility = View.VISIBLE
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val targetUrl = request?.url?.toString() ?: return false
        // WhatsApp, phone, mail and map links open in another app.
        if (MainActivity.handleExternalOrPopupUrl(activity, targetUrl)) return true

        // Every other URL, of any scheme, is left to the WebView.
        return false
    }
}

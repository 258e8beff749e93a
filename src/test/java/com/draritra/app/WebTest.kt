/*
 * Runs the in-app WebView modal of MainActivity under Robolectric: opening the sign-on page,
 * routing outside links, intercepting requests, and retrying main-frame errors. request builds a
 * minimal WebResourceRequest in which only the URL and the method vary. intercept calls the
 * WebView client's shouldInterceptRequest on a worker thread and blocks for the answer. A null
 * answer leaves the request for the WebView to load itself, while a response means the client
 * fetched the page on its own.
 */
package com.draritra.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import com.draritra.app.utils.DnsFallbackProxy
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import java.util.concurrent.Executors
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

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val app = RuntimeEnvironment.getApplication()


    /**
     * Always a main-frame request with no redirect, no gesture and no headers.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private fun openMain(): MainActivity {
        // A fixed user, whose name is later looked for in the page that is served back.
        DataRepository.getInstance(app).currentUser = User(id = "usr_web", name = "Web Tester", email = "web.tester@mail.example")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** shouldInterceptRequest runs off the main thread, as in a WebView. */
    private fun intercept(activity: MainActivity, webView: WebView, url: String, method: String = "GET"): WebResourceResponse? =
        Executors.newSingleThreadExecutor().submit<WebResourceResponse?> {
            // get() blocks until the call finishes and rethrows any failure wrapped in an
            // ExecutionException, which fails the test.
            shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url, method))
        }.get()

    @Test
    fun aiSelectionOpensTheSsoPageThroughTheDnsFallback() {
        val activity = openMain()
        // The AI tab is opened first, so its button is the one that gets clicked.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_ai_photo
        activity.findViewById<View>(R.id.btnTryAiSelection).performClick()
        val webView = activity.findViewById<WebView>(R.id.wvPickmemory)
        // The page URL is loaded asynchronously, so the test waits until the WebView has been
        // asked to load one.
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url.startsWith("https://shop.example/auth/app-mpb-sso?token="))
        // The next path is URL-encoded, with %2F standing for "/".
        assertTrue(url.endsWith("&next=%2Fphoto-selection"))
        // The modal is the WebView's parent, and it becomes visible when a page is opened.
        assertEquals(View.VISIBLE, (webView.parent as View).visibility)

        // shop.example is unknown to the system resolver: the page comes over DoH from the
        // stand-in, which answers 200 only for a token signed as JwtHelper signs it.
        val response = intercept(activity, webView, url)!!
        assertEquals(200, response.statusCode)
        // The page greets the logged-in user by name, which shows the token carried that user.
        assertTrue(response.data.bufferedReader().readText().contains("Welcome, Web Tester"))

        // Back hides the modal instead of leaving the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, (webView.parent as View).visibility)
    }

    @Test
    fun appLinksLeaveTheModalAndResolvableOrPostRequestsStayWithTheWebView() {
        val activity = openMain()
        // True means the activity handled the link itself, here by starting an ACTION_VIEW intent
        // outside the WebView.
        assertTrue(MainActivity.handleExternalOrPopupUrl(activity, "https://wa.me/919830000001"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // False means the link is not taken out of the WebView, so the WebView loads it.
        assertFalse(MainActivity.handleExternalOrPopupUrl(activity, "https://shop.example/shoot-calendar"))

        activity.findViewById<View>(R.id.btnOpenWebStation).performClick()
        val webView = activity.findViewById<WebView>(R.id.wvPickmemory)
        waitFor { shadowOf(webView).lastLoadedUrl?.contains("next=%2Fshoot-calendar") == true }
        // A null result shows that both the API address and a POST to the loaded page are left to
        // the WebView.
        assertNull(intercept(activity, webView, "https://snapmarket.example/profiles/api/app/photographers"))
        assertNull(intercept(activity, webView, shadowOf(webView).lastLoadedUrl, "POST"))
    }

    @Test
    fun mainFrameErrorsRetryThreeTimesThenShowTheErrorView() {
        val activity = openMain()
        activity.findViewById<View>(R.id.btnTryAiSelection).performClick()
        val webView = activity.findViewById<WebView>(R.id.wvPickmemory)
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        val offline = activity.findViewById<View>(R.id.layoutPmOffline)
        repeat(3) {
            // Resets the last loaded URL, so the wait below can only succeed once the client has
            // loaded the sign-on URL again.
            webView.loadUrl("about:blank")
            client.onReceivedError(webView, request("https://shop.example/"), error)
            waitFor { shadowOf(webView).lastLoadedUrl.startsWith("https://shop.example/auth/") }
            assertEquals(View.GONE, offline.visibility)
        }
        // After three retried failures a fourth one is not retried: the offline view is shown and
        // the WebView is hidden.
        client.onReceivedError(webView, request("https://shop.example/"), error)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, webView.visibility)
    }
}

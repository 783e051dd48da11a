/*
 * Robolectric tests of MainActivity's own behaviour: the first load and its WebView settings, the
 * progress bar and error view driven by the WebViewClient, back navigation, and the bridge's
 * message handling, session token, device info and device helpers. WebViewClient callbacks are
 * invoked directly on the client held by the shadow WebView. Bridge calls that go through
 * broadcasts are followed by idle() before checking. Results are read from RecordingWebView's
 * script list, the shadow WebView's counters and ShadowToast.
 */
package com.zenteria.gtropf1

import android.app.Application
import android.content.Intent
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {

    /**
     * Minimal request: only isForMainFrame differs between the two calls, and it is what
     * onReceivedError branches on.
     */
    private fun mainFrameRequest(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse("http://localhost:8080/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val networkError = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun startLoadsBaseUrlWithTheBridge() {
        val main = StartedMain()
        val shadow = shadowOf(main.webView)
        assertEquals(main.activity.getString(R.string.base_url), shadow.lastLoadedUrl)
        assertTrue(main.webView.settings.javaScriptEnabled)
        assertTrue(main.webView.settings.domStorageEnabled)

        val progressBar = main.activity.findViewById<View>(R.id.progressBar)!!
        shadow.webViewClient.onPageStarted(main.webView, shadow.lastLoadedUrl, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadow.webViewClient.onPageFinished(main.webView, shadow.lastLoadedUrl)
        assertEquals(View.GONE, progressBar.visibility)
        // onPageFinished ends with the bridge stub, which creates window.GtropF1Bridge only when
        // the page has none.
        assertEquals("if (!window.GtropF1Bridge) window.GtropF1Bridge = {};", main.scripts.last())
    }

    @Test
    fun mainFrameErrorShowsErrorViewAndRetryReloads() {
        val main = StartedMain()
        val client = shadowOf(main.webView).webViewClient
        val errorView = main.activity.findViewById<View>(R.id.errorView)!!

        // An error outside the main frame must leave the error view hidden.
        client.onReceivedError(main.webView, mainFrameRequest(false), networkError)
        assertEquals(View.GONE, errorView.visibility)

        client.onReceivedError(main.webView, mainFrameRequest(true), networkError)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.GONE, main.webView.visibility)
        // The message shown on the error view is the error_network string.
        assertEquals(
            main.activity.getString(R.string.error_network),
            main.activity.findViewById<android.widget.TextView>(R.id.errorMessage)!!.text.toString()
        )

        main.activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(View.VISIBLE, main.webView.visibility)
        // Retry swaps the views back and reloads exactly once.
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryThenLeaves() {
        val main = StartedMain()
        val shadow = shadowOf(main.webView)
        shadow.setCanGoBack(true)

        // The bridge's goBack travels through a broadcast, hence idle(); onBackPressed reaches
        // goBack synchronously.
        main.bridge.goBack()
        main.idle()
        assertEquals(1, shadow.goBackInvocations)
        main.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadow.goBackInvocations)
        assertFalse(main.activity.isFinishing)

        shadow.setCanGoBack(false)
        main.activity.onBackPressedDispatcher.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(main.activity.isFinishing)
    }

    @Test
    fun postMessageNavigatesShowsToastsAndIgnoresTheRest() {
        val main = StartedMain()
        // NAVIGATE loads its payload URL with no idle, so it is handled during the postMessage
        // call itself.
        main.bridge.postMessage("""{"type":"NAVIGATE","payload":{"url":"http://localhost:8080/stock"}}""")
        assertEquals("http://localhost:8080/stock", shadowOf(main.webView).lastLoadedUrl)

        // The lower-case show_toast type is accepted and shows its message.
        main.bridge.postMessage("""{"type":"show_toast","payload":{"message":"Enregistré"}}""")
        assertEquals("Enregistré", ShadowToast.getTextOfLatestToast())

        main.bridge.postMessage("""{"type":"EXPLODE","payload":{"url":"http://localhost:8080/x"}}""")
        main.bridge.postMessage("""{"type":"NAVIGATE",""")
        main.idle()
        // An unknown type and a truncated message change nothing: the URL is still the NAVIGATE
        // one and only one toast was shown.
        assertEquals("http://localhost:8080/stock", shadowOf(main.webView).lastLoadedUrl)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun sessionTokenIsKeptAndHandedBack() {
        val main = StartedMain()
        main.bridge.postMessage("""{"type":"LOGIN","payload":{"token":"t1","refreshToken":"r1","user":{"name":"Ana"}}}""")
        // An empty token asks for the stored session, so the LOGIN token, refresh token and user
        // object are sent back to the page.
        main.bridge.injectAuthToken("", "", "{}")
        assertEquals(
            """if(window.GtropF1Bridge && window.GtropF1Bridge.onAuthToken) window.GtropF1Bridge.onAuthToken("t1","r1",{"name":"Ana"});""",
            main.scripts.last()
        )

        main.bridge.postMessage("""{"type":"AUTH_LOGOUT"}""")
        val sent = main.scripts.size
        main.bridge.injectAuthToken("", "", "{}")
        // After AUTH_LOGOUT nothing is stored, so an empty request sends no script at all.
        assertEquals(sent, main.scripts.size)

        main.bridge.injectAuthToken("t2", "r2", "{}")
        main.bridge.injectAuthToken("", "", "{}")
        // A non-empty token given to injectAuthToken is stored, and the next empty request sends
        // it back.
        assertTrue(main.scripts.last().contains("""onAuthToken("t2","r2",{})"""))
    }

    @Test
    fun deviceInfoDescribesTheDevice() {
        val main = StartedMain()
        val info = JSONObject(main.bridge.getDeviceInfo())
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdkInt"))
        // appVersion is the package versionName, 1.0 in this build.
        assertEquals("1.0", info.getString("appVersion"))
        assertEquals(main.bridge.getDeviceId(), info.getString("deviceId"))
    }

    @Test
    fun deviceHelpers() {
        val main = StartedMain()
        val shadowActivity = shadowOf(main.activity)

        main.bridge.shareContent("Article", "Voir ceci", "http://localhost:8080/a/1")
        val chooser = shadowActivity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Text and URL are joined with a newline inside the intent wrapped by the chooser.
        assertEquals("Voir ceci\nhttp://localhost:8080/a/1", shared.getStringExtra(Intent.EXTRA_TEXT))

        // checkActivities(true) makes starting an intent with no handler fail, which the bridge
        // reports by a toast.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true)
        main.bridge.openExternalUrl("gtropf1-unknown://nothing")
        assertEquals("Impossible d'ouvrir le lien", ShadowToast.getTextOfLatestToast())

        main.bridge.vibrate(150)
        val vibrator = main.activity.getSystemService(android.os.Vibrator::class.java)!!
        // The millisecond count reaches the vibrator unchanged, as a Long.
        assertEquals(150L, shadowOf(vibrator).milliseconds)

        main.bridge.clearCache()
        assertTrue(shadowOf(main.webView).wasClearHistoryCalled())
        assertEquals("Cache vidé", ShadowToast.getTextOfLatestToast())
        // clearCache also clears the WebView history, and the failed external link left no started
        // activity behind.
        assertNull(shadowActivity.nextStartedActivity)
    }
}

package com.zenteria.gtropf1

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.zenteria.gtropf1.bridge.WebAppInterface
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the page is sent, where ShadowWebView keeps only the last one. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** The started MainActivity with its WebView and the `Android` object the page talks to. */
class StartedMain {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView: WebView = activity.findViewById(R.id.webView)!!
    val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
    val scripts get() = Shadow.extract<RecordingWebView>(webView).scripts

    fun waitFor(condition: () -> Boolean) = waitForMainLooper(condition)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until the condition holds, for work finished by other threads. */
fun waitForMainLooper(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/*
 * Robolectric tests that drive MainActivity through the page's `Android` object and check the
 * scripts RecordingWebView records, for Google sign-in, location, QR scanning and the page menu.
 * Native screens opened for a result are answered through the shadow activity. The main looper is
 * idled or waited on so that broadcasts and results are delivered before the assertions. Each test
 * builds its own StartedMain, so no state carries over between tests.
 */
package com.zenteria.gtropf1

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityNativeTest {

    /**
     * Takes the next activity started for a result, checks its class by suffix, hands the given
     * result back to MainActivity and idles so the resulting script has been sent.
     */
    private fun StartedMain.answerStartedActivity(className: String, resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertTrue(started.intent.component!!.className.endsWith(className))
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
    }

    /**
     * Keeps idling the main looper until an activity started for a result is queued, within the
     * ten-second limit of waitForMainLooper.
     */
    private fun StartedMain.waitForStartedActivity() =
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }

    @Test
    fun googleSignInTokenReachesThePage() {
        val main = StartedMain()
        // Native sign-in is reported unavailable in this environment, yet requestGoogleSignIn
        // still opens the sign-in screen.
        assertFalse(main.bridge.isGoogleNativeSignInAvailable())

        main.bridge.requestGoogleSignIn()
        main.waitForStartedActivity()
        // Only tokenId is followed through; it must appear in both scripts checked below.
        val account = GoogleSignInAccount.zab(
            """{"tokenId":"id-token-1","expirationTime":"4102444800","grantedScopes":[],"obfuscatedIdentifier":"u1"}"""
        )
        main.answerStartedActivity("SignInHubActivity", Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))

        // The token reaches the page twice: through onAuthToken with an empty refresh token and an
        // empty user object, and last through window.onGoogleNativeToken.
        assertTrue(main.scripts.any { it.contains("""GtropF1Bridge.onAuthToken("id-token-1","",{})""") })
        assertTrue(main.scripts.last().contains("window.onGoogleNativeToken('id-token-1')"))
    }

    @Test
    fun cancelledSignInReachesThePageAsAnError() {
        val main = StartedMain()
        main.bridge.requestAuth()
        main.waitForStartedActivity()
        // A cancelled sign-in reaches the page as onAuthError carrying the localized cancellation
        // message.
        main.answerStartedActivity("SignInHubActivity", Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501)))

        val message = main.activity.getString(R.string.error_google_signin_cancelled)
        assertTrue(main.scripts.any { it.contains("""GtropF1Bridge.onAuthError("$message")""") })
    }

    @Test
    fun grantedLocationPermissionAsksForTheLocationAgain() {
        val main = StartedMain()
        main.bridge.requestLocation()
        // Without the permission the page is told PERMISSION_DENIED at once; the permission
        // request itself only appears after the looper runs the broadcast.
        assertTrue(main.scripts.last().contains("""onLocationError("PERMISSION_DENIED")"""))
        main.idle()
        val request = shadowOf(main.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Calling onRequestPermissionsResult by hand feeds locationPermissionLauncher, which on a
        // fine grant asks the bridge for the location again.
        main.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        // Google Play services is absent here, so the fused client answers by its failure listener.
        main.waitFor { main.scripts.last().contains("""onLocationError("UNAVAILABLE")""") }
    }

    @Test
    fun refusedLocationPermissionEndsAtPermissionDenied() {
        val main = StartedMain()
        // A REQUEST_LOCATION message through postMessage takes the same route as requestLocation.
        main.bridge.postMessage("""{"type":"REQUEST_LOCATION"}""")
        main.idle()
        val request = shadowOf(main.activity).lastRequestedPermission
        main.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        main.idle()
        // Exactly one location script: the refusal adds nothing after the first PERMISSION_DENIED,
        // since the launcher acts only on a fine-location grant.
        assertEquals(1, main.scripts.count { it.contains("onLocation") })
        assertTrue(main.scripts.last().contains("""onLocationError("PERMISSION_DENIED")"""))
    }

    @Test
    fun qrScanReachesThePageWithItsCallbackId() {
        val main = StartedMain()
        main.bridge.openQRScanner("cb1")
        main.idle()
        // The scanned text is passed unchanged, its carriage return and line feed escaped inside
        // the JavaScript string.
        main.answerStartedActivity("CaptureActivity", Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "LOT-42\r\n"))
        assertTrue(main.scripts.last().contains("""GtropF1Bridge.onQRScan("cb1","LOT-42\r\n")"""))

        main.bridge.openQRScanner("cb2")
        main.idle()
        main.answerStartedActivity("CaptureActivity", Activity.RESULT_CANCELED, null)
        assertTrue(main.scripts.last().contains("""GtropF1Bridge.onQRScanError("cb2","CANCELLED")"""))

        main.bridge.openQRScanner("cb3")
        main.idle()
        // After cancelQRScanner the pending id is dropped, so a scan that still completes is
        // delivered with an empty callback id.
        main.bridge.cancelQRScanner()
        main.answerStartedActivity("CaptureActivity", Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "LOT-43"))
        assertTrue(main.scripts.last().contains("""GtropF1Bridge.onQRScan("","LOT-43")"""))

        // scanQRCode takes no callback id but still opens the capture screen.
        main.bridge.scanQRCode()
        main.idle()
        assertTrue(shadowOf(main.activity).nextStartedActivityForResult.intent.component!!.className.endsWith("CaptureActivity"))
    }

    @Test
    fun pageMenuFillsTheOptionsMenu() {
        val main = StartedMain()
        // Read afresh on each call because invalidateOptionsMenu rebuilds the action bar menu.
        fun menu() = main.activity.findViewById<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar)!!.menu

        main.bridge.updateMenu(
            """[{"title":"Accueil","url":"http://localhost:8080/"},{"title":"Stock","url":"http://localhost:8080/stock"}]"""
        )
        main.idle()
        val twoItems = menu()
        assertEquals(listOf("Accueil", "Stock"), (0 until twoItems.size()).map { twoItems.getItem(it).title.toString() })
        // Item 1 maps back to the second entry, so its URL is loaded and the call returns true.
        assertTrue(main.activity.onOptionsItemSelected(twoItems.getItem(1)))
        assertEquals("http://localhost:8080/stock", shadowOf(main.webView).lastLoadedUrl)

        main.bridge.updateMenu("""[{"title":"Profil","url":"http://localhost:8080/profil"}]""")
        // A truncated array after a valid one is ignored: the one-item Profil menu remains and no
        // activity is started.
        main.bridge.updateMenu("""[{"title":""")
        main.idle()
        val oneItem = menu()
        assertEquals(1, oneItem.size())
        assertEquals("Profil", oneItem.getItem(0).title.toString())
        assertNull(shadowOf(main.activity).nextStartedActivity)
    }
}

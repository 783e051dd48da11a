/*
 * Exposes native Android features to a page running in a WebView through methods the page can call
 * from JavaScript, and sends results back by evaluating JavaScript that calls handlers on
 * window.GtropF1Bridge. Requests that need the hosting screen, such as sign-in, the permission
 * prompt, QR scanning, menu updates and going back, become local broadcasts using the action
 * strings in the companion object, and the results come back through the public deliver and on
 * methods. Session tokens live in a private SharedPreferences file: postMessage and
 * injectAuthToken write them, and an empty-token injectAuthToken call reads them back. The QR flow
 * keeps one pending callback id from openQRScanner until a deliver method runs; opening a second
 * scan before then replaces the first id.
 */
package com.zenteria.gtropf1.bridge

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.zenteria.gtropf1.utils.DeviceUtils
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import org.json.JSONException
import org.json.JSONObject

/**
 * Interface JavaScript Bridge
 * 
 * FORMAT MESSAGE RECOMMANDÉ (utilisé par le template web) :
 * postMessage({ type: "LOGIN", payload: { token: "xxx" } })
 * 
 * Méthodes implémentées :
 * - Compatibilité template web (postMessage, onAuthToken, etc.)
 * - Google Sign-In natif
 * - QR Scanner avec callback
 * - Géolocalisation
 * - Navigation native
 * - Menu
 */
class WebAppInterface(
    private val context: Context,
    private val webView: WebView
) {
    /**
     * The action strings are the contract with whatever registers a receiver for them, so a
     * receiver must match these exact values to get the intents.
     */
    companion object {
        private const val TAG = "WebAppInterface"
        
        // Intent Actions
        const val ACTION_GOOGLE_SIGN_IN = "com.zenteria.gtropf1.GOOGLE_SIGN_IN"
        const val ACTION_REQUEST_AUTH = "com.zenteria.gtropf1.REQUEST_AUTH"
        const val ACTION_REQUEST_LOCATION_PERMISSION = "com.zenteria.gtropf1.REQUEST_LOCATION_PERMISSION"
        const val ACTION_UPDATE_MENU = "com.zenteria.gtropf1.UPDATE_MENU"
        const val ACTION_SCAN_QR_CODE = "com.zenteria.gtropf1.SCAN_QR_CODE"
        const val ACTION_GO_BACK = "com.zenteria.gtropf1.GO_BACK"
        
        // Intent Extras
        const val EXTRA_QR_CALLBACK_ID = "qr_callback_id"
        const val EXTRA_MENU_JSON = "menu_json"
        const val EXTRA_URL = "url"
        
        // SharedPreferences du jeton de session
        private const val PREFS_AUTH = "gtropf1_auth"
        private const val KEY_TOKEN = "token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER = "user"
    }
    
    /**
     * Id of the QR request that is waiting for a result, or empty when none is pending; cancel and
     * both deliver methods reset it, so a result that arrives after a cancel is sent to the page
     * with an empty id.
     */
    private var currentQRCallbackId: String = ""
    /**
     * Opened once at construction with MODE_PRIVATE; it holds the token, refresh token and user
     * JSON under the three keys above.
     */
    private val authPrefs = context.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE)
    
    // ===== MESSAGE RECEIVER (Template Web → Android) =====
    
    @JavascriptInterface
    fun postMessage(message: String) {
        Log.d(TAG, "postMessage() received: $message")
        try {
            // Malformed JSON throws here and is caught at the end of the method, so a bad message
            // is only logged.
            val json = JSONObject(message)
            val type = json.optString("type", "")
            val payload = json.optJSONObject("payload")
            
            // Types match regardless of case, so "login" and "Auth_Success" both reach the storing
            // branch; a missing type becomes "" and falls through to the warning.
            when (type.uppercase()) {
                "LOGIN", "AUTH_SUCCESS" -> {
                    // A missing payload or field is stored as "" and the user as "{}", so a LOGIN
                    // without a token replaces any stored token with an empty one, which
                    // getStoredToken then reports as no session.
                    val token = payload?.optString("token", "") ?: ""
                    val refreshToken = payload?.optString("refreshToken", "") ?: ""
                    val user = payload?.optJSONObject("user")?.toString() ?: "{}"
                    storeToken(token, refreshToken, user)
                    
                    Log.d(TAG, "Login success received from web")
                }
                
                "LOGOUT", "AUTH_LOGOUT" -> {
                    // Clearing removes all three keys at once; apply writes to disk in the
                    // background.
                    authPrefs.edit().clear().apply()
                    Log.d(TAG, "Logout received from web")
                }
                
                "REQUEST_AUTH" -> {
                    requestAuth()
                }
                
                "REQUEST_LOCATION" -> {
                    requestLocation()
                }
                
                "SHOW_TOAST" -> {
                    val message = payload?.optString("message", "") ?: ""
                    showToast(message)
                }
                
                "NAVIGATE" -> {
                    val url = payload?.optString("url", "") ?: ""
                    // An empty url is ignored; any other string goes to loadUrl unchanged.
                    if (url.isNotEmpty()) {
                        goBackToUrl(url)
                    }
                }
                
                else -> {
                    Log.w(TAG, "Unknown message type: $type")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing postMessage: ${e.message}", e)
        }
    }
    
    // ===== DEVICE INFO =====
    
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getDeviceInfo(): String {
        Log.d(TAG, "getDeviceInfo() called")
        return DeviceUtils.getDeviceInfo(context)
    }
    
    @JavascriptInterface
    fun getDeviceId(): String {
        Log.d(TAG, "getDeviceId() called")
        return DeviceUtils.getDeviceId(context)
    }
    
    @JavascriptInterface
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
    
    // ===== GOOGLE SIGN-IN =====
    
    @JavascriptInterface
    fun isGoogleNativeSignInAvailable(): Boolean {
        val available = DeviceUtils.isGooglePlayServicesAvailable(context)
        Log.d(TAG, "isGoogleNativeSignInAvailable() = $available")
        return available
    }
    
    @JavascriptInterface
    fun requestGoogleSignIn() {
        Log.d(TAG, "requestGoogleSignIn() called")
        // The broadcast carries no extras; the page learns the outcome only through the
        // onAuthToken or onAuthError handlers that onAuthSuccess and onAuthError call.
        sendBroadcast(ACTION_GOOGLE_SIGN_IN)
    }
    
    @JavascriptInterface
    fun requestAuth() {
        Log.d(TAG, "requestAuth() called")
        sendBroadcast(ACTION_REQUEST_AUTH)
    }
    
    @JavascriptInterface
    fun injectAuthToken(token: String, refreshToken: String, userJson: String) {
        Log.d(TAG, "injectAuthToken() called")
        // An empty token turns this into a read request: if "abc" is stored, the page gets
        // onAuthToken("abc", refresh, user), and if nothing is stored, no callback is made. The
        // stored user JSON is passed unquoted, so it is inserted as a JavaScript object literal.
        if (token.isEmpty()) {
            val storedToken = getStoredToken()
            if (storedToken != null) {
                callWebMethod("onAuthToken", quote(storedToken.access), quote(storedToken.refresh), storedToken.userJson)
            }
        } else {
            // The refresh token and user JSON are stored as given, even when empty.
            storeToken(token, refreshToken, userJson)
        }
    }
    
    // ===== GÉOLOCALISATION =====
    
    @JavascriptInterface
    fun requestLocation() {
        Log.d(TAG, "requestLocation() called")
        // Methods called from JavaScript run on a WebView background thread, so the permission
        // check, the location request and the WebView calls are all moved to the UI thread.
        runOnUiThread {
            if (!hasLocationPermission()) {
                Log.w(TAG, "Location permission not granted")
                // The page gets the error and a permission prompt is requested, but nothing here
                // repeats the request after the user grants access; the page must call
                // requestLocation again.
                callWebMethod("onLocationError", quote("PERMISSION_DENIED"))
                sendBroadcast(ACTION_REQUEST_LOCATION_PERMISSION)
                return@runOnUiThread
            }
            
            try {
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
                
                // The null cancellation token means the request can't be cancelled; the Task asks
                // for a fresh high-accuracy fix and may finish with a null location.
                fusedLocationClient.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    null
                ).addOnSuccessListener { location ->
                    if (location != null) {
                        Log.d(TAG, "Location received: ${location.latitude}, ${location.longitude}")
                        // The numbers are passed unquoted, so they reach the page as JavaScript
                        // numbers, for example onLocation(48.85,2.35,12.0).
                        callWebMethod("onLocation", 
                            location.latitude.toString(), 
                            location.longitude.toString(), 
                            location.accuracy.toString()
                        )
                    } else {
                        Log.w(TAG, "Location is null")
                        callWebMethod("onLocationError", quote("UNAVAILABLE"))
                    }
                }.addOnFailureListener { e ->
                    Log.e(TAG, "Location request failed", e)
                    callWebMethod("onLocationError", quote("UNAVAILABLE"))
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "Location security exception", e)
                callWebMethod("onLocationError", quote("PERMISSION_DENIED"))
            }
        }
    }
    
    private fun hasLocationPermission(): Boolean {
        // Only fine location is checked, so a user who granted only coarse location is treated as
        // denied.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    // ===== QR SCANNER =====
    
    @JavascriptInterface
    fun openQRScanner(callbackId: String) {
        Log.d(TAG, "openQRScanner() called with callbackId: $callbackId")
        // The id is saved before the broadcast so that a result delivered later is tagged with it.
        // This broadcast goes out directly from the calling thread, not through the UI-thread
        // helper.
        currentQRCallbackId = callbackId
        val intent = Intent(ACTION_SCAN_QR_CODE).apply {
            putExtra(EXTRA_QR_CALLBACK_ID, callbackId)
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager
            .getInstance(context)
            .sendBroadcast(intent)
    }
    
    @JavascriptInterface
    fun cancelQRScanner() {
        Log.d(TAG, "cancelQRScanner() called")
        currentQRCallbackId = ""
    }
    
    /**
     * The page cannot know the generated id in advance; it only sees it as the first argument of
     * onQRScan or onQRScanError.
     */
    @JavascriptInterface
    fun scanQRCode() {
        // Legacy entry point: generates its own callback id
        openQRScanner("legacy_${System.currentTimeMillis()}")
    }
    
    fun deliverQRResult(data: String) {
        Log.d(TAG, "deliverQRResult: $data")
        // Both values are quoted as string literals; the id is cleared afterwards, so a second
        // delivery for the same scan carries an empty id.
        callWebMethod("onQRScan", quote(currentQRCallbackId), quote(data))
        currentQRCallbackId = ""
    }
    
    fun deliverQRError(errorCode: String) {
        Log.e(TAG, "deliverQRError: $errorCode")
        callWebMethod("onQRScanError", quote(currentQRCallbackId), quote(errorCode))
        currentQRCallbackId = ""
    }
    
    // ===== NAVIGATION =====
    
    @JavascriptInterface
    fun goBack() {
        Log.d(TAG, "goBack() called")
        sendBroadcast(ACTION_GO_BACK)
    }
    
    @JavascriptInterface
    fun goBackToUrl(url: String) {
        Log.d(TAG, "goBackToUrl() called: $url")
        runOnUiThread {
            // loadUrl has to run on the UI thread, which is why it is posted instead of called
            // from the bridge thread.
            webView.loadUrl(url)
        }
    }
    
    @JavascriptInterface
    fun setCurrentRoute(route: String) {
        // Only logs the route; nothing is stored. setToolbarTitle, hideNativeMenu, showNativeMenu,
        // requestFullscreen and setDarkMode below also only log.
        Log.d(TAG, "setCurrentRoute() called: $route")
    }
    
    @JavascriptInterface
    fun showToast(message: String) {
        Log.d(TAG, "showToast() called: $message")
        runOnUiThread {
            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    @JavascriptInterface
    fun vibrate(durationMs: Int) {
        Log.d(TAG, "vibrate() called: ${durationMs}ms")
        try {
            // VibratorManager exists from API 31; older devices use the deprecated
            // VIBRATOR_SERVICE. createOneShot rejects durations of zero or less, and that
            // exception is caught and logged like any other.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            }
            vibrator.vibrate(android.os.VibrationEffect.createOneShot(durationMs.toLong(), android.os.VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            Log.e(TAG, "vibrate() error", e)
        }
    }
    
    // ===== MENU =====
    
    @JavascriptInterface
    fun setToolbarTitle(title: String) {
        Log.d(TAG, "setToolbarTitle() called: $title")
    }
    
    @JavascriptInterface
    fun hideNativeMenu() {
        Log.d(TAG, "hideNativeMenu() called")
    }
    
    @JavascriptInterface
    fun showNativeMenu() {
        Log.d(TAG, "showNativeMenu() called")
    }
    
    // ===== CONFIGURATION =====
    
    @JavascriptInterface
    fun requestFullscreen(enabled: Boolean) {
        Log.d(TAG, "requestFullscreen() called: $enabled")
    }
    
    @JavascriptInterface
    fun setDarkMode(enabled: Boolean) {
        Log.d(TAG, "setDarkMode() called: $enabled")
    }
    
    @JavascriptInterface
    fun updateMenu(menuJson: String) {
        Log.d(TAG, "updateMenu() called")
        // The menu JSON is forwarded as a string without parsing; the broadcast is sent from the
        // calling thread.
        val intent = Intent(ACTION_UPDATE_MENU).apply {
            putExtra(EXTRA_MENU_JSON, menuJson)
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager
            .getInstance(context)
            .sendBroadcast(intent)
    }
    
    // ===== CONTENU NATIF AVANCÉ =====
    
    @JavascriptInterface
    fun shareContent(title: String, text: String, url: String) {
        Log.d(TAG, "shareContent() called: $title")
        runOnUiThread {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                // The url goes on its own line after the text, so text "Hi" and url "u" give
                // "Hi\nu"; an empty url leaves the text alone.
                putExtra(Intent.EXTRA_TEXT, if (url.isNotEmpty()) "$text\n$url" else text)
            }
            val chooser = Intent.createChooser(shareIntent, title)
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }
    }
    
    @JavascriptInterface
    fun openExternalUrl(url: String) {
        Log.d(TAG, "openExternalUrl() called: $url")
        runOnUiThread {
            try {
                // Uri.parse does not validate the string; if no app can handle it, startActivity
                // throws, and the catch shows a toast instead.
                val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "openExternalUrl() error", e)
                showToast("Impossible d'ouvrir le lien")
            }
        }
    }
    
    @JavascriptInterface
    fun clearCache() {
        Log.d(TAG, "clearCache() called")
        runOnUiThread {
            // Passing true also deletes disk-cached files; clearHistory empties the WebView's back
            // and forward list.
            webView.clearCache(true)
            webView.clearHistory()
            showToast("Cache vidé")
        }
    }
    
    // ===== BROADCAST / CALLBACKS VERS WEBVIEW =====
    
    private fun runOnUiThread(block: () -> Unit) {
        // When the context is not an Activity, the block is dropped without running, so every
        // toast, UI-thread broadcast and JavaScript callback in this class is skipped.
        if (context is android.app.Activity) {
            context.runOnUiThread(block)
        }
    }
    
    /**
     * The extra lambda is applied to the new Intent; every call in this class uses the default and
     * sends no extras.
     */
    private fun sendBroadcast(action: String, extra: Intent.() -> Unit = {}) {
        runOnUiThread {
            val intent = Intent(action).apply(extra)
            androidx.localbroadcastmanager.content.LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent)
        }
    }
    
    private fun callWebMethod(method: String, vararg args: String) {
        // The method name is inserted as is and the arguments are joined with commas, unescaped,
        // so string arguments must already be passed through quote, while numbers and JSON go in
        // raw. For example, onQRScan with quote("id1") and quote("x") becomes
        // window.GtropF1Bridge.onQRScan("id1","x"). The guard makes a missing handler do nothing.
        val js = "if(window.GtropF1Bridge && window.GtropF1Bridge.$method) window.GtropF1Bridge.$method(${args.joinToString(",")});"
        runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }
    
    /**
     * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
     * doubled; a"b becomes "a\"b", a double-quoted JavaScript literal.
     */
    private fun quote(s: String): String = "\"${s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")}\""
    
    // ===== MÉTHODES PUBLIQUES =====
    
    fun onAuthSuccess(token: String, refreshToken: String = "", userJson: String = "{}") {
        Log.d(TAG, "onAuthSuccess called")
        // userJson is inserted unquoted, so it must be a JavaScript expression; the default "{}"
        // gives an empty object.
        callWebMethod("onAuthToken", quote(token), quote(refreshToken), userJson)
        
        // Dispatcher onGoogleNativeToken
        runOnUiThread {
            // This is a second, separate notification on the global function; it is queued on the
            // UI thread after the GtropF1Bridge call above, and the token goes in a single-quoted
            // literal with only apostrophes escaped.
            val js = """
                if (typeof window.onGoogleNativeToken === 'function') {
                    window.onGoogleNativeToken('${token.replace("'", "\\'")}');
                }
            """.trimIndent()
            webView.evaluateJavascript(js, null)
        }
    }
    
    fun onAuthError(errorCode: String) {
        Log.e(TAG, "onAuthError: $errorCode")
        callWebMethod("onAuthError", quote(errorCode))
        
        // Dispatcher onGoogleNativeError (optionnel)
        runOnUiThread {
            val js = """
                if (typeof window.onGoogleNativeError === 'function') {
                    window.onGoogleNativeError('${errorCode.replace("'", "\\'")}');
                }
            """.trimIndent()
            webView.evaluateJavascript(js, null)
        }
    }
    
    fun dispatchEvent(eventName: String, data: String = "{}") {
        runOnUiThread {
            // Both the event name and data are inserted raw, so data must be a JavaScript
            // expression; dispatchEvent("ready") fires CustomEvent('ready') with an empty object
            // as detail.
            val js = """
                window.dispatchEvent(new CustomEvent('$eventName', {
                    detail: $data
                }));
            """.trimIndent()
            webView.evaluateJavascript(js, null)
        }
    }
    
    // ===== MÉTHODES INTERNES =====
    
    private data class StoredToken(val access: String, val refresh: String, val userJson: String)
    
    private fun getStoredToken(): StoredToken? {
        /**
         * An empty or missing token means no session; otherwise a missing refresh token becomes ""
         * and a missing user becomes "{}".
         */
        val token = authPrefs.getString(KEY_TOKEN, "") ?: ""
        if (token.isEmpty()) return null
        return StoredToken(token, authPrefs.getString(KEY_REFRESH_TOKEN, "") ?: "", authPrefs.getString(KEY_USER, "{}") ?: "{}")
    }
    
    private fun storeToken(token: String, refreshToken: String, userJson: String) {
        // All three keys are written in one edit, so they are committed together; apply saves them
        // in the background.
        authPrefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER, userJson)
            .apply()
    }
    
    /**
     * Initialise l'objet window.GtropF1Bridge dans le DOM
     */
    fun initializeGtropF1Bridge() {
        // The object is only created when absent, so handlers the page has already attached are
        // kept; callWebMethod's guard skips any handler the page has not defined on it.
        runOnUiThread {
            webView.evaluateJavascript(
                "if (!window.GtropF1Bridge) window.GtropF1Bridge = {};",
                null
            )
        }
    }
}

/*
 * Hosts the web application in a WebView and carries out native requests for it. WebAppInterface,
 * exposed to the page as `Android`, posts local broadcasts that bridgeReceiver turns into Google
 * sign-in, a location permission request, a QR scan, a menu update or a back step. The answers
 * return through the activity-result launchers and the GoogleAuthManager callbacks into
 * webAppInterface, which scripts the page. The launchers are registered as property initializers
 * and GoogleAuthManager in onCreate, both before the activity starts. The receiver lives from
 * onCreate to onDestroy, and the page's menu is kept in menuItems with each item's index as its
 * id.
 */
package com.zenteria.gtropf1

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenteria.gtropf1.auth.GoogleAuthManager
import com.zenteria.gtropf1.bridge.WebAppInterface
import com.zenteria.gtropf1.databinding.ActivityMainBinding
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONArray
import org.json.JSONException

/**
 * Écran principal : la WebView de l'application web et son bridge JavaScript `Android`
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned only in setupWebView at the end of onCreate; the launchers, the receiver and the
     * sign-in callbacks read it when they fire, so they rely on that call having run first.
     */
    private lateinit var webAppInterface: WebAppInterface
    private lateinit var googleAuthManager: GoogleAuthManager

    /**
     * Menu natif envoyé par la page : (titre, url) dans l'ordre
     */
    private var menuItems: List<Pair<String, String>> = emptyList()

    /**
     * Une fois la localisation précise accordée, la page reçoit sa position
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // Only the fine permission counts: a grant of coarse location alone, or a refusal,
            // sends nothing to the page from here.
            webAppInterface.requestLocation()
        }
    }

    /**
     * `contents` is null when the scan screen returns without a result, and the page then gets the
     * error code CANCELLED.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        if (contents != null) {
            webAppInterface.deliverQRResult(contents)
        } else {
            webAppInterface.deliverQRError("CANCELLED")
        }
    }

    /**
     * LocalBroadcastManager delivers these on the main thread, so the handlers can launch
     * activities and touch views directly; actions outside the filter built in onCreate never
     * reach it.
     */
    private val bridgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "Bridge action: ${intent.action}")
            when (intent.action) {
                // Both sign-in actions start the same flow, whose result comes back through the
                // onSuccess or onError callbacks given to GoogleAuthManager.
                WebAppInterface.ACTION_GOOGLE_SIGN_IN,
                WebAppInterface.ACTION_REQUEST_AUTH -> googleAuthManager.signIn()
                WebAppInterface.ACTION_REQUEST_LOCATION_PERMISSION -> locationPermissionLauncher.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                )
                WebAppInterface.ACTION_SCAN_QR_CODE -> qrScanLauncher.launch(
                    ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                )
                // A missing extra becomes an empty string, which JSONArray rejects, so updateMenu
                // logs it and keeps the current menu.
                WebAppInterface.ACTION_UPDATE_MENU -> updateMenu(
                    intent.getStringExtra(WebAppInterface.EXTRA_MENU_JSON) ?: ""
                )
                WebAppInterface.ACTION_GO_BACK -> goBack()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Le launcher de connexion doit être enregistré avant le démarrage de l'activité
        googleAuthManager = GoogleAuthManager(
            this,
            onSuccess = { idToken -> webAppInterface.onAuthSuccess(idToken) },
            onError = { message -> webAppInterface.onAuthError(message) }
        )
        // The callbacks above dereference webAppInterface only when a sign-in ends, which is after
        // setupWebView has assigned it at the end of this method.
        googleAuthManager.initialize()

        val filter = IntentFilter().apply {
            addAction(WebAppInterface.ACTION_GOOGLE_SIGN_IN)
            addAction(WebAppInterface.ACTION_REQUEST_AUTH)
            addAction(WebAppInterface.ACTION_REQUEST_LOCATION_PERMISSION)
            addAction(WebAppInterface.ACTION_SCAN_QR_CODE)
            addAction(WebAppInterface.ACTION_UPDATE_MENU)
            addAction(WebAppInterface.ACTION_GO_BACK)
        }
        // Registered before the page is loaded, so a bridge call made during the first load
        // already has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(bridgeReceiver, filter)

        // Retry swaps the error view back for the WebView before reloading; if the reload fails
        // again, onReceivedError hides it once more.
        binding.retryButton.setOnClickListener {
            binding.errorView.visibility = View.GONE
            binding.webView.visibility = View.VISIBLE
            binding.webView.reload()
        }

        // The callback is always enabled, so back never closes the screen directly: goBack chooses
        // between page history and finish().
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBack()
            }
        })

        setupWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webAppInterface = WebAppInterface(this, webView)
        webView.addJavascriptInterface(webAppInterface, "Android")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                binding.progressBar.visibility = View.GONE
                // Runs after every page finish, including reloads and menu navigation, so each
                // newly loaded document gets the bridge set up again.
                webAppInterface.initializeGtropF1Bridge()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                Log.e(TAG, "Page load error: ${error.description}")
                // Subresource failures are only logged; only a failed main document replaces the
                // WebView with the error view.
                if (request.isForMainFrame) {
                    binding.webView.visibility = View.GONE
                    binding.errorView.visibility = View.VISIBLE
                }
            }
        }

        webView.loadUrl(getString(R.string.base_url))
    }

    /**
     * Retour dans l'historique de la page, sinon quitte l'écran
     */
    private fun goBack() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            finish()
        }
    }

    /**
     * The list is built in full before being assigned, so a JSONException on any entry leaves the
     * previous menu untouched. For example [{"title":"Stock","url":"/s"}] gives menuItems =
     * [("Stock", "/s")], shown as item id 0; an entry lacking "title" or "url" aborts the whole
     * update.
     */
    private fun updateMenu(menuJson: String) {
        try {
            val items = JSONArray(menuJson)
            menuItems = (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                item.getString("title") to item.getString("url")
            }
            invalidateOptionsMenu()
        } catch (e: JSONException) {
            Log.e(TAG, "Invalid menu JSON: ${e.message}")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each item's id and order are its index in menuItems, which is how onOptionsItemSelected
        // finds its URL back; an empty list gives an empty menu.
        menuItems.forEachIndexed { index, (title, _) ->
            menu.add(Menu.NONE, index, index, title)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any id with no entry in menuItems falls through to the default handling instead of
        // loading a URL.
        val url = menuItems.getOrNull(item.itemId)?.second ?: return super.onOptionsItemSelected(item)
        binding.webView.loadUrl(url)
        return true
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bridgeReceiver)
        super.onDestroy()
    }
}

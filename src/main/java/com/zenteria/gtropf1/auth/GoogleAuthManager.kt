/*
 * Runs Google Sign-In for an AppCompatActivity and hands the resulting ID token, or a French or
 * resource error message, to the two callbacks given in the constructor. Call initialize first: it
 * builds the sign-in client and registers the result launcher. signIn then clears any previous
 * session and starts the picker. The launcher's result goes through handleSignInResult, which
 * calls onSuccess or onError, mapping failure codes through getErrorMessage. The activity is
 * shared by resource lookups, the client and the last-signed-in account checks.
 */
package com.zenteria.gtropf1.auth

import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.zenteria.gtropf1.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes

/**
 * Google Authentication Manager
 * Handles Google Sign-In flow and returns the ID Token
 */
class GoogleAuthManager(
    private val activity: AppCompatActivity,
    private val onSuccess: (idToken: String) -> Unit,
    private val onError: (errorMessage: String) -> Unit
) {

    companion object {
        private const val TAG = "GoogleAuthManager"
    }

    /**
     * Stays null if initialize returned early; every client-using method checks this first.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Assigned only when the client is also set, so the null check on the client also keeps this
     * from being read uninitialized.
     */
    private lateinit var signInLauncher: ActivityResultLauncher<Intent>

    /**
     * Initialize the Google Sign-In client and activity result launcher
     */
    fun initialize() {
        Log.d(TAG, "Initializing GoogleAuthManager")

        // Get the web client ID from resources
        val webClientId = activity.getString(R.string.google_web_client_id)
        
        // Validate that the client ID is not a placeholder
        if (webClientId.isEmpty() || webClientId.contains("YOUR_")) {
            Log.e(TAG, "Google Web Client ID not configured!")
            return
        }

        // Configure Google Sign-In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .requestProfile()
            .build()

        googleSignInClient = GoogleSignIn.getClient(activity, gso)

        // Register activity result launcher
        signInLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleSignInResult(result)
        }

        Log.d(TAG, "GoogleAuthManager initialized successfully")
    }

    /**
     * Start Google Sign-In flow
     */
    fun signIn() {
        Log.d(TAG, "Starting Google Sign-In flow")
        
        // Reports through onError instead of throwing, so callers handle an unconfigured client
        // like any other sign-in failure.
        if (googleSignInClient == null) {
            onError("Google Sign-In non initialisé")
            return
        }
        
        // Sign out first, then launch the sign-in intent
        googleSignInClient?.signOut()?.addOnCompleteListener {
            Log.d(TAG, "Previous session signed out, launching sign-in intent")
            // Safe to assert because the client was non-null above and is never reset to null.
            val signInIntent = googleSignInClient!!.signInIntent
            signInLauncher.launch(signInIntent)
        }
    }

    /**
     * Sign out from Google
     */
    fun signOut(onComplete: () -> Unit = {}) {
        // The elvis branch runs onComplete right away when no client exists, so the caller always
        // gets exactly one callback.
        googleSignInClient?.signOut()?.addOnCompleteListener {
            Log.d(TAG, "Signed out successfully")
            onComplete()
        } ?: onComplete()
    }

    /**
     * Revoke access and sign out
     */
    fun revokeAccess(onComplete: () -> Unit = {}) {
        googleSignInClient?.revokeAccess()?.addOnCompleteListener {
            Log.d(TAG, "Access revoked successfully")
            onComplete()
        } ?: onComplete()
    }

    /**
     * Check if user is currently signed in
     */
    fun isSignedIn(): Boolean {
        // Reads the library's cached account, so it works even if initialize never configured a
        // client.
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        return account != null
    }

    /**
     * Get current signed-in account
     */
    fun getCurrentAccount(): GoogleSignInAccount? {
        return GoogleSignIn.getLastSignedInAccount(activity)
    }

    /**
     * Handle the result from Google Sign-In
     */
    private fun handleSignInResult(result: ActivityResult) {
        Log.d(TAG, "Handling sign-in result, resultCode: ${result.resultCode}")

        try {
            // The result code is only logged; success or failure, including cancellation, comes
            // from this task.
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            // Throws ApiException on failure, sending the status code to getErrorMessage below.
            val account = task.getResult(ApiException::class.java)

            // Get the ID token
            val idToken = account.idToken

            // An account may come back without a token, so this case is reported as an error
            // rather than passing null on.
            if (idToken != null) {
                Log.d(TAG, "Sign-in successful, token received")
                Log.d(TAG, "User email: ${account.email}")
                Log.d(TAG, "User name: ${account.displayName}")
                onSuccess(idToken)
            } else {
                Log.e(TAG, "Sign-in successful but no ID token")
                val error = activity.getString(R.string.error_token_unavailable)
                onError(error)
            }

        } catch (e: ApiException) {
            val statusCode = e.statusCode
            val errorMessage = getErrorMessage(statusCode)
            Log.e(TAG, "Sign-in failed with status code: $statusCode", e)
            onError(errorMessage)
        } catch (e: Exception) {
            Log.e(TAG, "Sign-in failed with unexpected error", e)
            onError(e.message ?: "Erreur inconnue")
        }
    }

    /**
     * Get user-friendly error message based on status code
     */
    private fun getErrorMessage(statusCode: Int): String {
        // Unmapped codes keep their number for diagnosis: a code of 99999 gives the
        // error_google_signin text followed by "(code: 99999)".
        return when (statusCode) {
            GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> {
                activity.getString(R.string.error_google_signin_cancelled)
            }
            GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> {
                "Connexion en cours, veuillez patienter"
            }
            CommonStatusCodes.DEVELOPER_ERROR -> {
                "Erreur de configuration développeur"
            }
            CommonStatusCodes.INVALID_ACCOUNT -> {
                "Compte invalide"
            }
            CommonStatusCodes.INTERNAL_ERROR -> {
                "Erreur interne Google"
            }
            CommonStatusCodes.NETWORK_ERROR -> {
                "Erreur réseau. Vérifiez votre connexion"
            }
            else -> {
                "${activity.getString(R.string.error_google_signin)} (code: $statusCode)"
            }
        }
    }
}

/*
 * Sign-in runs in this order: initialize builds the pool's login key from the configuration, and
 * initializeSignInButton remembers the activity and wires the sign-in and sign-up taps. A tap
 * reads both fields and calls AWSMobileClient.signIn. When that succeeds, the id token is fetched,
 * the username is stored in MySingleton, and success is posted to the results handler on the UI
 * thread. Any other outcome is posted to the handler as an error. handleActivityResult prefills
 * the username through the remembered activity, so it has an effect only after
 * initializeSignInButton has run.
 */
package garlatec.parvel2app.cognito

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.auth.core.internal.util.ViewHelper
import com.amazonaws.mobile.auth.core.signin.SignInProvider
import com.amazonaws.mobile.auth.core.signin.SignInProviderResultHandler
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignInResult
import com.amazonaws.mobile.client.results.SignInState
import com.amazonaws.mobile.config.AWSConfiguration

import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.UIHelper

/**
 * Signs in to the Cognito user pool with the e-mail and password typed into SignInActivity, through
 * AWSMobileClient, and hands the pool's id token to the IdentityManager for federation. The
 * "create account" link opens CustomSignUpActivity; its result prefills the username.
 */
class CustomSignInProvider : SignInProvider {

    /**
     * Request code for the sign-up screen; isRequestCodeOurs and handleActivityResult both match
     * on its value 4201.
     */
    enum class RequestCodes(val value: Int) {
        SIGN_UP_REQUEST_CODE(4201)
    }

    /**
     * Intent extra keys shared by this provider and both sign-up activities to pass the username,
     * the code's destination and the typed code between them.
     */
    object AttributeKeys {
        const val USERNAME = "username"
        const val CONFIRMATION_DESTINATION = "confirmation_destination"
        const val VERIFICATION_CODE = "verification_code"
    }

    private val tag = "CustomSignInProvider"

    /**
     * Stays null until initialize succeeds.
     */
    private var cognitoLoginKey: String? = null
    /**
     * Set by refreshToken and cleared by signOut.
     */
    private var idToken: String? = null
    /**
     * Stays null until initializeSignInButton runs; until then handleActivityResult has nowhere to
     * put the username.
     */
    private var signInActivity: Activity? = null

    override fun initialize(context: Context, awsConfiguration: AWSConfiguration) {
        try {
            val userPoolConfig = awsConfiguration.optJsonObject("CognitoUserPool")
            // For example, Region "eu-west-1" with PoolId "eu-west-1_abc" gives
            // "cognito-idp.eu-west-1.amazonaws.com/eu-west-1_abc".
            cognitoLoginKey = "cognito-idp." + userPoolConfig.getString("Region") + ".amazonaws.com/" + userPoolConfig.getString("PoolId")
        } catch (e: Exception) {
            // The error is only logged, so the provider keeps working but getCognitoLoginKey
            // returns null.
            Log.e(tag, "CognitoUserPool missing from the AWS configuration", e)
        }
    }

    override fun getDisplayName(): String {
        return "Parvel account"
    }

    override fun getCognitoLoginKey(): String? {
        return cognitoLoginKey
    }

    /**
     * Asks the client, not idToken, so a session the client kept counts as signed in before
     * refreshToken has run.
     */
    override fun refreshUserSignInState(): Boolean {
        return AWSMobileClient.getInstance().isSignedIn
    }

    override fun getToken(): String? {
        return idToken
    }

    /**
     * Blocks while the tokens are fetched (refreshed if needed), so it must not run on the UI thread.
     */
    override fun refreshToken(): String? {
        idToken = AWSMobileClient.getInstance().tokens.idToken.tokenString
        return idToken
    }

    override fun signOut() {
        // Local state is cleared before the client signs out.
        idToken = null
        MySingleton.accountLoggedInUsername = null
        AWSMobileClient.getInstance().signOut()
    }

    override fun isRequestCodeOurs(requestCode: Int): Boolean {
        return requestCode == RequestCodes.SIGN_UP_REQUEST_CODE.value
    }

    /**
     * A finished sign-up returns the new account's username, which is filled in for signing in.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val username = data?.getStringExtra(AttributeKeys.USERNAME)
        // All three conditions must hold, so a cancelled sign-up or a result without a username
        // leaves the field as the user typed it.
        if (requestCode == RequestCodes.SIGN_UP_REQUEST_CODE.value && resultCode == Activity.RESULT_OK && username != null) {
            (signInActivity as? SignInActivity)?.userNameEditText?.setText(username)
        }
    }

    override fun initializeSignInButton(activity: Activity, buttonView: View, resultsHandler: SignInProviderResultHandler): View.OnClickListener {
        signInActivity = activity
        // Captured because, inside the anonymous Callback below, this is the callback object
        // rather than the provider.
        val provider = this
        (activity as? SignInActivity)?.signUpTxtView?.setOnClickListener {
            CustomSignUpActivity.startActivity(activity, RequestCodes.SIGN_UP_REQUEST_CODE.value)
        }

        val listener = View.OnClickListener {
            val signIn = activity as SignInActivity
            val username = signIn.enteredUserName
            val password = signIn.enteredPassword
            // Empty fields end the tap silently: there is no message and no handler call.
            if (username.isEmpty() || password.isEmpty()) {
                return@OnClickListener
            }
            if (buttonView is Button) UIHelper.startProgressAnimationButton(activity, buttonView)

            // The callback arrives off the UI thread, so every handler call below is posted with
            // ThreadUtils.runOnUiThread.
            AWSMobileClient.getInstance().signIn(username, password, null, object : Callback<SignInResult> {
                override fun onResult(result: SignInResult) {
                    // Any other state, such as a required new password or an MFA step, is turned
                    // into an error for the handler.
                    if (result.signInState == SignInState.DONE) {
                        try {
                            // Fetched here, off the UI thread, for the federation that follows.
                            refreshToken()
                        } catch (e: Exception) {
                            ThreadUtils.runOnUiThread { resultsHandler.onError(provider, e) }
                            // Returning here keeps the username unrecorded and success unreported
                            // when no token could be fetched.
                            return
                        }
                        // Prefers the username the client reports and falls back to the typed one
                        // when that is null.
                        MySingleton.accountLoggedInUsername = AWSMobileClient.getInstance().username ?: username
                        ThreadUtils.runOnUiThread { resultsHandler.onSuccess(provider) }
                    } else {
                        ThreadUtils.runOnUiThread {
                            resultsHandler.onError(provider, Exception("Sign-in needs a further step: " + result.signInState))
                        }
                    }
                }

                override fun onError(e: Exception) {
                    ThreadUtils.runOnUiThread {
                        // The failure (wrong password, unknown user...) is shown, as the sign-up screen shows its own.
                        ViewHelper.showDialog(activity, displayName, e.localizedMessage ?: "")
                        resultsHandler.onError(provider, e)
                    }
                }
            })
        }
        // The same listener is installed on the button and also returned to the caller.
        buttonView.setOnClickListener(listener)
        return listener
    }
}

/*
 * Runs the sign-in screen: onCreate binds the username, password, forgot-password and
 * create-account views, registers a result handler with the SignInManager singleton and attaches
 * CustomSignInProvider to the sign-in button. Optional intent extras either open the sign-up
 * screen at once or prefill the username and show a dialog asking the user to sign in. Activity
 * results are forwarded to the SignInManager, and provider outcomes come back through the inner
 * handler, which finishes on success or stops the button animation on cancel and error, then
 * passes each outcome on to the manager's own result handler. The view fields stay null until
 * onCreate assigns them, so the non-null getters must not be read earlier.
 */
package garlatec.parvel2app.cognito

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.mobile.auth.core.IdentityProvider
import com.amazonaws.mobile.auth.core.signin.SignInManager
import com.amazonaws.mobile.auth.core.signin.SignInProviderResultHandler

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.UIHelper
import java.util.Locale

class SignInActivity : AppCompatActivity() {
    /**
     * static fields
     */
    companion object {
        /**
         * Extra keys of the launching intent: a boolean that starts sign-up right away when true,
         * and an email string that prefills the username and triggers the dialog.
         */
        val createAccountIntentKey: String = "CREATE_ACCOUNT_INTENT"
        val loginUsingEmailKey: String = "LOGIN_WITH_EMAIL"
    }

    /**
     * Functions to set and get views
     */
    var forgotPasswordTxtView: TextView? = null
        get() = field
    var userNameEditText: EditText? = null
        get() = field
        set(userNameEditText) {
            field = userNameEditText
        }

    val enteredUserName: String
        get() = userNameEditText!!.text.toString().trim().toLowerCase(Locale.ROOT)

    var passwordEditText: EditText? = null

    /**
     * The password is returned exactly as typed, without trimming.
     */
    val enteredPassword: String
        get() = passwordEditText!!.text.toString()

    var signUpTxtView: TextView? = null
        get() = field

    val forgotPasswordTextView: TextView
        get() = forgotPasswordTxtView!!

    val signUpTextView: TextView
        get() = signUpTxtView!!

    /**
     * Instance fields
     */
    var signInManager: SignInManager? = null
    private val LOG_TAG = "SignInActivity"
    var signInButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_sign_in)

        MySingleton.firebaseAnalytics.logEvent("sign_in_shown", MySingleton.attributionSource?.bundle)

        signInButton = findViewById(R.id.signInButton)

        forgotPasswordTxtView = findViewById(R.id.forgotPasswordTextView)
        userNameEditText = findViewById(R.id.usernameTextView)
        passwordEditText = findViewById(R.id.passwordTextView)
        signUpTxtView = findViewById(R.id.createAccountTextView)

        val shouldStartSignUpActivity = intent.getBooleanExtra(createAccountIntentKey, false)
        val loginUsingEmail = intent.getStringExtra(loginUsingEmailKey)

        // Any exception during setup is only logged, leaving the screen open; signInManager stays
        // null if getInstance failed, which onActivityResult handles by restarting the process.
        try {
            signInManager = SignInManager.getInstance(applicationContext)
            val signInManager = this.signInManager!!
            signInManager.setProviderResultsHandler(
                this,
                SignInProviderResultHandlerImpl()
            )
            // Ties the button to CustomSignInProvider so a tap starts that provider's sign-in
            // flow.
            signInManager.initializeSignInButton(
                CustomSignInProvider::class.java,
                signInButton
            )

            if (shouldStartSignUpActivity) {
                // Uses the provider's request code so the returning result reaches the manager
                // through onActivityResult.
                CustomSignUpActivity.startActivity(
                    this,
                    CustomSignInProvider.RequestCodes.SIGN_UP_REQUEST_CODE.value
                );

            }
            if (loginUsingEmail != null) {
                userNameEditText?.setText(loginUsingEmail)
                val customDialog = CustomDialog()
                customDialog.setErrorTitle(getString(R.string.account_required))
                customDialog.setErrorMessage(
                    getString(
                        R.string.sign_in_to_continue_use_the_app,
                        loginUsingEmail
                    )
                )
                customDialog.setConfirmButtonText(getString(R.string.ok))
                customDialog.show(supportFragmentManager, "login_required")
            }


        } catch (ex: Exception) {
            Log.e(
                LOG_TAG,
                "Cannot initialize the SignInButton. Please check if IdentityManager : startUpAuth and setUpToAuthenticate are invoked",
                ex
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super, which finishes the activity, and is skipped if the manager or its
        // handler is null.
        signInManager?.getResultHandler()?.onCancel(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (signInManager != null) {
            signInManager!!.handleActivityResult(requestCode, resultCode, data)
        } else {
            // no sign-in manager: schedule a restart of this activity and kill the process
            val mStartActivity = intent
            // FLAG_ONE_SHOT lets the pending intent fire once; the alarm relaunches this same
            // intent 100 ms later, after finish() and System.exit(2) have ended the process.
            val mPendingIntent = PendingIntent.getActivity(
                baseContext, 0,
                mStartActivity, PendingIntent.FLAG_ONE_SHOT
            )
            val mgr = baseContext
                .getSystemService(ALARM_SERVICE) as AlarmManager
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
            finish()
            System.exit(2)
        }

    }

    /**
     * Declared inner so it can reach this activity's window, signInButton and signInManager.
     */
    private inner class SignInProviderResultHandlerImpl : SignInProviderResultHandler {
        override fun onSuccess(provider: IdentityProvider) {
            Log.i(
                LOG_TAG,
                String.format(
                    getString(R.string.sign_in_succeeded_message_format),
                    provider.displayName
                )
            )
            UIHelper.clearFocus(this@SignInActivity, window)
            // dispose() runs before the manager's handler is called; the next line goes through
            // the instance stored in the field.
            SignInManager.dispose()
            signInManager!!.resultHandler.onSuccess(this@SignInActivity, provider)
            finish()
        }

        override fun onCancel(provider: IdentityProvider) {
            Log.i(
                LOG_TAG,
                String.format(getString(R.string.sign_in_canceled_message_format), provider.displayName)
            )
            // Cancel and error both stop the button's progress animation so the user can try
            // again, and leave the activity open.
            UIHelper.stopProgressAnimationButton(signInButton!!)
            signInManager!!.resultHandler.onIntermediateProviderCancel(this@SignInActivity, provider)
        }

        override fun onError(provider: IdentityProvider, ex: Exception) {
            Log.e(LOG_TAG, String.format("Sign-in with %s caused an error.", provider.displayName), ex)
            UIHelper.stopProgressAnimationButton(signInButton!!)
            signInManager!!.resultHandler.onIntermediateProviderError(this@SignInActivity, provider, ex)
        }
    }
}

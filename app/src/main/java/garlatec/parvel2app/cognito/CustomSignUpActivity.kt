/*
 * Creates an account in three steps: a tap normalises the e-mail, which serves as both username
 * and e-mail attribute, then calls AWSMobileClient.signUp. If the pool already reports the account
 * confirmed, the screen finishes at once. Otherwise CustomSignUpConfirmActivity collects the code,
 * and onActivityResult passes it to confirmSignUp. Each success ends in finishWithUsername, which
 * returns RESULT_OK with the username to the caller. Each failure shows a dialog and leaves the
 * screen open.
 */
package garlatec.parvel2app.cognito

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText

import com.amazonaws.mobile.auth.core.internal.util.ViewHelper
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignUpResult

import garlatec.parvel2app.R
import java.util.Locale

/**
 * Creates a user pool account from an e-mail and a password, then asks for the verification code
 * in CustomSignUpConfirmActivity and confirms the account. The result carries the username.
 */
class CustomSignUpActivity : Activity() {
    private val LOG_TAG = "CustomSignUpActivity"

    companion object {
        /**
         * Request code for the confirmation screen, kept apart from the 4201 the sign-in provider
         * uses for this screen.
         */
        private const val CONFIRM_REQUEST_CODE = 4202

        /**
         * The caller gets its own requestCode back with the result; CustomSignInProvider passes
         * SIGN_UP_REQUEST_CODE.
         */
        fun startActivity(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CustomSignUpActivity::class.java), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_sign_up)

        val emailEditText = findViewById<EditText>(R.id.signUpEmailEditText)
        val passwordEditText = findViewById<EditText>(R.id.signUpPasswordEditText)
        val signUpButton = findViewById<Button>(R.id.signUpButton)

        signUpButton.setOnClickListener {
            val email = emailEditText.text.toString().trim().toLowerCase(Locale.ROOT)
            val password = passwordEditText.text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                ViewHelper.showDialog(this, getString(R.string.sign_up_failed), getString(R.string.sign_up_fill_all_fields))
                return@setOnClickListener
            }
            // Disabled so that a second tap cannot start another signUp while one is pending; both
            // callbacks enable it again.
            signUpButton.isEnabled = false
            val attributes = hashMapOf("email" to email)
            AWSMobileClient.getInstance().signUp(email, password, attributes, null, object : Callback<SignUpResult> {
                override fun onResult(result: SignUpResult) {
                    runOnUiThread {
                        signUpButton.isEnabled = true
                        // A true confirmationState means no verification code is needed, so the
                        // confirmation screen is skipped.
                        if (result.confirmationState) {
                            finishWithUsername(email)
                        } else {
                            // When the pool gives no delivery details, the confirmation screen is
                            // told the code went to the e-mail address.
                            startConfirmActivity(email, result.userCodeDeliveryDetails?.destination ?: email)
                        }
                    }
                }

                override fun onError(e: Exception) {
                    Log.e(LOG_TAG, "Sign up failed", e)
                    runOnUiThread {
                        signUpButton.isEnabled = true
                        ViewHelper.showDialog(this@CustomSignUpActivity, getString(R.string.sign_up_failed), e.localizedMessage ?: "")
                    }
                }
            })
        }
    }

    private fun startConfirmActivity(username: String, destination: String?) {
        val intent = Intent(this, CustomSignUpConfirmActivity::class.java)
        intent.putExtra(CustomSignInProvider.AttributeKeys.USERNAME, username)
        intent.putExtra(CustomSignInProvider.AttributeKeys.CONFIRMATION_DESTINATION, destination)
        startActivityForResult(intent, CONFIRM_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled confirmation, or a result for another request, leaves the user on this
        // screen.
        if (requestCode != CONFIRM_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return
        }
        // If either extra is missing, the method returns silently and nothing is confirmed.
        val username = data.getStringExtra(CustomSignInProvider.AttributeKeys.USERNAME) ?: return
        val verificationCode = data.getStringExtra(CustomSignInProvider.AttributeKeys.VERIFICATION_CODE) ?: return
        AWSMobileClient.getInstance().confirmSignUp(username, verificationCode, object : Callback<SignUpResult> {
            override fun onResult(result: SignUpResult) {
                // The SignUpResult is not inspected; any onResult counts as a confirmed account.
                runOnUiThread { finishWithUsername(username) }
            }

            override fun onError(e: Exception) {
                Log.e(LOG_TAG, "Confirming the sign up failed", e)
                runOnUiThread {
                    ViewHelper.showDialog(this@CustomSignUpActivity, getString(R.string.sign_up_confirmation_failed), e.localizedMessage ?: "")
                }
            }
        })
    }

    /**
     * RESULT_OK plus the USERNAME extra is exactly what CustomSignInProvider.handleActivityResult
     * checks before it prefills the field.
     */
    private fun finishWithUsername(username: String) {
        val result = Intent()
        result.putExtra(CustomSignInProvider.AttributeKeys.USERNAME, username)
        setResult(RESULT_OK, result)
        finish()
    }
}

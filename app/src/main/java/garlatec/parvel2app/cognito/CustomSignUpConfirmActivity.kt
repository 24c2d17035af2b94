/*
 * Shows the sign-up confirmation screen: it fills a read-only field from the launching intent,
 * forces the soft keyboard up on the code field, and on the verify button hands the username and
 * the typed code back to the starting activity as a RESULT_OK intent before finishing. No
 * verification happens here; the caller reads both values from the result extras keyed by
 * CustomSignInProvider.AttributeKeys.
 */
package garlatec.parvel2app.cognito

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import com.amazonaws.mobile.auth.userpools.SignUpConfirmActivity

import garlatec.parvel2app.R

class CustomSignUpConfirmActivity : Activity() {
    private val LOG_TAG = SignUpConfirmActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_sign_up_confirm)
        val username = intent.getStringExtra(CustomSignInProvider.AttributeKeys.USERNAME)
        val confirmationDestination =
            intent.getStringExtra(CustomSignInProvider.AttributeKeys.CONFIRMATION_DESTINATION)
        val usernameTextView = findViewById<EditText>(R.id.usernameTextView)
        val verificationCodeTextView = findViewById<EditText>(R.id.verificationCodeTextView)
        // The disabled field shows the confirmation destination, not the username; the username
        // read above is only carried through to the result.
        usernameTextView.setText(confirmationDestination)
        usernameTextView.isEnabled = false
        verificationCodeTextView.requestFocus()

        // Set up button for verifying the confirmation code
        findViewById<Button>(R.id.verifyButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //check filled
                val verificationCode =
                    if (verificationCodeTextView.length() > 1) verificationCodeTextView.text.toString() else null
                if (verificationCode != null) {
                    confirmAccount(username, verificationCodeTextView.text.toString())
                }
            }
        })

        //popup keyboard and focus on code
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
    }

    /**
     * The activity that started this one for a result receives the username and code through its
     * onActivityResult, since finish() follows setResult.
     */
    fun confirmAccount(username: String, verificationCode: String) {
        Log.d(LOG_TAG, "username = $username")
        Log.d(LOG_TAG, "verificationCode received")
        val result = Intent()
        result.putExtra(CustomSignInProvider.AttributeKeys.USERNAME, username)
        result.putExtra(CustomSignInProvider.AttributeKeys.VERIFICATION_CODE, verificationCode)
        setResult(RESULT_OK, result)
        finish()
    }
}

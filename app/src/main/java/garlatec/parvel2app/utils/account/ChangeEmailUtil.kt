/*
 * Drives a two-step change of the signed-in user's email through AWSMobileClient.
 * showChangeEmailDialog is the public entry: it sends the new lowercased address with
 * updateUserAttributes, or asks for a code with verifyUserAttribute if no delivery details come
 * back. It then swaps its dialog for the one built by showVerifyEmailDialog. That second dialog
 * confirms the typed code, writes the address again, and on the expected outcome updates the
 * cached user info, tells the listener and shows a success dialog. Both dialogs share one error
 * pattern: the SDK callbacks post the progress and error view changes with
 * ThreadUtils.runOnUiThread, reveal errorLayout, and pick a message by exception type.
 */
package garlatec.parvel2app.utils.account

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.amazonaws.AmazonClientException
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.UserLambdaValidationException
import java.util.Locale
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.settings.ManageAccountFragment
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.UIHelper

class ChangeEmailUtil {

    companion object {
        /**
         * Used as the tag for Log output and for QoSLogger exception reports from both dialogs.
         */
        private var tag = "chgEmailUtil"

        /**
         * Builds the code-entry dialog that completes the change; it is only opened from
         * showChangeEmailDialog, after the service has reported where a code was delivered.
         */
        private fun showVerifyEmailDialog(
            context : Context,
            layoutInflater : LayoutInflater,
            destination: String,
            emailAddressEntered: String,
            listener : ManageAccountFragment.OnFragmentInteractionListener,
            supportFragmentManager : FragmentManager) {

            // Convert email address to lowercase
            val emailAddress = emailAddressEntered.toLowerCase(Locale.ROOT)

            val alertDialogView = layoutInflater.inflate(R.layout.verify_email_dialog,null)
            alertDialogView.layoutParams = LinearLayout.LayoutParams(120,LinearLayout.LayoutParams.WRAP_CONTENT)
            val dialogTitle = alertDialogView.findViewById(R.id.dialog_title) as TextView
            val dialogMessage = alertDialogView.findViewById(R.id.tv_msg) as TextView
            dialogMessage.text = context.getString(R.string.please_enter_the_verification_code_that_has_been_sent_to_your_email_address)
            val verificationCodeTextView = alertDialogView.findViewById(R.id.verificationCodeTextView) as EditText
            val button = alertDialogView.findViewById(R.id.btn_ok) as Button
            button.text = context.getString(R.string.verify_email).toUpperCase(Locale.ROOT)
            val dialog = AlertDialog.Builder(context).create()

            dialog.setView(alertDialogView)
            // The window background is made transparent so only the inflated layout's own drawing
            // is visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is shown before the click handling is attached, so the views below
            // already belong to a live window.
            dialog.show()

            // The click listener handed to UIHelper.makeMeShake holds the whole confirm flow; each
            // click starts a fresh confirmation request.
            UIHelper.makeMeShake(context,alertDialogView,button,dialogTitle,object: View.OnClickListener {
                override fun onClick(v : View?) {
                    // The progress animation is posted to the UI thread before the network call so
                    // the button reacts at once.
                    ThreadUtils.runOnUiThread(object : Runnable {
                        override fun run() {
                            UIHelper.startProgressAnimationButton(context,button)
                        }
                    })
                    val email = AWSMobileClient.getInstance()
                    // The typed code is sent without any local check, so a blank or wrong code is
                    // only caught when the service answers through onError below.
                    email.confirmVerifyUserAttribute(
                        "email",
                        verificationCodeTextView.text.toString(),
                        object: Callback<Void> {
                            override fun onResult(result: Void?) {
                                AWSMobileClient.getInstance().updateUserAttributes(
                                mapOf("email" to emailAddress, "custom:verified_email" to emailAddress),
                                object: Callback<List<UserCodeDeliveryDetails>>{
                                    override fun onResult(result: List<UserCodeDeliveryDetails>?) {
                                        // A plain result from this second update is only logged;
                                        // the success steps run only from the
                                        // UserLambdaValidationException branch in onError.
                                        Log.e(tag,"Should not get here")
                                    }
                                    override fun onError(e: Exception?) {
                                        ThreadUtils.runOnUiThread(object: Runnable{
                                            override fun run() {
                                                // The update is reported through this exception once the new address is stored
                                                if(e is UserLambdaValidationException){
                                                    // Success path: the code dialog closes before the
                                                    // cached info and the listener are updated.
                                                    dialog.dismiss()
                                                    // Requires MySingleton to already hold the user
                                                    // config; a null there throws at this point.
                                                    val userInfo = MySingleton.getUsrConfigInfo()!!.userInfo
                                                    userInfo.email = emailAddress
                                                    // The cache is saved before the listener is told, so
                                                    // anything the listener reads from the cache already
                                                    // sees the new address.
                                                    CacheUtil.saveUserInfo(context,userInfo)
                                                    // Passes the lowercased address, matching what was
                                                    // written to the user attributes.
                                                    listener.emailChanged(emailAddress)
                                                    val successDialog = CustomDialog()
                                                    successDialog.setConfirmButtonText(
                                                        context.resources.getString(
                                                            R.string.ok_label))
                                                    successDialog.setErrorTitle("${context.getString(R.string.email).toUpperCase(Locale.ROOT)} ${context.getString(R.string.updated).toUpperCase(Locale.ROOT)}")
                                                    successDialog.setErrorMessage(context.getString(R.string.email_change_successful))
                                                    successDialog.show(supportFragmentManager,"email_change_success")
                                                }else{
                                                    // Any other outcome keeps the code dialog open and
                                                    // stops the spinner so the user can correct the code
                                                    // and press again.
                                                    UIHelper.stopProgressAnimationButton(button)
                                                    val errorLayout = alertDialogView.findViewById(R.id.errorLayout) as LinearLayout
                                                    val errorText = alertDialogView.findViewById(R.id.errorText) as TextView
                                                    errorLayout.visibility = View.VISIBLE
                                                    // In the AWS SDK, service exceptions such as
                                                    // CodeMismatchException extend
                                                    // AmazonClientException, so the specific case must
                                                    // come first or a wrong code would show the
                                                    // connection message.
                                                    when (e) {
                                                        is CodeMismatchException -> errorText.text = context.getString(
                                                            R.string.invalid_information_entered, context.getString(R.string.verification_code).toLowerCase(Locale.ROOT))
                                                        is AmazonClientException -> errorText.text = context.getString(
                                                            R.string.could_not_connect_check_connection)
                                                        else -> {
                                                            errorText.text = context.getString(R.string.unknown_error_try_again)
                                                            // Only unexpected exception types are sent to
                                                            // QoSLogger; the known cases show a message without
                                                            // a report.
                                                            QoSLogger.logException(context,tag,e!!)
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                    }
                                })



                            }

                            // Failure of the code confirmation itself; the dialog stays open with
                            // an inline error.
                            override fun onError(e: Exception?) {
                                ThreadUtils.runOnUiThread(object: Runnable{
                                    override fun run() {
                                        UIHelper.stopProgressAnimationButton(button)
                                        val errorLayout = alertDialogView.findViewById(R.id.errorLayout) as LinearLayout
                                        val errorText = alertDialogView.findViewById(R.id.errorText) as TextView
                                        errorLayout.visibility = View.VISIBLE

                                            // An expired code gets the same "invalid verification
                                            // code" text as a wrong one. The specific cases come
                                            // before AmazonClientException because the service
                                            // exceptions are subclasses of it.
                                            when(e) {
                                                is CodeMismatchException,
                                                is ExpiredCodeException ->
                                                    errorText.text = context.getString(
                                                        R.string.invalid_information_entered,
                                                        context.getString(R.string.verification_code)
                                                            .toLowerCase(Locale.ROOT))
                                                is LimitExceededException -> errorText.text =
                                                    context.getString(R.string.too_many_attempts)
                                                is AmazonClientException -> errorText.text =
                                                    context.getString(R.string.could_not_connect_check_connection)
                                                else -> {
                                                    errorText.text = context.getString(R.string.unknown_error_try_again)
                                                    // Unrecognised errors are both shown as a generic
                                                    // message and reported to QoSLogger.
                                                    QoSLogger.logException(context,tag,e!!)
                                                }
                                            }

                                    }
                                })
                            }
                        }
                        )
                }
            })
        }

        fun showChangeEmailDialog(context : Context,changeListner :  ManageAccountFragment.OnFragmentInteractionListener,supportFragmentManager : FragmentManager,currentVerifiedEmail : String){
            val inflater = LayoutInflater.from(context)
            val alertDialogView = inflater.inflate(R.layout.change_email_dialog,null)
            alertDialogView.layoutParams = LinearLayout.LayoutParams(120,LinearLayout.LayoutParams.WRAP_CONTENT)
            val dialogTitle = alertDialogView.findViewById(R.id.dialog_title) as TextView
            val dialogMessage = alertDialogView.findViewById(R.id.tv_msg) as TextView
            dialogMessage.text = context.resources.getText(R.string.change_email_heading)
            val emailEditText = alertDialogView.findViewById(R.id.tv_email_address) as EditText
            dialogMessage.text = context.resources.getText(R.string.change_email_heading)
            val button = alertDialogView.findViewById(R.id.btn_ok) as Button

            // The dialog is shown before any request is made; it is dismissed only when a
            // verification step is reached.
            val dialog = AlertDialog.Builder(context).create()

            dialog.setView(alertDialogView)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
            // Each press of the button sends a new update request with whatever is in the email
            // field at that moment.
            UIHelper.makeMeShake(context,alertDialogView,button,dialogTitle,object: View.OnClickListener {
                override fun onClick(v : View?) {
                    ThreadUtils.runOnUiThread(object : Runnable {
                        override fun run() {
                            UIHelper.startProgressAnimationButton(context,button)
                        }
                    })
                    val email = AWSMobileClient.getInstance()
                    email.updateUserAttributes(mapOf("email" to emailEditText.text.toString().toLowerCase(Locale.ROOT),"custom:verified_email" to currentVerifiedEmail),object : Callback<List<UserCodeDeliveryDetails>> {
                        override fun onResult(result: List<UserCodeDeliveryDetails>?) {
                            // A non-empty delivery list means a code was sent. The first entry's
                            // destination is passed on and this dialog is replaced by the code
                            // dialog.
                            if(result!=null && !result.isNullOrEmpty()) {
                                dialog.dismiss()
                                ThreadUtils.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // The email field is read again when the code dialog is
                                        // built, so the address passed on is the field's text at
                                        // that moment, lowercased.
                                        showVerifyEmailDialog(
                                            context,
                                            inflater,
                                            result.first().destination,
                                            emailEditText.text.toString().toLowerCase(Locale.ROOT),
                                            changeListner,
                                            supportFragmentManager
                                        )
                                    }
                                })
                            }else{
                                // No delivery details returned, so request the verification code explicitly
                                AWSMobileClient.getInstance().verifyUserAttribute("email",object: Callback<UserCodeDeliveryDetails>{
                                    // A non-null delivery detail from the explicit request leads
                                    // into the same code dialog as the main path.
                                    override fun onResult(result: UserCodeDeliveryDetails?) {
                                        if(result!=null) {
                                            dialog.dismiss()
                                            ThreadUtils.runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    showVerifyEmailDialog(
                                                        context,
                                                        inflater,
                                                        result.destination,
                                                        emailEditText.text.toString().toLowerCase(Locale.ROOT),
                                                        changeListner,
                                                        supportFragmentManager
                                                    )
                                                }
                                            })
                                        }
                                        else{
                                            // A null delivery detail leaves this dialog open with
                                            // the generic error and is not reported to QoSLogger.
                                            ThreadUtils.runOnUiThread(object: Runnable{
                                                override fun run() {
                                                    UIHelper.stopProgressAnimationButton(button)
                                                    val errorLayout = alertDialogView.findViewById(R.id.errorLayout) as LinearLayout
                                                    val errorText = alertDialogView.findViewById(R.id.errorText) as TextView
                                                    errorLayout.visibility = View.VISIBLE
                                                    errorText.text = context.getString(R.string.unknown_error_try_again)
                                                }
                                            })
                                        }

                                    }

                                    // Failure of the explicit code request; the messages match the
                                    // update's onError below, but unknown types are not reported
                                    // here.
                                    override fun onError(e: Exception?) {
                                        ThreadUtils.runOnUiThread(object : Runnable {
                                            override fun run() {
                                                UIHelper.stopProgressAnimationButton(button)
                                                val errorLayout = alertDialogView.findViewById(R.id.errorLayout) as LinearLayout
                                                val errorText = alertDialogView.findViewById(R.id.errorText) as TextView
                                                errorLayout.visibility = View.VISIBLE

                                                // InvalidParameterException is shown as a bad email
                                                // format. The specific service cases are listed
                                                // before AmazonClientException, their superclass in
                                                // the AWS SDK.
                                                when (e) {
                                                    is InvalidParameterException -> errorText.text =
                                                        context.getString(R.string.invalidEmailFormat)
                                                    is LimitExceededException -> errorText.text =
                                                        context.getString(R.string.too_many_attempts)
                                                    is AmazonClientException -> errorText.text =
                                                        context.getString(R.string.could_not_connect_check_connection)
                                                    else -> errorText.text =
                                                        context.getString(R.string.unknown_error_try_again)
                                                }
                                            }
                                        })
                                    }
                                })
                            }
                        }

                        // Failure of the first attribute update; this dialog stays open with the
                        // spinner stopped so the address can be edited and sent again.
                        override fun onError(e: Exception?) {
                            ThreadUtils.runOnUiThread(object : Runnable {
                                override fun run() {
                                    UIHelper.stopProgressAnimationButton(button)
                                    val errorLayout =
                                        alertDialogView.findViewById(R.id.errorLayout) as LinearLayout
                                    val errorText =
                                        alertDialogView.findViewById(R.id.errorText) as TextView
                                    errorLayout.visibility = View.VISIBLE
                                    // The same ordering rule applies: InvalidParameterException
                                    // and LimitExceededException must stay ahead of the broader
                                    // AmazonClientException case.
                                    when (e) {

                                        is InvalidParameterException -> errorText.text =
                                            context.getString(R.string.invalidEmailFormat)
                                        is LimitExceededException -> errorText.text =
                                            context.getString(R.string.too_many_attempts)
                                        is AmazonClientException -> errorText.text =
                                            context.getString(R.string.could_not_connect_check_connection)
                                        else -> {
                                            errorText.text =
                                                context.getString(R.string.unknown_error_try_again)
                                            // Only exceptions outside the listed types are
                                            // reported, so known user errors do not add QoS noise.
                                            QoSLogger.logException(context, tag, e!!)
                                        }
                                    }
                                }
                            })
                        }
                    })

                }

            })
        }
    }
}

/*
 * Drives the dialogs for sharing one account between users: sending an invite, linking to another
 * account with a PIN, and unlinking. startMultiUserWizard shows a chooser dialog. Its link button
 * leads to showLinkAccountDialog and its shaking share button leads to showShareAccountDialog, and
 * each of these dismisses the chooser it is given before showing its own dialog. Invite, accept
 * and delete calls go through AWSDynamoUtils with callbacks that update the open dialog. Accepting
 * and unlinking then clear the local cache and hand control to listener.startLoginActivity. Every
 * path reads MySingleton.usrConfigInfo with !!, so the user configuration must already be loaded.
 */
package garlatec.parvel2app.utils.account

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentManager

import com.amazonaws.AmazonClientException
import com.thekhaeng.pushdownanim.PushDownAnim

import android.content.Intent

import java.security.InvalidParameterException
import java.util.Locale

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.ManageMultiUserActivity
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.settings.LoggedInSettingsFragment
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncInviteCreatedCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

/**
 * Has no instance state or members; all behaviour lives in companion functions called directly on
 * the class.
 */
class MultiUserWizardInitializer {
    companion object {
        /**
         * Used as the QoS logging tag, and only for unknown invite-creation failures.
         */
        private const val tag = "multiUserWizard"

        // step two (accept link request) of multi-user setup wizard
        private fun showLinkAccountDialog(context: Context, supportFragmentManager: FragmentManager, listener: LoggedInSettingsFragment.OnFragmentInteractionListener, existingAlertDialog: AppCompatDialog, layoutInflater: LayoutInflater) {

            // kill the first setup multi user dialog
            existingAlertDialog.dismiss()

            // inflate a new dialog from layout xml
            val view =  layoutInflater.inflate(R.layout.setup_multiuser_link_dialog, null)
            // The int constructor takes raw pixels, so the width is 120 px whatever the screen
            // density; the height wraps the content.
            view.layoutParams =
                LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)

            // instantiate dialog alert views
            val msgView: TextView = view.findViewById(R.id.tv_msg)
            msgView.text = context.resources.getText(R.string.setup_multiuser_enter_pin)

            val msg2View: TextView = view.findViewById(R.id.tv_msg2)
            msg2View.text = context.resources.getText(R.string.setup_multiuser_link_note)

            // build a new dialog
            val dialog = AlertDialog.Builder(context).create()

            // The button, PIN field and error views are captured by the click listener and the AWS
            // callback below, so those callbacks update this same dialog.
            val button: Button = view.findViewById(R.id.btn_ok)
            val pinTextView: TextView = view.findViewById(R.id.pin)
            val errorLayout: LinearLayout = view.findViewById(R.id.errorLayout)
            val errorText: TextView = view.findViewById(R.id.errorText)
            // A failed check or a failed request leaves this dialog open, so the user can edit the
            // PIN and tap again.
            button.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {

                    // data validation
                    if (pinTextView.text.length != 4) {
                        errorLayout.visibility = View.VISIBLE
                        errorText.text = context.getString(R.string.invalid_information_entered, "pin code")
                        return
                    }

                    // ok, it looks legit, set dialog to loading state
                    UIHelper.startProgressAnimationButton(context, button)

                    // make the request to aws
                    AWSDynamoUtils.acceptMultiUserInvite(MySingleton.usrConfigInfo!!, pinTextView.text.toString(), object: AWSDynamoDBAsyncUpdateCallback {
                        // Runs only when the server accepts the PIN. It clears the cache, closes
                        // the PIN dialog, logs the event and shows a restart notice, in that
                        // order.
                        override fun onCompleted() {

                            // delete all cache
                            CacheUtil.deleteAllLocalCache(context)

                            // kill dialog cause we done
                            dialog.dismiss()

                            // log analytics event
                            MySingleton.firebaseAnalytics.logEvent("share_account_invite_accepted", MySingleton.attributionSource?.bundle)

                            // construct a dialog that tells the user to restart the app
                            val customDialog = CustomDialog()
                            customDialog.confirmButtonText =  context.getString(R.string.btn_continue)
                            customDialog.errorTitle = context.getString(R.string.configuration_success).toUpperCase(Locale.ROOT)
                            customDialog.errorMessage = context.getString(R.string.app_will_restart_to_apply_new_config)
                            // Confirm and dismiss do the same thing, so however the notice is
                            // closed, the cache is cleared and the login screen starts.
                            customDialog.dialogCallback = object : DialogCallback {
                                override fun onDialogConfirm(view: View) {
                                    // delete all cache
                                    customDialog.dismiss()
                                    // The cache is cleared a second time here, after the one in
                                    // onCompleted, just before the login activity starts.
                                    CacheUtil.deleteAllLocalCache(context)
                                    listener.startLoginActivity()
                                }

                                override fun onDialogDismiss(view: View?) {
                                    // delete all cache
                                    customDialog.dismiss()
                                    CacheUtil.deleteAllLocalCache(context)
                                    listener.startLoginActivity()
                                }
                            }
                            // The tag names this dialog fragment within supportFragmentManager.
                            customDialog.show(supportFragmentManager, "APP_RESTART")
                        }

                        // The spinner is stopped first so the button works again for a retry; the
                        // dialog stays open with the error shown.
                        override fun onFailure(exception: Exception) {
                            // stop spinner
                            UIHelper.stopProgressAnimationButton(button)

                            // InvalidParameterException is treated as a wrong PIN and
                            // AmazonClientException as a connection problem. Any other exception
                            // gets the generic retry message, and none of them is logged.
                            when (exception) {
                                is InvalidParameterException -> {
                                    // pin code is not a match
                                    errorLayout.visibility = View.VISIBLE
                                    errorText.text = context.getString(R.string.invalid_information_entered, "pin code")
                                }
                                is AmazonClientException -> {
                                    // could not reach the service
                                    errorLayout.visibility = View.VISIBLE
                                    errorText.text = context.getString(R.string.could_not_connect_check_connection)
                                }
                                else -> {
                                    // unknown error
                                    errorLayout.visibility = View.VISIBLE
                                    errorText.text = context.getString(R.string.unknown_error_try_again)
                                }
                            }
                        }
                    })
                }
            })
            // The view must be set before show(). Otherwise the dialog would appear without the
            // inflated layout.
            dialog.setView(view)
            // The !! depends on the dialog window existing after create(). A transparent
            // background removes the default dialog frame, so only the inflated layout is drawn.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

        // step one (invite someone) of multi-user setup wizard
        fun showShareAccountDialog(context: Context, existingAlertDialog: AppCompatDialog?, layoutInflater: LayoutInflater) {

            // kill the first setup multi user dialog
            existingAlertDialog?.dismiss()

            // inflate a new dialog from layout xml
            val view =  layoutInflater.inflate(R.layout.setup_multiuser_share_dialog, null)
            view.layoutParams =
                LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)

            // instantiate dialog alert views
            val msgView: TextView = view.findViewById(R.id.tv_msg)
            msgView.text = context.resources.getText(R.string.setup_multiuser_enter_email)

            val msg2View: TextView = view.findViewById(R.id.tv_msg2)
            msg2View.text = context.resources.getString(R.string.how_to_create_account)

            // set up the input
            val input: TextView = view.findViewById(R.id.tv_email_address)

            // build a new dialog
            var dialog = AlertDialog.Builder(context).create()

            val shareButton: Button = view.findViewById(R.id.btn_share_account)

            val errorLayout: LinearLayout = view.findViewById(R.id.errorLayout)
            val errorText: TextView = view.findViewById(R.id.errorText)
            shareButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    val guestEmail = input.text.toString().toLowerCase(Locale.ROOT)

                    // data validation 1: guest email is not same as user email
                    if (guestEmail == MySingleton.usrConfigInfo!!.userInfo.email!!.toLowerCase(Locale.ROOT)) {
                        errorLayout.visibility = View.VISIBLE
                        errorText.text = context.getString(R.string.you_cannot_invite_yourself)
                        return
                    }

                    // data validation 2: email is not empty
                    if (input.text.isEmpty()) {
                        errorLayout.visibility = View.VISIBLE
                        errorText.text = context.getString(R.string.invalidEmailFormat)
                        return
                    }

                    // ok, it looks legit, set dialog to loading state
                    UIHelper.startProgressAnimationButton(context, shareButton)

                    // create the invite
                    AWSDynamoUtils.createMultiUserInvite(guestEmail, MySingleton.usrConfigInfo!!.households.first(), object: AWSDynamoDBAsyncInviteCreatedCallback {
                        // On success the share dialog is closed and replaced by a new dialog that
                        // shows the returned PIN.
                        override fun onSuccess(pinCode: String) {

                            // log analytics event
                            MySingleton.firebaseAnalytics.logEvent("share_account_invite_sent", MySingleton.attributionSource?.bundle)

                            // on success, we should give user the pin number
                            dialog.dismiss()

                            // This new dialog is assigned to the same variable, so later reads of
                            // dialog, including the OK listener, see the PIN dialog rather than
                            // the share dialog.
                            dialog = AlertDialog.Builder(context).create()

                            // inflate a new dialog from layout xml
                            val pinCodeView =  layoutInflater.inflate(R.layout.setup_multiuser_pin_dialog, null)

                            // instantiate dialog alert views
                            val pinMsgView: TextView = pinCodeView.findViewById(R.id.tv_msg)
                            pinMsgView.text = context.resources.getText(R.string.setup_multiuser_give_pin)

                            val pinMsg2View: TextView = pinCodeView.findViewById(R.id.tv_msg2)
                            pinMsg2View.text = context.resources.getString(R.string.how_to_pair_account)

                            val pinTextView: TextView = pinCodeView.findViewById(R.id.pin)
                            // Shows the pinCode string exactly as createMultiUserInvite passed it
                            // to the callback.
                            pinTextView.text = pinCode

                            val okButton: Button = pinCodeView.findViewById(R.id.btn_ok)
                            okButton.setOnClickListener(object : View.OnClickListener {
                                // accountIsShared is set only by this tap. Closing the PIN dialog
                                // any other way leaves the flag unchanged and does not open the
                                // management screen.
                                override fun onClick(view: View?) {

                                    // destroy the pin window
                                    dialog.dismiss()

                                    // set account shared to true
                                    MySingleton.usrConfigInfo!!.accountIsShared = true

                                    // now start the activity
                                    val intent = Intent(context, ManageMultiUserActivity::class.java)
                                    // SINGLE_TOP reuses ManageMultiUserActivity if it is already
                                    // at the top of the task instead of stacking a second copy.
                                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    context.startActivity(intent)
                                }
                            })
                            dialog.setView(pinCodeView)
                            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            dialog.show()
                        }

                        // Called when the invite request reports that no account has that email.
                        // The share dialog stays open with the spinner stopped so a corrected
                        // address can be sent.
                        override fun onEmailInvalid() {
                            // stop spinner
                            UIHelper.stopProgressAnimationButton(shareButton)

                            // email is not a match
                            errorLayout.visibility = View.VISIBLE
                            errorText.text = context.getString(R.string.no_account_with_that_email)
                        }

                        override fun onFailure(exception: Exception) {
                            // stop spinner
                            UIHelper.stopProgressAnimationButton(shareButton)

                            // The error area is shown before the branch because both branches only
                            // differ in the text they set.
                            errorLayout.visibility = View.VISIBLE
                            when (exception) {
                                is AmazonClientException -> {
                                    errorText.text = context.getString(R.string.could_not_connect_check_connection)
                                }
                                else -> {
                                    errorText.text = context.getString(R.string.unknown_error_try_again)
                                    // Only unexpected failures are sent to QoSLogger; connection
                                    // errors just show a message.
                                    QoSLogger.logException(context, tag, "Could not create invite.", exception)
                                }
                            }
                        }
                    })
                }
            })

            // The share dialog is shown only after its listener is wired, so a tap always has a
            // handler.
            dialog.setView(view)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

        /**
         * Two-stage flow: a confirm dialog, then deleteAccountLink. Success clears the cache and
         * goes to login; failure shows an error dialog and stays put. Cancelling only closes the
         * dialog.
         */
        fun startUnlinkAccountWizard(context: Context, supportFragmentManager: FragmentManager, listener: LoggedInSettingsFragment.OnFragmentInteractionListener) {

            // construct a dialog that asks the user to confirm unpairing
            val customDialog = CustomDialog()
            customDialog.confirmButtonText =  context.getString(R.string.unpair_account).toUpperCase(Locale.ROOT)
            customDialog.dismissButtonText =  context.getString(R.string.cancel).toUpperCase(Locale.ROOT)
            customDialog.errorTitle = context.getString(R.string.unpair_account).toUpperCase(Locale.ROOT) + "?"
            customDialog.errorMessage = context.getString(R.string.are_you_sure_you_want_to_unpair_account)
            customDialog.dialogCallback = object : DialogCallback {
                override fun onDialogConfirm(view: View) {
                    // The confirm dialog is closed before the request starts. Nothing on screen
                    // shows progress until a callback fires.
                    customDialog.dismiss()

                    // delete the link
                    AWSDynamoUtils.deleteAccountLink(MySingleton.usrConfigInfo!!, object: AWSDynamoDBAsyncUpdateCallback {
                        override fun onCompleted() {
                            // The cache is cleared before startLoginActivity, so the login flow
                            // does not see data from the removed link.
                            CacheUtil.deleteAllLocalCache(context)
                            listener.startLoginActivity()
                        }

                        // Failures show a message and keep the user on the current screen. The
                        // login screen is only started by onCompleted.
                        override fun onFailure(exception: Exception) {
                            val errorDialog = CustomDialog()
                            errorDialog.confirmButtonText = context.getString(R.string.btn_continue)
                            errorDialog.errorTitle = context.getString(R.string.unpair_account).toUpperCase(Locale.ROOT)
                            // AmazonClientException means a connection message; any other
                            // exception gets the generic retry text.
                            errorDialog.errorMessage = if (exception is AmazonClientException) context.getString(R.string.could_not_connect_check_connection) else context.getString(R.string.unknown_error_try_again)
                            // Both buttons only close the error dialog, so the user stays on the
                            // current screen and can start the unpair again.
                            errorDialog.dialogCallback = object : DialogCallback {
                                override fun onDialogConfirm(view: View) {
                                    errorDialog.dismiss()
                                }

                                override fun onDialogDismiss(view: View?) {
                                    errorDialog.dismiss()
                                }
                            }
                            errorDialog.show(supportFragmentManager, "UNPAIR_ERROR")
                        }
                    })
                }

                override fun onDialogDismiss(view: View?) {
                    customDialog.dismiss()
                }
            }
            // The confirm dialog is added under the tag "APP_RESTART", the same tag the link flow
            // uses for its restart notice.
            customDialog.show(supportFragmentManager, "APP_RESTART")
        }

        /**
         * Entry point of the wizard. It builds the chooser dialog and wires its two buttons. The
         * chooser is passed to the next step as the dialog to dismiss.
         */
        fun startMultiUserWizard(context: Context, supportFragmentManager: FragmentManager, listener: LoggedInSettingsFragment.OnFragmentInteractionListener) {
            // inflate a new dialog from layout xml
            val inflater = LayoutInflater.from(context)
            // Inflated with a null parent, so root layout params from the XML are not applied; the
            // layoutParams set on the next line are used instead.
            val view =  inflater.inflate(R.layout.setup_multiuser_dialog, null)
            view.layoutParams = LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)

            // instantiate dialog alert views
            val titleView: TextView = view.findViewById(R.id.dialog_title)
            val msgView: TextView = view.findViewById(R.id.tv_msg)
            msgView.text = context.resources.getText(R.string.setup_multiuser_heading)

            val msg2View: TextView = view.findViewById(R.id.tv_msg2)
            msg2View.text = context.resources.getText(R.string.setup_multiuser_message)

            // The share button is wired later through UIHelper.makeMeShake instead of a listener
            // set here.
            val shareButton: Button = view.findViewById(R.id.btn_share_account)
            val linkButton: Button = view.findViewById(R.id.btn_link_account)

            // build a new dialog
            val dialog = AlertDialog.Builder(context).create()
            // PushDownAnim scales the button to 90% while it is pressed and carries the click
            // listener.
            PushDownAnim.setPushDownAnimTo(linkButton)
                .setScale(.9f)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The this@Companion label reaches the companion's private
                        // showLinkAccountDialog from inside the anonymous listener. The chooser
                        // dialog and inflater are passed so the link step can dismiss the chooser
                        // and reuse the inflater.
                        this@Companion.showLinkAccountDialog(context, supportFragmentManager, listener, dialog, inflater)
                    }
                })
            dialog.setView(view)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // The dialog is shown before the shake is set up. The view and title are passed to
            // makeMeShake along with the button and its click handler.
            dialog.show()

            // shake animation for the share button, which opens the share dialog when tapped
            UIHelper.makeMeShake(
                context,
                view,
                shareButton,
                titleView,
                object : View.OnClickListener {
                    override fun onClick(clickedView: View?) {
                        // Passes the chooser so showShareAccountDialog dismisses it first. Its
                        // parameter is nullable, so other callers may open the share step with no
                        // prior dialog.
                        showShareAccountDialog(context, dialog, inflater)
                    }
                }
            )
        }
    }
}

/*
 * Shows a dialog that lets a signed-in user change their password through AWSMobileClient. The
 * done button's click handler is handed to UIHelper.makeMeShake with the dialog's views. On click
 * it starts a progress animation, reads both password fields and calls changePassword. On success
 * the dialog closes, the session is signed out globally, and a CustomDialog confirms the change;
 * either answer to it sends the user to login through the fragment listener. On failure an error
 * row inside the same dialog shows a message chosen by exception type, so the user can edit the
 * fields and retry.
 */
package garlatec.parvel2app.utils.account

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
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
import com.amazonaws.mobile.client.SignOutOptions
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import java.util.Locale
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.settings.ManageAccountFragment
import garlatec.parvel2app.utils.UIHelper

class ChangePasswordUtil {

    companion object {
        /**
         * Passed to QoSLogger.logException, which happens only for errors that match no known
         * exception type.
         */
        var tag = "chgPasswordUtil"

        /**
         * Builds and shows the dialog at once. The fragment manager is used later, when the
         * success callback arrives, to show the confirmation dialog.
         */
        fun showChangePasswordDialog(
            context: Context,
            listener: ManageAccountFragment.OnFragmentInteractionListener,
            supportFragmentManager: FragmentManager
        ) {

            // The view is inflated without a parent, so the XML root's layout attributes are not
            // applied; layout params are set by hand below.
            val mDialogView: View =
                LayoutInflater.from(context).inflate(R.layout.change_password, null)

            val layoutParams = LinearLayout.LayoutParams(
                120,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            mDialogView.layoutParams = layoutParams

            val title = mDialogView.findViewById(R.id.dialog_title) as TextView
            val msg = mDialogView.findViewById(R.id.tv_msg) as TextView
            // getText keeps any styling in the password format resource, which getString would
            // drop.
            msg.text = context.resources.getText(R.string.password_format)

            val btnDone = mDialogView.findViewById(R.id.btn_ok) as Button
            // Locale.ROOT makes the uppercasing independent of the device language's casing rules.
            btnDone.setText(context.getString(R.string.done).uppercase(Locale.ROOT))

            val mBuilder = AlertDialog.Builder(context).create()
            mBuilder.setView(mDialogView)
            val window: Window? = mBuilder.getWindow()
            // Clearing the window background lets the inflated layout's own background show
            // instead of the default dialog frame.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mBuilder.show()
            // The fields are read when the button is clicked, not when the dialog is built, so
            // each retry sends whatever is typed at that moment.
            UIHelper.makeMeShake(context, mDialogView, btnDone, title, View.OnClickListener {

                // Only onError stops this animation; on success the whole dialog is dismissed
                // instead.
                UIHelper.startProgressAnimationButton(context, btnDone)

                val oldPassword: EditText = mDialogView.findViewById(R.id.et_old_password)
                val newPassword: EditText = mDialogView.findViewById(R.id.et_new_password)

                // The result arrives through a Callback that may run off the main thread, which is
                // why every view change below is posted with ThreadUtils.runOnUiThread.
                AWSMobileClient.getInstance().changePassword(
                    oldPassword.text.toString(),
                    newPassword.text.toString(),
                    object : Callback<Void> {
                        override fun onResult(result: Void?) {
                            ThreadUtils.runOnUiThread(Runnable { mBuilder.dismiss() })
                            // A global sign-out ends the user's session everywhere, not just on
                            // this device. The confirmation dialog is posted only after this call
                            // returns.
                            AWSMobileClient.getInstance().signOut(
                                SignOutOptions.builder().signOutGlobally(true).build()
                            )
                            ThreadUtils.runOnUiThread(Runnable {
                            val customDialog = CustomDialog()
                            customDialog.setConfirmButtonText(context.resources.getString(R.string.ok_label))
                            customDialog.setErrorTitle(
                                context.getString(R.string.password)
                                    .uppercase(Locale.ROOT) + " " + context.getString(R.string.updated).uppercase(
                                    Locale.ROOT
                                )
                            )
                            customDialog.setErrorMessage(context.getString(R.string.password_update_successfull))
                            // Confirm and dismiss both close the dialog and open the login screen,
                            // since the user is already signed out at this point.
                            customDialog.setDialogCallback(object : DialogCallback {
                                override fun onDialogConfirm(view: View) {
                                    customDialog.dismiss()
                                    listener.startLoginActivity();
                                }

                                override fun onDialogDismiss(view: View?) {
                                    customDialog.dismiss()
                                    listener.startLoginActivity();
                                }
                            })
                            // The tag identifies this dialog in the fragment manager.
                            customDialog.show(
                                supportFragmentManager,
                                "password_change_success"
                            )
                            })
                        }

                        override fun onError(e: Exception?) {
                            ThreadUtils.runOnUiThread(Runnable {
                                UIHelper.stopProgressAnimationButton(btnDone)
                                // The error views belong to the still-open change-password dialog.
                                // Once made visible, the error row stays visible on later
                                // attempts; only its text is replaced.
                                val errorLayout = mDialogView.findViewById(R.id.errorLayout) as LinearLayout
                                val errorText = mDialogView.findViewById(R.id.errorText) as TextView
                                errorLayout.setVisibility(View.VISIBLE)
                                // Branch order matters because the Cognito exceptions extend
                                // AmazonServiceException, which extends AmazonClientException. If
                                // that branch came first, a wrong old password
                                // (NotAuthorizedException) would be reported as a connection
                                // problem.
                                when (e) {
                                    is NotAuthorizedException ->
                                        errorText.text =
                                            context.getString(
                                                R.string.invalid_information_entered,
                                                context.getString(R.string.old_password_label)
                                            )
                                    is LimitExceededException ->
                                        errorText.text =
                                            context.getString(R.string.too_many_attempts)
                                    is InvalidParameterException, is InvalidPasswordException ->
                                        errorText.text =
                                            context.getString(R.string.password_does_not_statisfy_requirements)
                                    is AmazonClientException ->
                                        errorText.text =
                                            context.getString(R.string.could_not_connect_check_connection)
                                    else -> {
                                        errorText.text =
                                            context.getString(R.string.unknown_error_try_again)
                                        // Only unrecognised errors are logged; the known cases are
                                        // shown to the user and not logged.
                                        QoSLogger.logException(context,tag,e!!)
                                    }
                                }
                            })
                        }
                    })
            })
        }
    }
}

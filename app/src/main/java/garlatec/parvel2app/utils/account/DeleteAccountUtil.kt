/*
 * Shows a confirmation dialog for deleting the account and, on confirm, deletes in two stages:
 * first the user's records through AWSDynamoUtils.deleteAccount, then the Cognito user pool user
 * through deleteUserInBackground. The first dialog stays open, with its confirm button animating,
 * until one of the async callbacks dismisses it. Every outcome ends by calling
 * listener.startLoginActivity. A full success also wipes the local cache, signs out, and shows a
 * second dialog before login starts.
 */
package garlatec.parvel2app.utils.account

import android.content.Context
import android.view.View
import android.widget.Button

import androidx.fragment.app.FragmentManager

import java.util.Locale

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.settings.ManageAccountFragment
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class DeleteAccountUtil {
    companion object {
        private var tag = "deleteAccUtil"
        /**
         * Nothing is deleted until the user confirms; context supplies the strings and the Cognito
         * pool, and supportFragmentManager hosts both dialogs.
         */
        fun showDeleteAccountDialog(
                context: Context,
                userConfigInfo: UserConfigInfo,
                listener: ManageAccountFragment.OnFragmentInteractionListener,
                supportFragmentManager: FragmentManager
        ) {
            val dialog = CustomDialog()
            dialog.errorTitle = "${context.getString(R.string.delete_account).toUpperCase(Locale.ROOT)}?"
            dialog.errorMessage = context.getString(R.string.are_you_sure_you_want_to_perform_action_cannot_be_undone, context.getString(R.string.delete_account))
            dialog.confirmButtonText = context.getString(R.string.yes_delete_my_account)
            dialog.dismissButtonText = context.getString(R.string.cancel)
            dialog.dialogCallback = object : DialogCallback {
                override fun onDialogConfirm(view: View) {

                    // The cast assumes CustomDialog passes its confirm Button as the view.
                    UIHelper.startProgressAnimationButton(context, view as Button)
                    AWSDynamoUtils.deleteAccount(userConfigInfo, object : AWSDynamoDBAsyncUpdateCallback {
                        override fun onCompleted() {
                            // The pool's current user is the one deleted below.
                            val userPool = CognitoUserPool(context, AWSMobileClient.getInstance().configuration)
                            val currentUser = userPool.currentUser
                            // Reached only after the DynamoDB stage succeeds, so the user pool
                            // account is never removed while the records remain.
                            currentUser.deleteUserInBackground(object : GenericHandler {
                                override fun onSuccess() {

                                    dialog.dismiss()
                                    // The cache is cleared before sign-out, so no local user data
                                    // survives the deleted account.
                                    CacheUtil.deleteAllLocalCache(context)

                                    // Sign out the Cognito User Pools user
                                    AWSMobileClient.getInstance().signOut()

                                    val dialog2 = CustomDialog()
                                    dialog2.confirmButtonText = context.resources.getString(R.string.ok_label).toUpperCase(Locale.ROOT)

                                    dialog2.errorTitle = "${context.getString(R.string.account_label
                                    ).toUpperCase(Locale.ROOT)}" + " " + "${context.getString(R.string.deleted).toUpperCase(Locale.ROOT)}"
                                    dialog2.errorMessage = context.getString(R.string.app_will_restart_to_apply_new_config)
                                    dialog2.confirmButtonText = context.getString(R.string.ok_label)

                                    // Both buttons dismiss and go to login, so the app never
                                    // returns to screens of the deleted account.
                                    dialog2.dialogCallback = object : DialogCallback {
                                        override fun onDialogConfirm(view: View) {
                                            dialog2.dismiss()
                                            listener.startLoginActivity()
                                        }

                                        override fun onDialogDismiss(view: View?) {
                                            dialog2.dismiss()
                                            listener.startLoginActivity()
                                        }

                                    }
                                    dialog2.show(supportFragmentManager, "delete_success")
                                }

                                // Even when the user pool deletion fails, the cache is wiped and
                                // the session signed out before login. The exception is logged
                                // only if non-null because the handler's parameter is nullable.
                                override fun onFailure(exception: java.lang.Exception?) {
                                    dialog.dismiss()
                                    if (exception != null) {
                                        QoSLogger.logException(context, tag, "Could not delete account", exception)
                                    }
                                    CacheUtil.deleteAllLocalCache(context)
                                    AWSMobileClient.getInstance().signOut()
                                    listener.startLoginActivity()
                                }
                            })
                        }

                        // A DynamoDB failure logs and goes to login without clearing the cache or
                        // signing out, and the Cognito user is left untouched.
                        override fun onFailure(exception: java.lang.Exception) {
                            dialog.dismiss()
                            QoSLogger.logException(context, tag, "Could not delete account", exception)
                            listener.startLoginActivity()
                        }
                    })
                }

                // Cancel only closes the dialog; no deletion has started at this point.
                override fun onDialogDismiss(view: View?) {
                    dialog.dismiss()
                }

            }
            dialog.show(supportFragmentManager, "delete_account")
        }
    }
}

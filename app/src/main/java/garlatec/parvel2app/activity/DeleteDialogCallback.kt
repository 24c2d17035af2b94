/*
 * Handles the two buttons of the delete confirmation dialog. Confirming does a soft delete: the
 * activity's current UserEventRoom is flagged as deleted and unsynchronised and gets a fresh entry
 * timestamp. It is then passed to UserEventsUtil along with the listener's household. When that
 * call completes or fails, the dialog is dismissed and the activity finishes. Dismissing only
 * closes the dialog.
 */
package garlatec.parvel2app.activity

import android.view.View
import android.widget.Button
import garlatec.parvel2app.Config
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.ToastUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

internal class DeleteDialogCallback(
        private val listener: DeleteClickListener,
        private val dialog: CustomDialog) : DialogCallback {
    override fun onDialogConfirm(view: View) {
        val okBtn = view.findViewById<Button>(R.id.btn_ok)
        // The confirm button is disabled and animated so a second tap does not start another
        // delete while the update runs.
        okBtn.isEnabled = false
        UIHelper.startProgressAnimationButton(listener.activity, okBtn)
        if (listener.activity.userEventRoom != null) {
            listener.activity.userEventRoom?.apply {
                entryTimeStamp = Config.getStandardTimeUTCString()
                isSynchronized = false
                isDeleted = true
            }
            // The toast is shown before the update reports back, so it appears whatever the
            // outcome.
            ToastUtil.showToastMessage(listener.activity, listener.activity.getString(R.string.sleep_session_deleted))
            // update sleep session
            UserEventsUtil.logNewOrUpdateUserEvent(listener.activity,
                    listener.activity.userEventRoom!!, listener.household,
                    object : AWSDynamoDBAsyncUpdateCallback {
                override fun onCompleted() {
                    dialog.dismiss()
                    listener.activity.finish()
                }

                // Failure ends the screen just like success, and the exception is not reported
                // here.
                override fun onFailure(exception: Exception) {
                    dialog.dismiss()
                    listener.activity.finish()
                }
            })
        }
    }

    override fun onDialogDismiss(view: View?) {
        dialog.dismiss()
    }
}

/*
 * Opens a confirmation dialog for deleting the sleep session that is being edited. The dialog's
 * title, message and button texts come from string resources, and DeleteDialogCallback handles its
 * buttons.
 */
package garlatec.parvel2app.activity

import android.view.View
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Household

internal open class DeleteClickListener(
        val activity: AddModifySleepSessionEventActivity,
        val household: Household) : View.OnClickListener {
    override fun onClick(view: View) {
        // add delete sleep session dialog
        val activity = this.activity // the dialog's own getActivity() would win inside apply
        val dialog = CustomDialog().apply {
            errorTitle = activity.getString(R.string.delete_sleep_session)
            errorMessage = activity.getString(R.string.are_you_sure_that_you_want_to_delete_this_sleep_session)
            confirmButtonText = activity.getString(R.string.delete)
            dismissButtonText = activity.getString(R.string.cancel)
            // The callback gets this listener, which gives it the activity and household, and the
            // dialog itself so it can dismiss it.
            dialogCallback = DeleteDialogCallback(this@DeleteClickListener, this)
        }
        // Pending fragment transactions are flushed first. The dialog is then added with state
        // loss allowed, so the commit does not throw if the activity's state was already saved.
        activity.supportFragmentManager.executePendingTransactions()
        activity.supportFragmentManager.beginTransaction()
                .add(dialog, "delete_session")
                .commitAllowingStateLoss()
    }
}

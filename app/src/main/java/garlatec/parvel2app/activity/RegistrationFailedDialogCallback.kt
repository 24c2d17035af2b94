/*
 * Closes the registration-failed dialog and resumes the device search, doing the same whether the
 * user confirms or dismisses it.
 */
package garlatec.parvel2app.activity

import android.view.View
import garlatec.parvel2app.DialogCallback

class RegistrationFailedDialogCallback(private val addUnitActivity: AddUnitActivity): DialogCallback {
    override fun onDialogConfirm(view: View) {
        if (addUnitActivity.registrationFailedDialog != null) {
            // Dismissal is skipped while the activity is finishing, but the reference is still
            // cleared so the dialog is not held or closed twice.
            if (!addUnitActivity.isFinishing()) {
                addUnitActivity.registrationFailedDialog!!.dismiss()
            }
            addUnitActivity.registrationFailedDialog = null
        }
        // Searching restarts only for a live activity.
        if (!addUnitActivity.isFinishing()) {
            addUnitActivity.restartSearchingForUnits()
        }
    }

    override fun onDialogDismiss(view: View?) {
        if (addUnitActivity.registrationFailedDialog != null) {
            if (!addUnitActivity.isFinishing()) {
                addUnitActivity.registrationFailedDialog!!.dismiss()
            }
            addUnitActivity.registrationFailedDialog = null
        }
        if (!addUnitActivity.isFinishing()) {
            addUnitActivity.restartSearchingForUnits()
        }
    }

}

/*
 * Dialog callback for MonitorFragment. When the dialog is confirmed, it starts the multi-user
 * wizard with the fragment's context and its MainActivity's support fragment manager. Dismissing
 * the dialog does nothing.
 */
package garlatec.parvel2app

import android.content.Context
import android.view.View

import garlatec.parvel2app.utils.account.MultiUserWizardInitializer

class MonitorFragmentOnResume3(val fragment: MonitorFragment): DialogCallback {
    override fun onDialogConfirm(view: View) {
        val applicationContext: Context = fragment.requireContext()
        // The fragment must be attached and its mainActivity must be non-null, because the `!!`
        // throws otherwise.
        val mainActivity = this.fragment.mainActivity!!
        val supportFragmentManager = mainActivity.supportFragmentManager
        MultiUserWizardInitializer.startMultiUserWizard(applicationContext, supportFragmentManager, MonitorFragmentOnResume3OnDialogConfirm1(this))
    }

    override fun onDialogDismiss(dialog: View?) {
    }
}

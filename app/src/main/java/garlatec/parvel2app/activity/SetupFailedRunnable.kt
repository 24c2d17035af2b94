/*
 * After a failed Wi-Fi setup, closes the setup dialog and shows one registration-failed dialog
 * wired to the activity's retry callback.
 */
package garlatec.parvel2app.activity

import java.util.Locale
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R

internal class SetupFailedRunnable internal constructor(private val callback: RegisterGrowWifiDialogCallback) : Runnable {
    override fun run() {
        // The null check keeps error dialogs from stacking; once registrationFailedDialog is set,
        // later runs do nothing until something clears it.
        if (callback.addUnitActivity.registrationFailedDialog == null) {
            // Wifi setup failed, close the setup dialog
            callback.addUnitActivity.setupWifiDialog!!.dismiss()
            // Show dialog that informs about error
            val dialog = CustomDialog()
            dialog.confirmButtonText = callback.addUnitActivity.getString(R.string.ok_label)
            dialog.errorTitle = callback.addUnitActivity.getString(R.string.setup_wifi_failed).toUpperCase(Locale.ROOT)
            dialog.errorMessage = callback.addUnitActivity.getString(R.string.could_not_find_device)
            // Stored before show so the check above sees it on the next run.
            callback.addUnitActivity.registrationFailedDialog = dialog
            dialog.dialogCallback = callback.addUnitActivity.registrationFailedDialogCallback
            dialog.show(callback.addUnitActivity.supportFragmentManager, "device_lost")
        }
    }
}

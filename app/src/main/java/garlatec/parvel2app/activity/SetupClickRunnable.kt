/*
 * Runs the setup-button action on the UI thread. It closes the wizard dialog and, for non-hub
 * devices, opens the Wi-Fi entry dialog with a success listener that reopens the wizard.
 */
package garlatec.parvel2app.activity

import garlatec.parvel2app.utils.GrowWifiUtil
import garlatec.parvel2app.utils.WifiReceiverActivity
import garlatec.parvel2app.wizards.SetupWifiP2Callback

class SetupClickRunnable(val listener: AddGrowWizardSetupClickListener) : Runnable {

    override fun run() {
        listener.alertDialog.dismiss()
        // Hub devices skip the Wi-Fi credentials step
        if (!listener.isHubDevice) {
            // This is stored before the entry dialog opens because RegisterGrowWifiDialogCallback
            // invokes it on success.
            listener.wizard.addUnitActivity.setupGrowWifiSuccessCallback = SetupGrowSuccessClickListener(
                this
            )
            listener.wizard.addUnitActivity.setupWifiDialog = GrowWifiUtil.showEnterWifiInfo(
                listener.wizard.addUnitActivity as WifiReceiverActivity,
                listener.connection,
                false,
                listener.wizard.addUnitActivity.registerGrowWifiDialogCallback as SetupWifiP2Callback
            )
        }
    }

}

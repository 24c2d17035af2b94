/*
 * Finishes the Wi-Fi entry step. Any received status closes the entry dialog, drops the activity's
 * Wi-Fi receiver and fires the stored success callback. A failure goes to SetupFailedRunnable on
 * the UI thread.
 */
package garlatec.parvel2app.activity

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import garlatec.parvel2app.utils.bluetooth.P2ConnectivityActive
import garlatec.parvel2app.wizards.SetupWifiP2Callback

class RegisterGrowWifiDialogCallback(internal val addUnitActivity: AddUnitActivity):
    SetupWifiP2Callback {
    override fun onStatusReceived(
        status: List<P2ConnectivityActive>,
        localConnectionAvailable: Boolean
    ) {
        addUnitActivity.setupWifiDialog!!.dismiss()
        if (addUnitActivity.activity.wifiBroadcastReceiver != null) {
            addUnitActivity.activity.unregisterReceiver(addUnitActivity.activity.wifiBroadcastReceiver)
        }
        addUnitActivity.activity.wifiBroadcastReceiver = null
        // The status contents are not inspected, and setupGrowWifiSuccessCallback must already be
        // set, as both wizard flows do before opening the dialog.
        addUnitActivity.setupGrowWifiSuccessCallback!!.onClick(null)
    }

    override fun onSetupFailed() {
        ThreadUtils.runOnUiThread(SetupFailedRunnable(this))
    }

}

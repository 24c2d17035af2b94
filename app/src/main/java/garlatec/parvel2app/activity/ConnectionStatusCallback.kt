/*
 * Reacts to the result of the connectivity check started by ShowAddGrowWizardRunnable and picks
 * the next wizard step. A full connection with a local link registers at once. Partial connections
 * show a status panel through GrowWifiUtil.showStatus, using the register and setup listeners
 * stored on the activity. With no usable connection, non-hub devices go to Wi-Fi entry, and
 * success there reopens the wizard. A failed fetch closes the dialog and reports a lost Bluetooth
 * connection.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.GrowWifiUtil
import garlatec.parvel2app.utils.WifiReceiverActivity
import garlatec.parvel2app.utils.bluetooth.P2ConnectivityActive
import garlatec.parvel2app.wizards.CheckP2InternetConnectionCallback
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection
import garlatec.parvel2app.wizards.SetupWifiP2Callback

class ConnectionStatusCallback(
    val wizard: ShowAddGrowWizardRunnable,
    val connection: ConfigureDevicePlayP2WifiCfgConnection,
    val isHubDevice: Boolean,
    val progressBarView: RelativeLayout,
    val statusView: LinearLayout,
    val progressText: TextView,
    val alertDialog: AlertDialog,
    val view: View
) : CheckP2InternetConnectionCallback {
    /**
     * The flags combine with the configured SSID and the hub flag. For example, [WIFI, AWS] with
     * no SSID on a non-hub device fails the first two conditions and lands in the Wi-Fi setup
     * branch.
     */
    override fun onStatusReceived(
        status: List<P2ConnectivityActive>,
        localConnectionAvailable: Boolean
    ) {
        // Fully connected: register right away if the device is reachable locally
        if (status.contains(P2ConnectivityActive.WIFI) &&
            status.contains(P2ConnectivityActive.AWS) &&
            (connection.wifiConfigureSSID != null || isHubDevice)) {
            progressBarView.setVisibility(View.VISIBLE)
            statusView.setVisibility(View.GONE)
            progressText.setText(wizard.addUnitActivity.getString(R.string.registering_device))
            // Without a local link, registration is left to the register button in the status
            // panel.
            if (localConnectionAvailable) {
                wizard.addUnitActivity
                    .registerGrow(
                        wizard.device,
                        wizard.household, alertDialog, connection
                    )
            } else {
                GrowWifiUtil.showStatus(
                    wizard.addUnitActivity as Context, view, status,
                    localConnectionAvailable, wizard.addUnitActivity.registerBtnClickGrowCallback!!,
                    wizard.addUnitActivity.setupWifiBtnClickGrowCallback!!,
                    isHubDevice
                )
            }
        } else if (status.contains(P2ConnectivityActive.WIFI) &&
            connection.wifiConfigureSSID != null &&
            !status.contains(P2ConnectivityActive.AWS) ||
            !status.contains(P2ConnectivityActive.WIFI) &&
            status.contains(P2ConnectivityActive.AWS) ||
            !status.contains(P2ConnectivityActive.WIFI) &&
            !status.contains(P2ConnectivityActive.AWS) &&
            status.contains(P2ConnectivityActive.INTERNET)) {
            // Since && binds tighter than ||, this branch runs in three cases: Wi-Fi with an SSID
            // but no AWS, AWS without Wi-Fi, or plain internet only.
            GrowWifiUtil.showStatus(
                wizard.addUnitActivity as Context, view, status,
                localConnectionAvailable,
                wizard.addUnitActivity.registerBtnClickGrowCallback!!,
                wizard.addUnitActivity.setupWifiBtnClickGrowCallback!!,
                isHubDevice
            )
        } else {
            // No usable connection: non-hub devices go straight to Wi-Fi setup
            if (!isHubDevice) {
                alertDialog.dismiss()
                // This is set before the Wi-Fi dialog opens because RegisterGrowWifiDialogCallback
                // calls it on success; it reopens this wizard with wifiSetupDone true.
                wizard.addUnitActivity.setupGrowWifiSuccessCallback = object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        wizard.addUnitActivity.showAddGrowWizard(
                            wizard.addUnitActivity as Context,
                            wizard.device,
                            wizard.household,
                            true
                        )
                    }
                }
                // The stored dialog is the one RegisterGrowWifiDialogCallback dismisses once a
                // status arrives.
                wizard.addUnitActivity.setupWifiDialog = GrowWifiUtil.showEnterWifiInfo(
                    wizard.addUnitActivity as WifiReceiverActivity,
                    connection,
                    wizard.wifiSetupDone,
                    wizard.addUnitActivity.registerGrowWifiDialogCallback as SetupWifiP2Callback
                )
            } else {
                // Hub devices get the status panel instead of Wi-Fi entry.
                GrowWifiUtil.showStatus(wizard.addUnitActivity as Context, view, status,
                    localConnectionAvailable,
                    wizard.addUnitActivity.registerBtnClickGrowCallback!!,
                    wizard.addUnitActivity.setupWifiBtnClickGrowCallback!!,
                    isHubDevice)
            }
        }
    }

    override fun onFetchStatusFailed() {
        alertDialog.dismiss()
        wizard.addUnitActivity.showGrowBLEConnectionLostDialog()
    }
}

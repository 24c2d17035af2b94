package garlatec.parvel2app.activity

import androidx.appcompat.app.AlertDialog
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection
import garlatec.parvel2app.wizards.SetupWifiP2Callback

/**
 * Outcomes of the GROW/HOME setup wizard (RegisterGrowWifiDialog). It is also the callback of the
 * Wi-Fi entry step the wizard opens, hence SetupWifiP2Callback.
 */
interface RegisterGrowWifiDialogCallbackInterface : SetupWifiP2Callback {
    fun onAlreadyRegistered(device: Device, household: Household)
    fun onGrowRegistered(device: Device, household: Household, alertDialog: AlertDialog, wifiCfgConnection: ConfigureDevicePlayP2WifiCfgConnection)
    fun onFailed()
    fun onSuccess(device: Device, household: Household)
    fun onGrowDeviceNotFound(device: Device, household: Household)
}

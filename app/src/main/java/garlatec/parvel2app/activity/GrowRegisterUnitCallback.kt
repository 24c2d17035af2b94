/*
 * Handles the outcome of registering a Grow unit over BLE after its household update succeeded,
 * reading activity, dialog, household and device from the GrowHouseholdUpdateCallback that created
 * it.
 */
package garlatec.parvel2app.activity

import android.util.Log
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.wizards.RegisterUnitP2Callback

internal class GrowRegisterUnitCallback internal constructor(internal val householdCallback: GrowHouseholdUpdateCallback) : RegisterUnitP2Callback {

    override fun onSuccess() {
        Log.v(householdCallback.addUnitActivity.tag, "Registration of unit through BLE succeeded, showing success dialog!")
        // On the UI thread the bound service, if any, gets the current user config, the dialog
        // closes, and AppSync household-updated and device-online messages go out when a client
        // exists.
        householdCallback.addUnitActivity.runOnUiThread {
            if (householdCallback.addUnitActivity.mBoundService != null)
                householdCallback.addUnitActivity.mBoundService!!.setUserConfigInfo(MySingleton.usrConfigInfo!!)
            householdCallback.alertDialog.dismiss()

            val appsyncClient = AWSAppSyncUtil.createdAppsyncClient
            if (appsyncClient != null) {
                AWSAppSyncUtil.sendAppsyncHouseholdUpdated(householdCallback.addUnitActivity, appsyncClient, householdCallback.household)
                AWSAppSyncUtil.sendAppsyncDeviceOnlineRequest(householdCallback.addUnitActivity, appsyncClient, householdCallback.household)
            }
        }
        // This call sits outside the runOnUiThread block, so it runs on the calling thread.
        householdCallback.addUnitActivity.onGrowRegistered(householdCallback.device, householdCallback.household)
    }

    override fun onFailed() {
        Log.e(householdCallback.addUnitActivity.tag, "Registration of unit through BLE succeeded failed, showing retry dialog.")
        // Failure rolls the household back through RestoreHouseholdRunnable on the UI thread.
        householdCallback.addUnitActivity.runOnUiThread(RestoreHouseholdRunnable(this@GrowRegisterUnitCallback))
    }
}

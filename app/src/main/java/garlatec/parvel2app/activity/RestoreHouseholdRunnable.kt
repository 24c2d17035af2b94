package garlatec.parvel2app.activity

import android.content.Context
import garlatec.parvel2app.utils.CacheUtil

internal class RestoreHouseholdRunnable internal constructor(internal val registerCallback: GrowRegisterUnitCallback) : Runnable {

    override fun run() {
        // Memory is rolled back before the cache update, so the restored household is what gets
        // saved.
        registerCallback.householdCallback.household.deviceList = registerCallback.householdCallback.oldDeviceList
        registerCallback.householdCallback.addUnitActivity.list[registerCallback.householdCallback.addUnitActivity.pos].devicesAssigned = registerCallback.householdCallback.oldDevicesAssigned

        // A registration error seems to have occurred, restore household state again
        CacheUtil.updateHousehold(registerCallback.householdCallback.addUnitActivity as Context, registerCallback.householdCallback.household, RestoreHouseholdCallback(this))
        // The dialogs change right after the update is started; its outcome is reported only
        // through RestoreHouseholdCallback.
        registerCallback.householdCallback.alertDialog.dismiss()
        registerCallback.householdCallback.addUnitActivity.showGrowBLEConnectionLostDialog()
    }
}

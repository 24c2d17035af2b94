package garlatec.parvel2app.activity

import android.util.Log
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection

/**
 * Holds the previous device lists and the list position needed to roll back a failed household
 * update. isHub is a shared reference, read only when the failure dialog is shown.
 */
class GrowHouseholdUpdateCallback (
        internal val addUnitActivity: AddUnitActivity,
        internal val alertDialog: AlertDialog,
        internal val household: Household,
        internal val oldDeviceList: List<Device>,
        internal val oldDevicesAssigned: List<String>,
        internal val isHub: Ref.BooleanRef,
        internal val connection: ConfigureDevicePlayP2WifiCfgConnection,
        internal val device: Device) : AWSDynamoDBAsyncUpdateCallback {

    /**
     * This rollback only restores memory; nothing is written back to the cache here.
     */
    override fun onFailure(e: Exception) {
        Log.e(addUnitActivity.tag, "Failure to update household during registration of Grow ocurred, restoring household on handheld..")
        alertDialog.dismiss()
        // A registration error seems to have occured, restore household state again
        household.deviceList = oldDeviceList
        // If it's a child need to also restore devices assigned set on child
        addUnitActivity.list[addUnitActivity.pos].devicesAssigned = oldDevicesAssigned
        addUnitActivity.runOnUiThread(ShowConnectionFailedRunnable(this))
    }


    /**
     * BLE registration starts only after the household update completed. device.id must be set, or
     * !! throws.
     */
    override fun onCompleted() {
        Log.v(addUnitActivity.tag, "Household registration of Grow succeeded, continuing registering unit through BLE..")
        // If we haven't failed already, register the unit through BLE
        connection.registerUnit(household, device.id!!, GrowRegisterUnitCallback(this))
    }
}

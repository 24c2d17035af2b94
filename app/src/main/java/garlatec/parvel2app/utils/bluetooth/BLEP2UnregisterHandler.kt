/*
 * Removes one Bluetooth device from a child and its household, from finding the unit to confirming
 * the result. Creating the handler starts a 45-second search timeout. The scanner reports units
 * through onP2FoundCallback, and the first unit whose Bluetooth name matches is connected with
 * unregisterBLECallback. Once connected, the device is removed locally and the household is saved
 * through CacheUtil. Only after that save succeeds is the unregister command sent to the unit. The
 * shared unregDialog field marks a pending unregistration: each failure callback shows a restart
 * dialog only while it is set, and clears it so at most one result dialog follows.
 */
package garlatec.parvel2app.utils.bluetooth

import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import beaconmanager.Beacon
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import java.util.Locale
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.ManageGrowSettingsActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.GrowWifiUtil
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

/**
 * searchingUnitDialog is opened by the caller and closed here, either on connect or when the
 * search times out.
 */
public class BLEP2UnregisterHandler (
    val context: ManageGrowSettingsActivity,
    val child : Child,
    val deviceToRemove: Device,
    val searchingUnitDialog: AlertDialog
) : BLEBeaconSearchDevicesCallback {
    private val tag : String = "P2UnregHandlr"
    /**
     * Set in onP2FoundCallback before connect is called, so the callbacks below can dereference it
     * with !! only because connecting happens after this assignment.
     */
    private var targetClient: BLEP2Client? = null
    /**
     * Latches on the first matching unit, so later scan results with the same name are ignored
     * even if that connection fails.
     */
    private var foundUnit = false
    private var unregDialog : AlertDialog? = null
    /**
     * Lets onP2DeviceDisconnected tell the expected disconnect after a successful unregister apart
     * from a lost connection.
     */
    private var uregSent = false

    /**
     * Runs 45000 ms with 1000 ms ticks that do nothing; it reaches onFinish only if
     * onP2DeviceConnected has not cancelled it.
     */
    private val searchDeviceTimeoutTimer = object : CountDownTimer(45000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            ThreadUtils.runOnUiThread {
                if (context.bleScanManager != null) {
                    context.bleScanManager!!.stopScan()
                }
                searchingUnitDialog.dismiss()
                val customDialog = CustomDialog()
                customDialog.confirmButtonText = context.getString(R.string.ok_label)
                customDialog.errorTitle = context.getString(R.string.could_not_connect_to_the_device).uppercase(Locale.ROOT)
                customDialog.errorMessage = context.getString(R.string.could_not_find_device)
                customDialog.show(context.supportFragmentManager, "device_not_found")
            }
        }

    }

    /**
     * The 45 seconds count from construction, whatever state the scanner is in at that moment.
     */
    init { //start timer when handler is created
        searchDeviceTimeoutTimer.start()
    }

    private val unregisterBLECallback: BLEP2MethodCallback = object: BLEP2MethodCallback {
        override fun onUnregisterUnitOK() {
            Log.v(tag, "Grow unregister success, showing success dialog.")
            // Must be set before disconnect so the disconnect callback skips the restart dialog.
            uregSent = true

            targetClient!!.disconnect() //disconnect after successful unregister

            ThreadUtils.runOnUiThread {
                // A null unregDialog means another callback has already reported a result, so no
                // second dialog is shown.
                if (unregDialog != null) {
                    unregDialog!!.dismiss()
                    unregDialog = null
                    val customDialog = CustomDialog()
                    customDialog.confirmButtonText = context.getString(R.string.ok_label)
                    customDialog.errorTitle = context.getString(R.string.device_unregister_success).uppercase(Locale.ROOT)
                    customDialog.errorMessage = context.getString(R.string.your_device_has_been_unregistered)
                    customDialog.show(context.supportFragmentManager, "device_unregister_success")

                    // Both confirming and dismissing the success dialog close the activity;
                    // isFinishing guards against finishing it twice.
                    customDialog.dialogCallback = object : DialogCallback {
                        override fun onDialogConfirm(view: View) {
                            if (!context.isFinishing) {
                                context.finish()
                            }
                        }

                        override fun onDialogDismiss(view: View?) {
                            if (!context.isFinishing) {
                                context.finish()
                            }
                        }
                    }
                }
            }
        }

        override fun onUnregisterUnitFailed() {
            Log.e(tag, "Grow unregister failed, showing restart device dialog.")
            ThreadUtils.runOnUiThread {
                // Clearing unregDialog before showing the restart dialog stops later disconnect or
                // failure callbacks from stacking more dialogs.
                if (unregDialog != null) {
                    unregDialog!!.dismiss()
                    unregDialog = null
                    showDeviceRestartRequired()
                }
            }
        }

        override fun onP2DeviceConnected() {
            Log.v(tag, "Grow connected, showing pending unregistration dialog..")
            ThreadUtils.runOnUiThread {
                searchingUnitDialog.dismiss()
                searchDeviceTimeoutTimer.cancel() //cancel timer

                // The returned dialog becomes the pending marker that the other callbacks check
                // and clear.
                unregDialog = GrowWifiUtil.showPendingDialog("UNREGISTERING UNIT...", context)
            }

            //remove unit from devices list
            val usrConfigInfo = MySingleton.usrConfigInfo!!
            val currentHousehold = usrConfigInfo.householdOf(child)

            val currentDeviceList = currentHousehold.deviceList
            val currentChildList = currentHousehold.activeChildList
            // Collects device ids still used by other active children of this household.
            val assignedDevicesToDemo = currentChildList.filter{ it.id != child.id}.flatMap{it.devicesAssigned}
            // A copy, so currentDeviceList keeps the old contents for the rollback in onFailure.
            val newDeviceList = ArrayList(currentHousehold.deviceList)

            val allDevices = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }
            // Matches the device by id across all households but skips it if another child uses
            // it. For example, if children A and B both have id d1, the result is empty and the
            // household keeps d1, while only A's assignment is dropped below.
            val exactDeviceToRemove = allDevices.filter { it.id.equals(deviceToRemove.id) && !assignedDevicesToDemo.contains(it.id) }

            newDeviceList.removeAll(exactDeviceToRemove)
            currentHousehold.deviceList = newDeviceList

            val assignedDeviceList = child.devicesAssigned
            val newAssignedDeviceList = ArrayList(child.devicesAssigned)
            // Removes one occurrence of the id from a copy; assignedDeviceList keeps the original
            // for rollback.
            newAssignedDeviceList.remove(deviceToRemove.id)
            child.devicesAssigned = newAssignedDeviceList

            // On failure both lists are restored, so local state matches what was last saved.
            CacheUtil.updateHousehold(context, currentHousehold, object: AWSDynamoDBAsyncUpdateCallback{
                override fun onFailure(exception: Exception) {
                    currentHousehold.deviceList = currentDeviceList
                    child.devicesAssigned = assignedDeviceList

                    QoSLogger.logException(context, "Could not update dynamodb household when trying to unregister the device.", exception)

                    ThreadUtils.runOnUiThread {
                        unregDialog?.dismiss()
                        unregDialog = null
                        val customDialog = CustomDialog()
                        customDialog.confirmButtonText = context.getString(R.string.ok_label)
                        customDialog.errorTitle = context.getString(R.string.internet_connection_required)
                        customDialog.errorMessage = context.getString(R.string.check_internet_and_that_device_is_connected)
                        customDialog.show(context.supportFragmentManager, "device_unregister_failed")
                    }
                }

                // The unit is told to unregister only after the household save succeeds; the
                // AppSync notification is skipped when no client has been created.
                override fun onCompleted() {
                    //send unregister packet to unit
                    targetClient!!.unregisterUnit(currentHousehold)

                    val appsyncClient = AWSAppSyncUtil.getCreatedAppsyncClient()
                    if(appsyncClient != null){
                        ThreadUtils.runOnUiThread {
                            AWSAppSyncUtil.sendAppsyncHouseholdUpdated(context, appsyncClient, currentHousehold)
                        }
                    }
                }
            } )
        }

        // Before uregSent is set, a disconnect counts as failure, but only while the pending
        // dialog still exists.
        override fun onP2DeviceDisconnected() {
            if (!uregSent) {
                Log.e(tag, "Grow disconnected, showing restart device dialog.")
                ThreadUtils.runOnUiThread {
                    if (unregDialog != null) {
                        unregDialog!!.dismiss()
                        unregDialog = null
                        showDeviceRestartRequired()
                    }
                }
            }
        }

        // Follows the same pattern as the other failures: close the pending dialog once and ask
        // for a restart.
        override fun onDeviceRebootRequired() {
            Log.e(tag, "Received device reboot required, showing reboot dialog.")
            ThreadUtils.runOnUiThread {
                if (unregDialog != null) {
                    unregDialog!!.dismiss()
                    unregDialog = null
                    showDeviceRestartRequired()
                }
            }
        }

        // Any general failure is handled like a reboot request, so the user sees one restart
        // dialog.
        override fun onGeneralFailure() {
            Log.e(tag, "General failure received during unregistration, showing device restart dialog.")
            ThreadUtils.runOnUiThread {
                if (unregDialog != null) {
                    unregDialog!!.dismiss()
                    unregDialog = null
                    showDeviceRestartRequired()
                }
            }
        }

        // These callbacks belong to other operations and do nothing during unregistration.
        override fun onSetupWifiOK() {}
        override fun onSetupWifiFailed() {}
        override fun onGetWifiStatusOK(bleP2ConnectivityActive: List<P2ConnectivityActive>, ip: String?) {}
        override fun onGetWifiStatusFailed() {}
        override fun onRegisterUnitOK() {}
        override fun onRegisterUnitFailed() {}
        override fun onPlaySoundOK() {}
        override fun onPlaySoundFailed() {}
    }

    /**
     * Posts itself to the UI thread, so it can be called from Bluetooth callback threads.
     */
    fun showDeviceRestartRequired() {
        ThreadUtils.runOnUiThread {
            val customDialog = CustomDialog()
            customDialog.confirmButtonText = context.getString(R.string.ok_label)
            customDialog.errorTitle = context.getString(R.string.device_restart_required)
            customDialog.errorMessage = context.getString(R.string.device_device_restart_required)
            customDialog.show(context.supportFragmentManager, "device_reboot_required")
        }
    }

    /**
     * Found beacons of this kind are ignored; only P2 clients can be unregistered here.
     */
    override fun onP1FoundCallback(beacon: Beacon) {

    }

    /**
     * Matches on Bluetooth name alone; isRegistered and isHubDevice do not affect the choice.
     */
    override fun onP2FoundCallback(bleP2Client: BLEP2Client, isRegistered: Boolean, isHubDevice: Boolean) {
        //another grow device found, checking if the ble name matches the device to remove
        if (bleP2Client.device.name.equals(deviceToRemove.bluetoothName) && !foundUnit){
            Log.v(tag, "Found Grow device to unregsiter, trying to connect..")
            foundUnit = true
            targetClient = bleP2Client
            //stop scanning
            if (context.bleScanManager!= null) {
                context.bleScanManager!!.stopScan()
            }

            // From here the flow continues in unregisterBLECallback, starting with
            // onP2DeviceConnected.
            bleP2Client.connect(unregisterBLECallback)
        }
    }

    /**
     * Nothing is done here; matching happens in onP2FoundCallback.
     */
    override fun deviceFoundCallback() {
    }
}

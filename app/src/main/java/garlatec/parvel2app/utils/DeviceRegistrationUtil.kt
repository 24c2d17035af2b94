/*
 * Registers a device as the hub of the first household in the user's configuration and assigns it
 * to every active child, showing a progress dialog that cannot be cancelled while the work runs.
 * The household's device list and the children's assignments are changed in memory first, then
 * saved through CacheUtil.updateHousehold. If the save fails, the earlier list and assignments are
 * put back. After a save succeeds, the household id is published on a channel named after the
 * device. Only when that publish succeeds are the household-updated and device-online notices sent
 * and the caller's callback completed.
 */
package garlatec.parvel2app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.types.AblyException
import io.ably.lib.types.ErrorInfo
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

class DeviceRegistrationUtil {
    companion object {
        var tag = "deviceRegUtil"

        fun registerHOME(
            context: Context,
            deviceId: String,
            child: Child,
            awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback
        ) {
            // This check runs before any dialog is shown or any household change is made, so a
            // missing client leaves everything as it was.
            val appsyncClient = AWSAppSyncUtil.getCreatedAppsyncClient()
            if(appsyncClient == null) {
                awsDynamoDBAsyncUpdateCallback.onFailure(Exception("Ably not available!"))
                return
            }

            // Inflate the dialog layout
            val inflater = LayoutInflater.from(context)
            val dialogView = inflater.inflate(R.layout.setup_grow_internet_dialog, null)
            val progressTitleTxt = dialogView.findViewById<TextView>(R.id.dialog_title)
            progressTitleTxt.text = context.getString(R.string.configure) + " PARVEL HOME"

            // Adjust Layout width and parameters
            val deviceWidth = 110 + 10
            // The width is 110 + 10 = 120, given in pixels because LayoutParams takes raw pixel
            // values.
            dialogView.layoutParams = LinearLayout.LayoutParams(
                deviceWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val loadingLayout =
                dialogView.findViewById<RelativeLayout>(R.id.loadingLayout)
            val statusLayout = dialogView.findViewById<LinearLayout>(R.id.statusLayout)
            statusLayout.visibility = View.GONE
            loadingLayout.visibility = View.VISIBLE

            // Display Progress text
            val progressTxt = dialogView.findViewById<View>(R.id.progressTxt) as TextView
            progressTxt.text = context.getString(R.string.registering_device).toUpperCase()

            // The dialog cannot be cancelled, so it stays open until one of the update callbacks
            // dismisses it.
            val settingUpIotDialog = AlertDialog.Builder(context).create()
            settingUpIotDialog.setCancelable(false)
            settingUpIotDialog.setCanceledOnTouchOutside(false)
            settingUpIotDialog.setView(dialogView)
            settingUpIotDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            settingUpIotDialog.show()

            val device = Device()
            device.id = deviceId
            device.type = DeviceType.HUB
            // For a deviceId of ABC123 the name is the uppercased phone string followed by " ABC".
            // substring throws if the id has fewer than three characters.
            device.bluetoothName = context.getString(R.string.phone).toUpperCase() + " " + deviceId.substring(0,3)

            // Assign Hub to all children
            val household = MySingleton.getUsrConfigInfo()!!.households.first()
            val childList = household.activeChildList
            val deviceList = household.deviceList
            // This is read before the loop below replaces the children's lists, so it holds the
            // pre-registration assignments for rollback.
            val oldAssignedDevicesList = childList.map { it.devicesAssigned }

            // A copy is made so the original list, held in deviceList, can be restored as is on
            // failure.
            val updatedDeviceList = ArrayList(household.deviceList)
            // A repeated id is not added twice, but the children are still reassigned below.
            val deviceAlreadyRegistered = updatedDeviceList.any { it.id == device.id }
            if(!deviceAlreadyRegistered) {
                updatedDeviceList.add(device)
            }
            household.deviceList = updatedDeviceList

            // The account email is copied only when cognitoSub differs from the literal
            // TEMP_CONGNITO_SUBID.
            if (MySingleton.getUsrConfigInfo()!!.userInfo.cognitoSub != "TEMP_CONGNITO_SUBID") {
                household.accountEmail = MySingleton.getUsrConfigInfo()!!.userInfo.email
            }
            if(device.type == DeviceType.HUB) {
                for (i in 0 until childList.size) {
                    // Replace any other registered hub in the child's assignments with this one
                    val otherRegisteredHubs = updatedDeviceList.filter {
                        it.type == DeviceType.HUB && it.id != device.id
                    }.map { it.id }
                    // The new id is also filtered out here so re-registering the same hub never
                    // lists it twice.
                    val childAssignedDevices = ArrayList(childList[i].devicesAssigned
                        .filter { !otherRegisteredHubs.contains(it) && it != device.id })
                    childAssignedDevices.add(device.id!!)
                    childList[i].devicesAssigned = childAssignedDevices
                }
            }

            // Update Shadows on Cloud
            CacheUtil.updateHousehold(
                context,
                household,
                object: AWSDynamoDBAsyncUpdateCallback {
                    override fun onFailure(exception: Exception) {
                        Log.e(tag, "Failure to update household during registration of HOME occurred, restoring household on handheld..")
                        settingUpIotDialog.dismiss()
                        // The original list object captured before the changes is restored,
                        // undoing both the add and the replacement.
                        household.deviceList = deviceList
                        // Every active child gets back its assignments from before registration.
                        for (i in 0 until childList.size) {
                            childList[i].devicesAssigned = oldAssignedDevicesList[i]
                        }
                        awsDynamoDBAsyncUpdateCallback.onFailure(exception)
                    }

                    override fun onCompleted() {
                        settingUpIotDialog.dismiss()
                        // The publish is started on the UI thread; its result arrives later
                        // through the CompletionListener.
                        ThreadUtils.runOnUiThread {
                            try {
                                // The message name is the device id and the data is the household
                                // id, sent on the channel of the same name.
                                appsyncClient.channels.get(deviceId).publish(deviceId, household.id, object : CompletionListener {
                                    override fun onSuccess() {
                                        // These notices go out only after the device has been told
                                        // its household, and both come before the caller's
                                        // completion.
                                        AWSAppSyncUtil.sendAppsyncHouseholdUpdated(context, appsyncClient, household)
                                        AWSAppSyncUtil.sendAppsyncDeviceOnlineRequest(context, appsyncClient, household)
                                        ThreadUtils.runOnUiThread {
                                            awsDynamoDBAsyncUpdateCallback.onCompleted()
                                        }
                                    }

                                    // A null reason gives an Exception with a null message.
                                    override fun onError(reason: ErrorInfo?) {
                                        ThreadUtils.runOnUiThread {
                                            awsDynamoDBAsyncUpdateCallback.onFailure(Exception(reason?.message))
                                        }                                    }
                                })
                            } catch (ablyException: AblyException) {
                                // An AblyException thrown while getting the channel or publishing
                                // is turned into a failure for the caller. The household stays
                                // saved and is not rolled back.
                                Log.e(tag, "Registration of HUB through QR failed, showing check internet connection dialog!")
                                ThreadUtils.runOnUiThread {
                                    awsDynamoDBAsyncUpdateCallback.onFailure(ablyException)
                                }
                            }
                        }
                    }
                }
            )
        }
    }
}

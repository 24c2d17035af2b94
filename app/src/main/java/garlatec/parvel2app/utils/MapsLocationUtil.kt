/*
 * Starts a GPS location request for a device from the maps screen, or tells the user why it
 * cannot. If user configuration exists, the device is non-null and the internet is reachable, the
 * bound service gets the request. Otherwise an error dialog with an OK button is shown on the UI
 * thread, unless the activity is finishing. The callback must also be an AppCompatActivity.
 */
package garlatec.parvel2app.utils

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.android.volley.RequestQueue

import android.util.Log

import java.util.Locale

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.MapsActivityCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.singleton.MySingleton

class MapsLocationUtil {
    companion object {

        val tag: String = "mapsLocationUtil"

        fun pingDeviceAndSendStartGPSCommand(
            device: Device?,
            mBoundService: SleepSessionServiceCallback,
            activityCallback: MapsActivityCallback,
            httpQueue: RequestQueue
        ) {
            // Without user configuration, nothing happens and no dialog is shown.
            if (MySingleton.getUsrConfigInfo() == null) {
                return
            }

            if (device != null) {
                // This cast throws ClassCastException if the callback is not an AppCompatActivity.
                val con = activityCallback as AppCompatActivity
                if (WiFiUtils.isConnectedToInternet(con)) {
                    // The IP address is only logged, and the request is sent whether or not it is
                    // set.
                    if (device.ipAddress != null) {
                        Log.d("MAPS", "has ipAddress to wifi " + device.ipAddress)
                    } else {
                        Log.d("MAPS", "has no ipAddress")
                    }

                    mBoundService.sendGPSLocationRequest(device, activityCallback)
                } else if (!con.isFinishing) {
                    // Posted to the UI thread, where fragment dialogs must be shown.
                    ThreadUtils.runOnUiThread {
                        val dialog = CustomDialog()
                        dialog.setConfirmButtonText(activityCallback.resources.getString(R.string.ok_label))
                        dialog.setErrorTitle(
                            activityCallback.resources.getString(R.string.internet_connection_required).toUpperCase(
                                Locale.ROOT
                            )
                        )
                        dialog.setErrorMessage(activityCallback.getString(R.string.internet_connection_missing_for_device_location))
                        dialog.show(
                            activityCallback.supportFragmentManager,
                            "device_lost"
                        )
                    }
                }

            } else if (!(activityCallback as AppCompatActivity).isFinishing) {

                // The layout and fragment tag match the offline dialog, but the text says no
                // applicable device was found.
                ThreadUtils.runOnUiThread {
                    val dialog = CustomDialog()
                    dialog.setConfirmButtonText(activityCallback.resources.getString(R.string.ok_label))
                    dialog.setErrorTitle(activityCallback.getString(R.string.no_applicable_device_found).toUpperCase(
                        Locale.ROOT))
                    dialog.setErrorMessage(activityCallback.getString(R.string.to_get_location_information_applicable_device_needed))
                    dialog.show(
                        activityCallback.supportFragmentManager,
                        "device_lost"
                    )
                }
            }
        }
    }
}

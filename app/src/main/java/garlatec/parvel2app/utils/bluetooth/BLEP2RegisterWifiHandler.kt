/*
 * Waits up to 45 seconds for a BLE scan to report the P2 unit whose Bluetooth name matches the
 * device, then stops the scan and opens a Wi-Fi entry dialog over a
 * ConfigureDevicePlayP2WifiCfgConnection. The timer starts in init. The first match cancels it; if
 * no match arrives, onFinish stops scanning and shows the not-found dialog. The lazy
 * setupWifiCallback receives the unit's connectivity status. When Wi-Fi works, or when the user
 * accepts it anyway, the new SSID is put first in the device's registered Wi-Fi list, the
 * household is saved and wifiAddedCallback is notified. A retry reopens the entry dialog with the
 * same callback.
 */
package garlatec.parvel2app.utils.bluetooth

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import beaconmanager.Beacon
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import java.util.Locale
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.ManageGrowSettingsActivity
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.RegisteredWifi
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.GrowWifiUtil
import garlatec.parvel2app.utils.WifiReceiverActivity
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection
import garlatec.parvel2app.wizards.SetupWifiP2Callback

class BLEP2RegisterWifiHandler(
        val manageGrowSettingsActivity: ManageGrowSettingsActivity,
        val device: Device,
        val searchingUnitDialog: AlertDialog,
        val wifiAddedCallback: View.OnClickListener) : BLEBeaconSearchDevicesCallback {

    private val tag = "P2UnregHandlr"
    /**
     * Holds the Wi-Fi entry dialog now on screen; it is replaced on every retry and dismissed with
     * !! by setupWifiCallback, so it must be set before any status or failure arrives.
     */
    var unregDialog: AlertDialog? = null
    private var targetClient: BLEP2Client? = null
    /**
     * Makes onP2FoundCallback act only on the first matching report, even if the scan reports the
     * unit again.
     */
    private var foundUnit: Boolean = false
    /**
     * Created on the first match; the retry path and addWifiUpdateHousehold read it with !!, so
     * they must run only after a unit was found.
     */
    var configureP2WifiConnection: ConfigureDevicePlayP2WifiCfgConnection? = null

    /**
     * Counts 45000 ms in 1000 ms ticks; onTick does nothing, so only onFinish has an effect.
     */
    private val searchDeviceTimeoutTimer = object : CountDownTimer(45000, 1000) {

        override fun onFinish() {
            // onFinish dismisses and shows dialogs, so this work is posted to the UI thread.
            ThreadUtils.runOnUiThread {
                if (manageGrowSettingsActivity.bleScanManager != null) {
                    manageGrowSettingsActivity.bleScanManager!!.stopScan()
                }

                searchingUnitDialog.dismiss()
                showDeviceNotFound()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            
        }
    }

    fun showAddWifiSuccess() {
        val dialog = CustomDialog()
        dialog.setConfirmButtonText(manageGrowSettingsActivity.getString(R.string.ok_label))
        dialog.setErrorTitle(manageGrowSettingsActivity.getString(R.string.new_wifi_added).toUpperCase(Locale.ROOT))
        dialog.setErrorMessage(manageGrowSettingsActivity.getString(R.string.new_wifi_added_will_be_the_first_to_be_used))
        dialog.show(manageGrowSettingsActivity.supportFragmentManager, "device_not_found")
    }

    fun showDeviceNotFound() {
        val dialog = CustomDialog()

        dialog.setConfirmButtonText(manageGrowSettingsActivity.getString(R.string.ok_label))
        dialog.setErrorTitle(manageGrowSettingsActivity.getString(R.string.could_not_connect_to_the_device).toUpperCase(Locale.ROOT))
        dialog.setErrorMessage(manageGrowSettingsActivity.getString(R.string.could_not_find_device))
        dialog.show(manageGrowSettingsActivity.supportFragmentManager, "device_not_found")
    }

    private val setupWifiCallback: SetupWifiP2Callback by lazy { object : SetupWifiP2Callback {

        override fun onStatusReceived(status: List<P2ConnectivityActive>, localConnectionAvailable: Boolean) {
            unregDialog!!.dismiss()
            // Success needs both WIFI among the active connectivity and a local connection; for
            // example, status [WIFI] with localConnectionAvailable false goes to the status dialog
            // instead.
            if (status.contains(P2ConnectivityActive.WIFI) && localConnectionAvailable) {
                addWifiUpdateHousehold()
                showAddWifiSuccess()
            } else {
                val inflater = LayoutInflater.from(manageGrowSettingsActivity)
                val dialogView: View = inflater.inflate(R.layout.setup_grow_internet_dialog, null)
                dialogView.layoutParams = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)
                val dialogBuilder = AlertDialog.Builder(manageGrowSettingsActivity)
                val dialog = dialogBuilder.create()
                dialog.setCanceledOnTouchOutside(true)
                dialog.setView(dialogView)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.show()

                // Only the WIFI entries of status are shown. The first listener accepts the Wi-Fi
                // anyway. The second reopens the entry dialog with this same callback, so every
                // retry returns here.
                GrowWifiUtil.showStatus(
                        manageGrowSettingsActivity,
                        dialogView,
                        status.filter { s -> s == P2ConnectivityActive.WIFI },
                        localConnectionAvailable,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                                addWifiUpdateHousehold()
                                showAddWifiSuccess()
                            }
                        },
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()

                                unregDialog = GrowWifiUtil.showEnterWifiInfo(
                                        manageGrowSettingsActivity as WifiReceiverActivity,
                                        configureP2WifiConnection!!,
                                        false,
                                        setupWifiCallback
                                )

                            }

                        },
                        false
                )
            }
        }

        /**
         * Closes the entry dialog and reuses the not-found message for a failed setup.
         */
        override fun onSetupFailed() {
            unregDialog!!.dismiss()
            showDeviceNotFound()
        }

    } }

    /**
     * Always works on the first household, and single() throws unless exactly one device has this
     * id. It copies the device's list, inserts the new SSID at index 0 and renumbers order by
     * position: [A(0), B(1)] becomes [new(0), A(1), B(2)]. The copy is assigned back before the
     * household is saved.
     */
    fun addWifiUpdateHousehold() {
        val activeHousehold = MySingleton.usrConfigInfo!!.households.first()
        val existingDevice = activeHousehold.deviceList.filter { hw -> hw.id == device.id }.single()
        val registeredWifi = ArrayList(existingDevice.registeredWifiList)
        val newRegWifi = RegisteredWifi(0, configureP2WifiConnection!!.wifiConfigureSSID!!)
        registeredWifi.add(0, newRegWifi)
        registeredWifi.forEachIndexed { index: Int, registeredWifi: RegisteredWifi -> registeredWifi.order = index }
        existingDevice.registeredWifiList = registeredWifi
        // On success an AppSync household update is sent only if a client already exists; a
        // failure is only logged, and wifiAddedCallback below still fires at once.
        CacheUtil.updateHousehold(manageGrowSettingsActivity, activeHousehold, object : AWSDynamoDBAsyncUpdateCallback {

            override fun onCompleted() {
                val mAppSyncClient = AWSAppSyncUtil.getCreatedAppsyncClient()
                if (mAppSyncClient != null) {
                    AWSAppSyncUtil.sendAppsyncHouseholdUpdated(manageGrowSettingsActivity, mAppSyncClient, activeHousehold)
                }
            }

            override fun onFailure(exception: Exception) {
                QoSLogger.logException(manageGrowSettingsActivity, "Could not update dynamodb household.", exception)
            }
        })

        // Notify that the wifi has been added
        wifiAddedCallback.onClick(null)
    }

    override fun onP2FoundCallback(bleP2Client: BLEP2Client, isRegistered: Boolean, isHubDevice: Boolean) {
        // Other units, and repeats of this one after the first match, are ignored.
        if (bleP2Client.device.name == device.bluetoothName && !foundUnit) {
            Log.v(tag, "Found Grow device to setupWifi, trying to connect..")
            foundUnit = true
            targetClient = bleP2Client
            if (manageGrowSettingsActivity.bleScanManager != null) {
                manageGrowSettingsActivity.bleScanManager!!.stopScan()
            }
            // The connection is built for the first household, the same one addWifiUpdateHousehold
            // later updates.
            val activeHousehold = MySingleton.usrConfigInfo!!.households.first()
            configureP2WifiConnection = ConfigureDevicePlayP2WifiCfgConnection(manageGrowSettingsActivity, bleP2Client, activeHousehold)

            // Dismisses the searching dialog and cancels the timer on the UI thread, so the
            // not-found dialog cannot follow a successful match.
            ThreadUtils.runOnUiThread {
                searchingUnitDialog.dismiss()
                searchDeviceTimeoutTimer.cancel()

                unregDialog = GrowWifiUtil.showEnterWifiInfo(
                        manageGrowSettingsActivity as WifiReceiverActivity,
                        configureP2WifiConnection!!,
                        false,
                        setupWifiCallback
                )

            }
        }
    }

    /**
     * Not needed for this flow; only P2 reports matter.
     */
    override fun deviceFoundCallback() {
    }

    override fun onP1FoundCallback(beacon: Beacon) {
    }

    /**
     * The timeout counts from construction, so the scan should start when the handler is created.
     */
    init {
        searchDeviceTimeoutTimer.start()
    }

}

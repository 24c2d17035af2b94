/*
 * Receives BLE scan results and turns them into entries in the add-unit activity's foundP2Devices
 * and foundP1Devices lists, refreshing viewAdapterUnit after each addition. Each new entry gets a
 * playSoundConnection built from the scanned client or beacon and is marked unregistered. The
 * first deviceFoundCallback schedules DeviceFoundCallbackRunnable 40 seconds later on mHandler,
 * which stops the scan if any device was found by then.
 */
package garlatec.parvel2app.activity

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import beaconmanager.Beacon
import java.util.Random
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.utils.DeviceUtil
import garlatec.parvel2app.utils.bluetooth.BLEBeaconSearchDevicesCallback
import garlatec.parvel2app.utils.bluetooth.BLEP2Client
import garlatec.parvel2app.wizards.ConfigureDevicePlayP1SoundConnection
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection

class DevicesFoundCallback(internal val addUnitActivity: AddUnitActivity)
    : BLEBeaconSearchDevicesCallback {

    override fun onP2FoundCallback(bleP2Client: BLEP2Client, isRegistered: Boolean, isHubDevice: Boolean) {
        // While a hub is being added, P2 results reported as non-hub are ignored.
        if (addUnitActivity.isAddingHubDevice && !isHubDevice) {
            // If this is a addingHub suggestion and we see a device like a client in BLE
            return
        } else {
            // Drop hub entries without a connection that match this client, so it is added again with one
            val devicesToRemove = addUnitActivity.foundP2Devices.filter { device ->
                device.type == DeviceType.HUB &&
                device.playSoundConnection==null &&
                device.bluetoothName == bleP2Client.device.name}
            // Removal happens before the duplicate check; otherwise the stale hub entry would
            // match by name and block the re-add.
            addUnitActivity.foundP2Devices.removeAll(devicesToRemove)

            // A match by Bluetooth name always counts; a MAC match counts only for hub results.
            val deviceAlreadyInList = addUnitActivity.foundP2Devices.any { device ->
                bleP2Client.device.name == device.bluetoothName || isHubDevice && bleP2Client.device.address == device.bluetoothMac
            }
            // Registered units are never listed.
            if (!deviceAlreadyInList && !isRegistered) {
                val device = DeviceUtil.createP2Device(bleP2Client, isHubDevice)
                device.playSoundConnection = ConfigureDevicePlayP2WifiCfgConnection(addUnitActivity.activity as FragmentActivity, bleP2Client)
                device.deviceRegistered = false

                //adding device to list
                addUnitActivity.foundP2Devices.add(device)
                addUnitActivity.viewAdapterUnit!!.notifyDataSetChanged()
            }
        }
    }

    override fun deviceFoundCallback() {
        if (!addUnitActivity.deviceFoundCallbackReceived) {
            addUnitActivity.deviceFoundCallbackReceived = true
            // The flag makes only the first call schedule a stop; later calls do nothing while it
            // stays true.
            addUnitActivity.mHandler.postDelayed(DeviceFoundCallbackRunnable(this@DevicesFoundCallback), 40000)
        }
    }

    override fun onP1FoundCallback(beacon: Beacon) {
        if (beacon.name != null) {
            // P1 beacons are deduplicated by MAC only, and none are added while a hub is being
            // added.
            val deviceAlreadyInList = addUnitActivity.foundP1Devices.any { device -> beacon.macAddress == device.bluetoothMac }
            if (!deviceAlreadyInList && !addUnitActivity.isAddingHubDevice) {
                var bluetoothName = beacon.name

                // Names containing "jaalee" in any case become "Parvel_" plus a random three-digit
                // number, e.g. 7 gives Parvel_007.
                if (bluetoothName.contains("jaalee", true)) {
                    bluetoothName = "Parvel_" + Random().nextInt(1000).toString().padStart(3, '0')
                }

                //Parse the bluetooth name and create a device
                val device = DeviceUtil.createP1Device(beacon.macAddress, bluetoothName.trim { it <= ' ' })
                device.deviceRegistered = false
                device.playSoundConnection = ConfigureDevicePlayP1SoundConnection(addUnitActivity.activity as Activity, beacon)
                addUnitActivity.foundP1Devices.add(device)
                addUnitActivity.viewAdapterUnit!!.notifyDataSetChanged()
            }
        }
    }
}

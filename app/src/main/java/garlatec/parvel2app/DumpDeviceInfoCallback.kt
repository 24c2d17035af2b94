/*
 * Receives collected device startup info, saves it through AWSDynamoUtils, and on success records
 * the constructor's UUID against the beacon's MAC address in the settings manager.
 */
package garlatec.parvel2app

import beaconmanager.Beacon

import java.util.UUID

import garlatec.parvel2app.dataobjects.DeviceStartupInfo
import garlatec.parvel2app.utils.DeviceInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class DumpDeviceInfoCallback(private val settingsMgr: SettingsManager, private val beacon: Beacon, private val uuid: UUID) :
    DeviceInfoCallback {

    override fun onDeviceInfoCollected(deviceStartupInfo: DeviceStartupInfo) {

        // A failed save leaves settings unchanged, so no UUID is stored for that MAC address.
        if (AWSDynamoUtils.saveDeviceStartupInfo(deviceStartupInfo)) {
            settingsMgr.setP1DeviceUUID(beacon.macAddress, uuid)
        }
    }
}

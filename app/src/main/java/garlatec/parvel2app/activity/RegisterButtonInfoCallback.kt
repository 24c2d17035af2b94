/*
 * Saves collected startup info for a P1 button to DynamoDB and, only when the save reports
 * success, stores the given UUID under the beacon's MAC in settings.
 */
package garlatec.parvel2app.activity

import beaconmanager.Beacon
import com.amazonaws.mobile.auth.core.IdentityManager
import java.util.UUID
import garlatec.parvel2app.SettingsManager
import garlatec.parvel2app.dataobjects.DeviceStartupInfo
import garlatec.parvel2app.utils.DeviceInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

internal class RegisterButtonInfoCallback (private val settingsMgr: SettingsManager, private val beacon: Beacon, private val deviceUuid: UUID) : DeviceInfoCallback {

    override fun onDeviceInfoCollected(deviceStartupInfo: DeviceStartupInfo) {
        // Without a default identity manager nothing is saved or stored.
        if (IdentityManager.getDefaultIdentityManager() != null) {
            if (AWSDynamoUtils.saveDeviceStartupInfo(deviceStartupInfo)) {
                settingsMgr.setP1DeviceUUID(beacon.macAddress, deviceUuid)
            }
        }
    }
}

/*
 * Single-method callback that is handed one DeviceStartupInfo object per call.
 */
package garlatec.parvel2app.utils

import garlatec.parvel2app.dataobjects.DeviceStartupInfo

interface DeviceInfoCallback {
    fun onDeviceInfoCollected(deviceStartupInfo: DeviceStartupInfo)
}

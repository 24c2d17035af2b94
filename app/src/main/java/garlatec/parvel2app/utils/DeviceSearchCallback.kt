/*
 * Callback a device search uses to hand back a FoundDevice.
 */
package garlatec.parvel2app.utils

import garlatec.parvel2app.dataobjects.FoundDevice

interface DeviceSearchCallback {
    fun onDeviceFound(foundDevice: FoundDevice)
}

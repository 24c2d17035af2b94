/*
 * Creates new Device records for scanned hardware, giving each one a fresh random UUID as its id,
 * so the same hardware gets a different id on every call.
 */
package garlatec.parvel2app.utils

import java.util.UUID

import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.utils.bluetooth.BLEP2Client

class DeviceUtil {

    companion object {
        fun createP1Device(deviceId: String, deviceName: String): Device {
            val dev = Device()
            dev.id = UUID.randomUUID().toString()
            // For P1 devices, the deviceId argument is stored as the MAC.
            dev.bluetoothMac = deviceId
            dev.bluetoothName = deviceName
            dev.type = DeviceType.P1
            return dev
        }

        fun createP2Device(bleP2Client: BLEP2Client, isHubDevice: Boolean): Device {
            val dev = Device()
            dev.id = UUID.randomUUID().toString()
            // Hubs keep the scanned address; non-hub P2 devices are stored with an empty MAC.
            if (isHubDevice) {
                dev.bluetoothMac = bleP2Client.device.address
            } else {
                // a non hub device gets no bluetooth MAC
                dev.bluetoothMac = ""
            }

            dev.bluetoothName = bleP2Client.device.name

            // A hub gets type HUB; any other client gets type P2.
            if (!isHubDevice) {
                dev.type = DeviceType.P2
            } else {
                dev.type = DeviceType.HUB
            }
            return dev
        }
    }
}

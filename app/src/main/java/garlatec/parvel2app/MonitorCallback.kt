/*
 * Listener interface for events on a Device: movement, sound, temperature readings, connection and
 * disconnection, and RSSI measurements. Most methods also pass the DeviceMonitor that reported the
 * event, while disconnection passes a reason string instead.
 */
package garlatec.parvel2app

import garlatec.parvel2app.dataobjects.Device

interface MonitorCallback {
    fun onMovementDetected(notifyingDevice: Device, caller: DeviceMonitor)
    fun onSoundDetected(notifyingDevice: Device, caller: DeviceMonitor)
    fun onTemperatureRead(notifyingDevice: Device, t: Double, caller: DeviceMonitor)
    fun onDeviceDisconnected(device: Device, reason: String)
    fun onDeviceConnected(notifyingDevice: Device, caller: DeviceMonitor)
    fun onMeasuredRSSI(device: Device, rssi: Int, caller: DeviceMonitor)
}

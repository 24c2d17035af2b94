/*
 * A one-way notification channel with no state and no return values. Device-level events pass the
 * Device they concern, while sleep session and alarm events pass a Child. Config, temperature and
 * connection changes carry their new data along, so the receiving screen can update without
 * querying back.
 */
package garlatec.parvel2app

import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device

/**
 * Events the SleepSessionService reports to the screen that is currently shown (MainActivity or
 * MonitorFragment).
 */
interface ActivityCallback {
    fun onBluetoothDisabled()
    fun onBluetoothEnabled()
    fun showDeviceOffline(device: Device)
    fun showDeviceOnline(device: Device)
    fun showDeviceUnavailable(device: Device)
    fun showDeviceSearching(device: Device)
    fun onSoundDetected(device: Device)
    fun onMovementDetected(device: Device)
    fun onAlarmEventReceived(child: Child)
    fun notifyRecyclerViewDataSetChanged()
    fun onUserConfigExternallyUpdated(userConfigInfo: UserConfigInfo)
    fun onTemperatureRead(device: Device, temperature: Double)
    fun stopSleepSessionUI(child: Child)
    fun onSoundStreamingStartedFromNotification(device: Device)
    fun onSoundStreamingStarted(device: Device)
    fun onSoundStreamingStopped(device: Device)
    fun onExternalSleepSessionStarted(child: Child)
    fun newDeviceConnectionDataReceived(connectionData: ConnectionData)
}

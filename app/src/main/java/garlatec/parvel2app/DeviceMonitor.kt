/*
 * Declares monitoring of one Device: connect and disconnect, read remote RSSI, mark sleep sessions
 * started or stopped, and expose the last temperature, possibly null.
 */
package garlatec.parvel2app

import javax.security.auth.Destroyable

import garlatec.parvel2app.dataobjects.Device

interface DeviceMonitor:Destroyable{

    public fun connectToDevice()

    val device: Device


    /**
     * Starts reading the remote RSSI of the device
     */
    public fun beginReadRemoteRSSI()

    val isConnectedToDevice: Boolean


    public fun disconnectFromDevice()

    fun setSleepSessionStarted()

    fun setSleepSessionStopped()

    val lastReadTemperature: Double?

}

package garlatec.parvel2app

import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.SensorDataEntry

/**
 * Events from a CloudMonitor: the MonitorCallback events plus what only the cloud provides.
 */
interface CloudMonitorCallback : MonitorCallback {
    fun newConnectionDataReceived(connectionData: ConnectionData)
    fun sendDevicePing(device: Device)
    fun onNewCloudSensorDataValues(device: Device, data: List<SensorDataEntry>)
}

/*
 * Holds ids, a reason and the handheld battery level for a monitor disconnection; all start null.
 */
package garlatec.parvel2app.qos

class MonitorDeviceDisconnected {
    var handheldDeviceId: String? = null
    var disconnectReason: String? = null
    var handheldBatteryLevel: Int? = null
    var monitorDeviceId: String? = null
    var childId: String? = null
}

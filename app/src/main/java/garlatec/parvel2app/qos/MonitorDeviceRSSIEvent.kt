/*
 * Holds a signal strength reading with its device and child ids; all start null.
 */
package garlatec.parvel2app.qos

class MonitorDeviceRSSIEvent {
    var handheldDeviceId: String? = null
    var RSSI: Int? = null
    var monitorDeviceId: String? = null
    var childId: String? = null
}

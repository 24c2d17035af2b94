/*
 * Holds handheld, monitor and child ids for a monitor connection; all start null.
 */
package garlatec.parvel2app.qos

class MonitorDeviceConnectedEvent {
    var handheldDeviceId: String? = null
    var monitorDeviceId: String? = null
    var childId: String? = null
}

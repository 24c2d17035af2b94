/*
 * Lists seven kinds of quality-of-service event, and declaration order fixes each constant's
 * ordinal.
 */
package garlatec.parvel2app.qos

enum class QoSEventType {
    StartSleepSessionEvent,
    EndSleepSessionEvent,
    MonitorDeviceConnectedEvent,
    MonitorDeviceDisconnectedEvent,
    ExceptionEvent,
    MonitorDeviceRSSIEvent,
    RegisteredDevicesNotDiscoveredEvent
}

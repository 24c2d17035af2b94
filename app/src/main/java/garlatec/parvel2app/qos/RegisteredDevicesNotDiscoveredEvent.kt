/*
 * Payload for a registered-devices-not-discovered event, which QoSLogger serializes with Gson into
 * one log line.
 */
package garlatec.parvel2app.qos

class RegisteredDevicesNotDiscoveredEvent {

    var childId: String? = null
    var handheldDeviceId: String? = null
    var devicesAssigned: List<String> = emptyList()

}

/*
 * Payload for a sleep-session start, which QoSLogger fills and appends to the log as JSON.
 */
package garlatec.parvel2app.qos

class StartSleepSessionEvent {

    var childId: String? = null
    var handheldDeviceId: String? = null
    var monitorDeviceId: String? = null

}

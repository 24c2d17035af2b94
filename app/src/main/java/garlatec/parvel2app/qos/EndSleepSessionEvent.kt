/*
 * Holds handheld, monitor and child ids for an ended sleep session; all start null.
 */
package garlatec.parvel2app.qos

class EndSleepSessionEvent {
    var handheldDeviceId: String? = null
    var monitorDeviceId:String? = null
    var childId:String? = null
}

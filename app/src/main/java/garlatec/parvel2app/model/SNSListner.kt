/*
 * Immutable holder pairing a child id and snsARN with motion and temperature notification flags.
 */
package garlatec.parvel2app.model

class SNSListner(val childId: String,
                 val snsARN:String,
                 val motionNotificationEnabled: Boolean,
                 val temperatureNotificationEnabled: Boolean){

}

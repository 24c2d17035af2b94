/*
 * Holds one child's notification settings: six nullable toggles defaulting to false, an alarm
 * signal name, bounds 10 and 40, and two sensitivity levels.
 */
package garlatec.parvel2app.model

class KidNotificationModel{
    var camera:Boolean? = false
    var gps:Boolean? = false
    var temperature:Boolean? = false
    var movement:Boolean? = false
    var sound:Boolean? = false
    var alarm:Boolean? = false

    var alarmSignal:String = "M\u00e5ne"
    var lower:Int = 10
    var higher:Int = 40

    var soundSensitivity:Int = 2
    var movemontSensitivity:Int = 3
}

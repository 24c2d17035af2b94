/*
 * Holds one sensor alarm reading. The timestamp getter parses timeOfMeasure through Config again
 * on every access and does not cache the result.
 */
package garlatec.parvel2app.model

import java.util.Date
import garlatec.parvel2app.Config
import garlatec.parvel2app.dataobjects.SensorDataType

class Alarm(val alarmSensorType: SensorDataType, val  timeOfMeasure : String, val value: Float?=null) {
    val timestamp: Date
        get() = Config.getStandardLocalTimeFromUTCString(timeOfMeasure)

}

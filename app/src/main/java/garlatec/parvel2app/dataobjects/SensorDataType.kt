/*
 * Names the sensor kinds, and SensorDataEntry stores each name as text.
 */
package garlatec.parvel2app.dataobjects

enum class SensorDataType {
    TEMPERATURE, MOTION, AUDIO, GPS
}

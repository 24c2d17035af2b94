/*
 * Maps one row of the "SensorData" table, keyed by device id and measurement time, with its
 * readings held as a string map. The typed properties dataIsAlarm and type are skipped by the
 * mapper and are read from the stored string attributes.
 */
package garlatec.parvel2app.dataobjects

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "SensorData")
class SensorDataEntry {
    @DynamoDBHashKey(
        attributeName = "DeviceId"
    )
    var deviceId: String? = null

    @DynamoDBRangeKey(
        attributeName = "TimeOfMeasure"
    )
    var timeOfMeasure: String? = null

    @DynamoDBAttribute(
        attributeName = "Value"
    )
    var value: MutableMap<String, String>? = null

    @DynamoDBAttribute(
        attributeName = "IsAlarm"
    )
    var sensorDataIsAlarm: String? = null

    @DynamoDBIgnore
    var dataIsAlarm: Boolean = false
        get() = sensorDataIsAlarm?.toBoolean() ?: false

    @DynamoDBIgnore
    var type: SensorDataType = SensorDataType.TEMPERATURE
        set(value) {
            field = value
            sensorDataType = value.name
        }
        get() {
            // An unset sensorDataType falls back to TEMPERATURE, while a name that is not in the
            // enum makes valueOf throw IllegalArgumentException.
            return sensorDataType?.let {
                SensorDataType.valueOf(it)
            } ?: SensorDataType.TEMPERATURE
        }

    @DynamoDBAttribute(
        attributeName = "SensorDataType"
    )
    var sensorDataType: String? = null
}

/*
 * Holds the start and end timestamps of one logged sleep session, stored as a nested document.
 */
package garlatec.parvel2app.dataobjects

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import java.io.Serializable

@DynamoDBDocument
class SleepSessionLogEntry: Serializable {
    @DynamoDBAttribute(
        attributeName = "StartTimestamp"
    )
    var startTimestamp: String? = null
        set(value) {field= value}
        get() {return field?.replace(Regex(":([^.:]*)$"), ".000Z")}

    @DynamoDBAttribute(
        attributeName = "EndTimestamp"
    )
    var endTimestamp: String? = null
        set(value) {field= value}
        get() {return field?.replace(Regex(":([^.:]*)$"), ".000Z")}
}

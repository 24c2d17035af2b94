/*
 * Maps one "SleepSessionLog" row, keyed by child id and log period date, which holds that period's
 * sleep sessions as a list of nested documents.
 */
package garlatec.parvel2app.dataobjects

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "SleepSessionLog")
class SleepSessionLogChild {
    @DynamoDBHashKey(
        attributeName = "ChildId"
    )
    var childId: String? = null

    @DynamoDBRangeKey(
        attributeName = "LogPeriodDate"
    )
    var logPeriodDate: String? = null // TODO /*maybe change to date*/

    @DynamoDBAttribute(
        attributeName = "Entries"
    )
    /**
     * Starts as an empty list rather than null.
     */
    var entries: List<SleepSessionLogEntry> = emptyList()
}

/*
 * Links a user, by Cognito sub, to a household they take part in, with whether it is their primary
 * one and when the entry was made. Sub and household id together form the table key, so one user
 * can hold one row per household.
 */
package garlatec.parvel2app.dataobjects

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import java.io.Serializable

@DynamoDBTable(tableName = "ParticipatingUserHousehold")
class ParticipatingUserHousehold: Serializable {
    @DynamoDBHashKey(attributeName = "CognitoSubId")
    var userCognitoSub: String? = null

    @DynamoDBAttribute(attributeName = "IsPrimary")
    @DynamoDBNativeBoolean
    var primary = true

    /**
     * HouseholdId is also the hash key of the HouseholdId-index global secondary index, which lets
     * every participating user of one household be found by its id.
     */
    @DynamoDBRangeKey(attributeName = "HouseholdId")
    @DynamoDBIndexHashKey(attributeName = "HouseholdId", globalSecondaryIndexName = "HouseholdId-index")
    var householdId: String? = null

    @DynamoDBAttribute(attributeName = "EntryTimestamp")
    var entryTimestamp: String? = null
}

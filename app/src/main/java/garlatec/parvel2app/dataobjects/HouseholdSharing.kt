/*
 * Maps one HouseholdSharing item that ties a Cognito user sub, used as the hash key, to a code and
 * a household id.
 */
package garlatec.parvel2app.dataobjects

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "HouseholdSharing")
class HouseholdSharing {

    @DynamoDBHashKey(attributeName = "CognitoSub")
    var cognitoSub: String? = null

    @DynamoDBAttribute(attributeName = "Code")
    var code: String? = null

    @DynamoDBAttribute(attributeName = "HouseholdId")
    var householdId: String? = null

    constructor()
    /**
     * Only the household's id is kept, so a household with a null id gives a null householdId.
     */
    constructor(sub: String, pinCode: String, household: Household) {
        cognitoSub = sub
        code = pinCode
        householdId = household.id
    }
}

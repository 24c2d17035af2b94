/*
 * Maps one feedback entry onto the UserFeedback DynamoDB table through the AWS mobile DynamoDB
 * mapper. The mapper uses the empty constructor when loading rows, while the four-argument
 * constructor builds a new entry for saving: it gives it a fresh id, stores the confirmation flag
 * inverted and stamps the entry time from Config.
 */
package garlatec.parvel2app.dataobjects

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import garlatec.parvel2app.Config
import java.util.UUID

@DynamoDBTable(tableName = "UserFeedback")

class UserFeedback {
    @DynamoDBHashKey(attributeName = "Id")
    @DynamoDBAttribute(attributeName = "Id")
    var id: String? = UUID.randomUUID().toString()

    @DynamoDBAttribute(attributeName = "CognitoUserId")
    var cognitoSub: String? = null

    @DynamoDBAttribute(attributeName = "Comment")
    var comment: String? = null

    @DynamoDBAttribute(attributeName = "Rating")
    var rating: Int? = null

    @DynamoDBAttribute(attributeName = "Unconfirmed")
    @DynamoDBNativeBoolean
    var unconfirmed: Boolean? = null

    @DynamoDBAttribute(attributeName = "EntryTimestamp")
    var entryTimestamp: String? = null

    constructor()
    constructor(cognitoSub: String?, comment: String, rating: Int,feedbackSubmitConfirmed:Boolean) {
        this.id = UUID.randomUUID().toString()
        this.cognitoSub = cognitoSub
        this.comment = comment
        this.rating = rating
        // Inverted on purpose: passing true for feedbackSubmitConfirmed saves Unconfirmed as
        // false.
        this.unconfirmed = !feedbackSubmitConfirmed
        this.entryTimestamp = Config.getStandardTimeUTCString()
    }
}

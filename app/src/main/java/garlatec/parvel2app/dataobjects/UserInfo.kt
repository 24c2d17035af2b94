/*
 * Holds one user's row from the UserInfo DynamoDB table, keyed by Cognito subject, with email also
 * queryable through the Email-index secondary index. The class can pass between Android components
 * either as a Parcelable or through Java serialization. writeToParcel and the Parcel constructor
 * must keep the same field order. showTooltip is neither saved by the mapper nor parceled, so a
 * copy rebuilt from a parcel gets its default of true.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import java.io.Serializable

@DynamoDBTable(tableName = "UserInfo")

class UserInfo : Serializable, Parcelable {

    @DynamoDBHashKey(attributeName = "CognitoSub")
    var cognitoSub: String? = null

    @DynamoDBIndexHashKey(attributeName = "Email",globalSecondaryIndexName = "Email-index")
    var email: String? = null

    @DynamoDBAttribute(attributeName = "EntryTimestamp")
    var entryTimestamp: String? = null

    @DynamoDBIgnore
    var showTooltip: Boolean? =true

    constructor()

    /**
     * Reads the values in the order writeToParcel wrote them; reordering only one side shifts
     * values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        cognitoSub = parcel.readString()
        email = parcel.readString()
        entryTimestamp = parcel.readString()
    }

    override fun writeToParcel(out: Parcel?, flags: Int) {
        // The force unwrap throws if Android passes a null parcel.
        out!!.writeString(cognitoSub)
        out.writeString(email)
        out.writeString(entryTimestamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the companion lands in the static CREATOR field that Android's Parcelable
     * machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }

}

/*
 * Holds one notification switch for a subscriber: whether notifications for a given sensor data
 * type are enabled. It is nested as a DynamoDB document, mapped by Gson under the same names, and
 * parcelled as the flag followed by the type string.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@DynamoDBDocument
class NotificationSubscriberSetting: Serializable, Parcelable {
    /**
     * DynamoDBNativeBoolean makes the mapper store Enabled as a DynamoDB BOOL value instead of a
     * number.
     */
    @DynamoDBAttribute(attributeName = "Enabled")
    @DynamoDBNativeBoolean
    @SerializedName("Enabled")
    var notificationEnabled: Boolean = false

    @DynamoDBAttribute(attributeName = "SensorDataType")
    @SerializedName("SensorDataType")
    var notificationType: String? = null

    constructor()
    /**
     * Used when building settings in code; the no-argument constructor stays for the DynamoDB
     * mapper, which creates the object first and then sets its properties.
     */
    constructor(attributeEnabled: Boolean, attributeType: String) {
        notificationEnabled = attributeEnabled
        notificationType = attributeType
    }
    constructor(parcel: Parcel) {
        this.notificationEnabled = parcel.readByte() != 0.toByte()
        this.notificationType = parcel.readString()
    }

    override fun writeToParcel(out: Parcel?, flag: Int) {
        out!!.writeInt(if(this.notificationEnabled) 1 else 0)
        out.writeString(this.notificationType)
    }
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<NotificationSubscriberSetting> {
        override fun createFromParcel(parcel: Parcel): NotificationSubscriberSetting {
            return NotificationSubscriberSetting(parcel)
        }
        override fun newArray(size: Int): Array<NotificationSubscriberSetting?> {
            return arrayOfNulls(size)
        }

    }
}

/*
 * Describes one subscriber embedded in a MeasureSession: an SNS endpoint and the notification
 * settings for it, one per sensor data type. Being a DynamoDBDocument, it is stored as a nested
 * map inside the parent item rather than in a table of its own. It parcels the settings list first
 * and the endpoint string second, and the Parcel constructor reads them in that order.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@DynamoDBDocument
class NotificationSubscriber: Serializable, Parcelable {
    @DynamoDBAttribute(attributeName = "NotificationSettings")
    @SerializedName("NotificationSettings")
    var  notificationSettings = listOf<NotificationSubscriberSetting>()

    @DynamoDBAttribute(attributeName = "SNSArnEndpoint")
    @SerializedName("SNSArnEndpoint")
    var snsArnEndpoint: String? = null

    constructor()
    constructor(parcel: Parcel) {
        this.notificationSettings = CREATOR.notificationSettingsList(parcel)
        this.snsArnEndpoint = parcel.readString()
    }

    override fun writeToParcel(out: Parcel?, flag: Int) {
        out!!.writeTypedList(this.notificationSettings)
        out.writeString(this.snsArnEndpoint)
    }
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<NotificationSubscriber> {
        override fun createFromParcel(parcel: Parcel): NotificationSubscriber {
            return NotificationSubscriber(parcel)
        }

        /**
         * Builds each entry through NotificationSubscriberSetting.CREATOR into a mutable list that
         * readTypedList fills in place.
         */
        private fun notificationSettingsList(parcel: Parcel): List<NotificationSubscriberSetting> {
            val p = listOf<NotificationSubscriberSetting>().toMutableList()
            parcel.readTypedList(p, NotificationSubscriberSetting.CREATOR)
            return p
        }

        override fun newArray(size: Int): Array<NotificationSubscriber?> {
            return arrayOfNulls(size)
        }
    }
}

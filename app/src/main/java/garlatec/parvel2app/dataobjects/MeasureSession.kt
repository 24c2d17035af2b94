/*
 * Describes one measuring session of a child, keyed by ChildId, with its start and end times,
 * event data and the notification subscribers to alert. Every stored field carries the same name
 * for DynamoDB and for Gson, so a session read from JSON and one loaded from the table fill the
 * same properties. The Parcel constructor reads back what writeToParcel writes, in the same order,
 * including the nested subscriber list.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@DynamoDBTable(tableName = "MeasureSession")
class MeasureSession: Serializable, Parcelable {
    @DynamoDBAttribute(attributeName = "SNSNotificationSubscribers")
    @SerializedName("SNSNotificationSubscribers")
    var snsNotificationSubscribers = listOf<NotificationSubscriber>()

    // child id
    @DynamoDBHashKey(attributeName = "ChildId")
    @SerializedName("ChildId")
    var childId: String? = null

    @DynamoDBAttribute(attributeName = "StartTime")
    @SerializedName("StartTime")
    var startTime: String? = null

    @DynamoDBAttribute(attributeName = "EndTime")
    @SerializedName("EndTime")
    var endTime: String? = null

    /**
     * The property name differs from the stored one: both the table and JSON use UserEventData.
     */
    @DynamoDBAttribute(attributeName = "UserEventData")
    @SerializedName("UserEventData")
    var sleepSessionEventData: String? = null

    constructor()
    constructor(parcel: Parcel) {
        this.childId = parcel.readString()
        this.snsNotificationSubscribers = MeasureSession.CREATOR.snsNotificationSubscribersList(parcel)
        this.startTime = parcel.readString()
        this.endTime = parcel.readString()
        this.sleepSessionEventData = parcel.readString()
    }

    override fun writeToParcel(out: Parcel?, flag: Int) {
        out!!.writeString(this.childId)
        out.writeTypedList(this.snsNotificationSubscribers)
        out.writeString(this.startTime)
        out.writeString(this.endTime)
        out.writeString(this.sleepSessionEventData)

    }
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<MeasureSession> {
        override fun createFromParcel(parcel: Parcel): MeasureSession {
            return MeasureSession(parcel)
        }

        /**
         * Each subscriber is rebuilt by NotificationSubscriber.CREATOR, which in turn reads its
         * own settings list, so the nested layouts must match writeToParcel at every level.
         */
        private fun snsNotificationSubscribersList(parcel: Parcel): List<NotificationSubscriber> {
            val p = listOf<NotificationSubscriber>().toMutableList()
            parcel.readTypedList(p, NotificationSubscriber.CREATOR)
            return p
        }


        override fun newArray(size: Int): Array<MeasureSession?> {
            return arrayOfNulls(size)
        }


    }

}

/*
 * Holds one ordered Wi-Fi network name as a nested DynamoDB document under "Order" and "SSID",
 * parcelable for Android. The parcel constructor must read in the order writeToParcel writes: the
 * int first, then the string.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import java.io.Serializable

@DynamoDBDocument
class RegisteredWifi() : Serializable, Parcelable {
    @DynamoDBAttribute(
        attributeName = "Order"
    )
    var order: Int? = null

    @DynamoDBAttribute(
        attributeName = "SSID"
    )
    var ssid: String? = null

    constructor(parcel: Parcel) : this() {
        order = parcel.readInt()
        ssid = parcel.readString()
    }

    constructor(order: Int, ssid: String) : this() {
        this.order = order
        this.ssid = ssid
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null order is written as 0, so a parcel round trip never restores null.
        parcel.writeInt(order ?: 0)
        parcel.writeString(ssid)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator through the static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<RegisteredWifi> {
        override fun createFromParcel(parcel: Parcel): RegisteredWifi {
            return RegisteredWifi(parcel)
        }

        override fun newArray(size: Int): Array<RegisteredWifi?> {
            return arrayOfNulls(size)
        }
    }
}

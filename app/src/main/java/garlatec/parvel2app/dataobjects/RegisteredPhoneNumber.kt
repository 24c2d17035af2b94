/*
 * Holds one ordered phone number that DynamoDBMapper stores as a nested document under "Order" and
 * "PhoneNumber", and that Android can pass between components as a Parcel. The parcel constructor
 * must read the fields in the same order writeToParcel writes them: the int first, then the
 * string.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import java.io.Serializable

@DynamoDBDocument
class RegisteredPhoneNumber() : Serializable, Parcelable {
    @DynamoDBAttribute(
        attributeName = "Order"
    )
    var order: Int? = null
    @DynamoDBAttribute(
        attributeName = "PhoneNumber"
    )
    var phoneNumber: String? = null

    constructor(parcel: Parcel) : this() {
        order = parcel.readInt()
        phoneNumber = parcel.readString()
    }

    constructor(order: Int, phoneNumber: String) : this() {
        this.order = order
        this.phoneNumber = phoneNumber
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null order is written as 0, so after a parcel round trip a missing order comes back as
        // 0, not null.
        parcel.writeInt(order ?: 0)
        parcel.writeString(phoneNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RegisteredPhoneNumber> {
        override fun createFromParcel(parcel: Parcel): RegisteredPhoneNumber {
            return RegisteredPhoneNumber(parcel)
        }

        override fun newArray(size: Int): Array<RegisteredPhoneNumber?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Describes a paired device as a nested DynamoDB document with an id and an availability flag, and
 * parcels the id followed by the flag.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import java.io.Serializable

@DynamoDBDocument
class PairedDevice: Serializable, Parcelable {
    @DynamoDBAttribute(attributeName = "Id")
    var id: String? = null

    /**
     * Without DynamoDBNativeBoolean the mapper stores this flag as a number rather than a BOOL
     * value.
     */
    @DynamoDBAttribute(attributeName = "IsAvailable")
    var isAvailable: Boolean = false

    constructor()

    constructor(parcel: Parcel) {
        this.id = parcel.readString()
        this.isAvailable = parcel.readInt() != 0
    }

    override fun writeToParcel(out: Parcel?, flag: Int) {
        out!!.writeString(id)
        // The flag goes into the Parcel as an int, 1 or 0, and the Parcel constructor turns any
        // nonzero int back into true.
        if(this.isAvailable) out.writeInt(1)
        else out.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<PairedDevice> {
        override fun createFromParcel(parcel: Parcel): PairedDevice {
            return PairedDevice(parcel)
        }

        override fun newArray(size: Int): Array<PairedDevice?> {
            return arrayOfNulls(size)
        }

    }

}

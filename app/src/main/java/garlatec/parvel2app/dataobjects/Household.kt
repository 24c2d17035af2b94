/*
 * Maps one item of the DynamoDB Household table, holding the household's devices, children and
 * migration names, and also lets it travel between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must read and write the same fields in the same order: id, device
 * list, child list, entry timestamp. accountEmail and migrations are not parcelled, so a copy
 * rebuilt from a Parcel has them as null and empty.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import java.io.Serializable

@DynamoDBTable(tableName = "Household")
class Household: Serializable, Parcelable {
    @DynamoDBAttribute(attributeName = "AccountEmail")
    var accountEmail: String? = null

    @DynamoDBAttribute(attributeName = "DeviceList")
    var deviceList = listOf<Device>()

    @DynamoDBAttribute(attributeName = "ChildList")
    var childList = listOf<Child>()

    @DynamoDBAttribute(attributeName = "Migrations")
    var migrations: List<String> = listOf()

    // not stored in DynamoDB; always computed from the active entries of childList
    @DynamoDBIgnore
    @Transient
    var activeChildList = listOf<Child>()
        get() {
            val activeChildren = listOf<Child>().toMutableList()
            for(c in this.childList) {
                if(c.active) {
                    activeChildren.add(c)
                }
            }
            return activeChildren
        }

    @DynamoDBHashKey(attributeName = "Id")
    var id: String? = null

    @DynamoDBAttribute(attributeName = "EntryTimestamp")
    var entryTimestamp: String? = null
        get() {
            // The rewrite happens only when the text after the last colon has no dot: a value
            // ending in "10:15:30" comes back ending in "10:15.000Z", while one ending in
            // "10:15:30.5Z" is returned as it is.
            if(field == null) return null
            else return field!!.replace(Regex(":([^.:]*)$"), ".000Z")
        }

    constructor()

    constructor(parcel: Parcel) {
        this.id = parcel.readString()
        this.deviceList = Household.CREATOR.getDevicesList(parcel)
        this.childList = Household.CREATOR.getChildrenList(parcel)
        this.entryTimestamp = parcel.readString()
    }

    override fun writeToParcel(out: Parcel?, flag: Int) {
        out!!.writeString(id)
        out.writeTypedList(deviceList)
        out.writeTypedList(childList)
        out.writeString(entryTimestamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Kotlin emits a static CREATOR field on Household, which is
     * the name the Parcel machinery looks up.
     */
    companion object CREATOR: Parcelable.Creator<Household> {
        override fun createFromParcel(parcel: Parcel): Household {
            return Household(parcel)
        }
        override fun newArray(size: Int): Array<Household?> {
            return arrayOfNulls(size)
        }

        /**
         * readTypedList fills the given list in place, so it has to be mutable; each item is built
         * by Device.CREATOR.
         */
        private fun getDevicesList(parcel: Parcel): List<Device> {
            val p = listOf<Device>().toMutableList()
            parcel.readTypedList(p, Device.CREATOR)
            return p
        }

        private fun getChildrenList(parcel: Parcel): List<Child> {
            val p = listOf<Child>().toMutableList()
            parcel.readTypedList(p, Child.CREATOR)
            return p
        }
    }
}

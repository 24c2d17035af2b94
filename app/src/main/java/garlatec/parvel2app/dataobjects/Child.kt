/*
 * Models a child profile that DynamoDB's mapper stores as a nested document and that Android
 * passes between components as a Parcel. Fields marked DynamoDBAttribute map to named document
 * attributes, while DynamoDBIgnore fields live only in memory and in parcels. The init block runs
 * after the property initializers, so every instance, including one rebuilt from a Parcel, starts
 * from its values. writeToParcel and the Parcel constructor must cover the same fields in the same
 * order, and CREATOR connects them.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean

import java.io.Serializable
import java.util.UUID

/**
 * A child profile, stored as a DynamoDB document and passed between screens as a Parcelable.
 */
@DynamoDBDocument
class Child() : Serializable,
    Parcelable {
    /**
     * Each new instance gets a fresh random UUID. The Parcel constructor then overwrites it with
     * the id that was written.
     */
    @field:DynamoDBAttribute(attributeName = "Id")
    var id: String? = UUID.randomUUID().toString()
    @field:DynamoDBAttribute(attributeName = "Gender") var gender: String? = null
    @field:DynamoDBAttribute(attributeName = "DateOfBirth") var dateOfBirth: String? = null
        // Replaces the trailing ":<seconds>" part with ".000Z"
        get() {
            // For example, "2020-01-02T03:04:05" matches ":05" and becomes
            // "2020-01-02T03:04.000Z". A value whose text after the last colon contains a dot,
            // including an already rewritten result, is returned unchanged, so repeated reads give
            // the same result.
            return field?.replace(":([^.:]*)$".toRegex(), ".000Z")
        }
        set
    @field:DynamoDBAttribute(attributeName = "Name") var name: String? = null
    @field:DynamoDBAttribute(attributeName = "DevicesAssigned") var devicesAssigned: List<String> = emptyList()
    /**
     * This is nullable with a default of 4, but writeToParcel unboxes it with !!, so it must be
     * non-null before parceling.
     */
    @field:DynamoDBAttribute(attributeName = "MotionSensitivity") var motionSensitivity: Int? = 4
    /**
     * Device state notification preferences.
     */
    @field:DynamoDBIgnore var temperatureNotificationEnabled: Boolean? = null
    @field:DynamoDBIgnore var movementNotificationEnabled: Boolean? = null
    @field:DynamoDBIgnore var soundNotificationEnabled: Boolean? = null

    /**
     * These alarm settings, like the notification flags above, are skipped by DynamoDB but carried
     * in parcels. The Boolean flags must be non-null when writeToParcel runs.
     */
    @field:DynamoDBIgnore var alarmEnabled: Boolean? = null
    @field:DynamoDBIgnore var alarmSignalName: String? = null
    @field:DynamoDBIgnore var alarmSignalUri: String? = null

    @field:DynamoDBAttribute(attributeName = "TemperatureLowerBound")
    var temperatureLowerBound: Int = 0

    @field:DynamoDBAttribute(attributeName = "TemperatureUpperBound")
    var temperatureUpperBound: Int = 0

    @field:DynamoDBAttribute(attributeName = "SoundSensitivity")
    var soundSensitivity: Int = 0

    /**
     * This is stored in DynamoDB but not parceled, so a Parcel copy gets the empty value set in
     * init.
     */
    @field:DynamoDBAttribute(attributeName = "AlarmSignalFile")
    var alarmSignalFile: String =
        ""

    /**
     * DynamoDBNativeBoolean stores this as a DynamoDB boolean rather than a number. It is not
     * parceled, so a Parcel copy is always active.
     */
    @field:DynamoDBAttribute(attributeName = "IsActive") @field:DynamoDBNativeBoolean var active: Boolean = false
    @Transient @field:DynamoDBIgnore var soundPlaying: Boolean = false
    @Transient @field:DynamoDBIgnore var trySoundPlaying: Boolean = false

    @Transient @field:DynamoDBIgnore var expanded: Boolean = false

    @Transient @field:DynamoDBIgnore var firstTime: Boolean = false

    @Transient @field:DynamoDBIgnore var soundAnimationEnded: Boolean = false

    /**
     * This runs after every property initializer above, so 20, 24 and 4 replace the zero defaults
     * of the temperature bounds and sound sensitivity.
     */
    init {
        temperatureNotificationEnabled = true
        movementNotificationEnabled = true
        soundNotificationEnabled = true
        alarmEnabled = false
        alarmSignalName =  "Standard"
        temperatureLowerBound = 20
        temperatureUpperBound = 24
        soundSensitivity = 4
        alarmSignalFile = ""
        active = true
        expanded = true
        firstTime = true
        soundAnimationEnded = true
    }

    /**
     * This calls this() first, so init defaults fill every field not read here. Reads must follow
     * writeToParcel's exact order, because a Parcel carries no field names.
     */
    constructor(`in`: Parcel) : this() {
        id = `in`.readString()
        dateOfBirth = `in`.readString()
        name = `in`.readString()
        val list = ArrayList<String>()
        // This fills the new ArrayList in place, using the String class loader to resolve the
        // elements.
        `in`.readList(list, String::class.java.classLoader)
        devicesAssigned = list
        motionSensitivity = `in`.readInt()!!
        temperatureNotificationEnabled = `in`.readByte().toInt() != 0
        movementNotificationEnabled = `in`.readByte().toInt() != 0
        soundNotificationEnabled = `in`.readByte().toInt() != 0
        alarmEnabled = `in`.readByte().toInt() != 0
        alarmSignalName = `in`.readString()
        alarmSignalUri = `in`.readString()
        temperatureLowerBound = `in`.readInt()!!
        temperatureUpperBound = `in`.readInt()!!
        soundSensitivity = `in`.readInt()!!
    }

    /**
     * dateOfBirth is written through its getter, so it goes out already rewritten. Fields not
     * written here, such as gender and alarmSignalFile, are not kept in the copy.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest!!.writeString(id)
        dest.writeString(dateOfBirth)
        dest.writeString(name)
        dest.writeList(devicesAssigned)
        dest.writeInt(motionSensitivity!!)
        dest.writeInt(if (temperatureNotificationEnabled!!) 1 else 0)
        dest.writeInt(if (movementNotificationEnabled!!) 1 else 0)
        dest.writeInt(if (soundNotificationEnabled!!) 1 else 0)
        dest.writeInt(if (alarmEnabled!!) 1 else 0)
        dest.writeString(alarmSignalName)
        dest.writeString(alarmSignalUri)
        dest.writeInt(temperatureLowerBound)
        dest.writeInt(temperatureUpperBound)
        dest.writeInt(soundSensitivity)
    }

    /**
     * Returning 0 declares that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes it a static field of that name on Child, which Android
     * looks up to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Child> {
        override fun createFromParcel(parcel: Parcel): Child {
            return Child(parcel)
        }

        override fun newArray(size: Int): Array<Child?> {
            return arrayOfNulls(size)
        }
    }
}

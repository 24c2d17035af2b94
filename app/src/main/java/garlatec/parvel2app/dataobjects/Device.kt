/*
 * Describes one device. DynamoDB stores it as a nested document, and only the id, type name,
 * Bluetooth identity, update date and registered Wi-Fi and phone lists are persisted. Every
 * @DynamoDBIgnore @Transient field is runtime state that Java serialization also skips. As a
 * Parcelable, the parcel constructor must read values in exactly the order writeToParcel writes
 * them.
 */
package garlatec.parvel2app.dataobjects

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import garlatec.parvel2app.utils.PlaySoundConfigureWifiConnection
import java.io.Serializable

@DynamoDBDocument
class Device() : Serializable, Parcelable {

    @DynamoDBAttribute(attributeName = "Id")
    var id: String? = null

    @DynamoDBAttribute(attributeName = "DeviceType")
    var deviceType: String? = null

    /**
     * Derived from deviceType: the getter parses that string on each read and ignores the backing
     * field. The setter stores the enum name, so HUB becomes "HUB". An unknown name such as "P3"
     * makes valueOf throw, and setting null fails on the !! operator.
     */
    @DynamoDBIgnore
    var type: DeviceType? = null
        get() {
            return if (deviceType != null)
                DeviceType.valueOf(deviceType!!)
            else
                null
        }
        set(value) {
            field = value
            deviceType = value!!.name
        }


    @DynamoDBIgnore @Transient
    var ipAddress: String? = null

    @DynamoDBAttribute(attributeName = "BluetoothMac")
    var bluetoothMac: String? = null

    @DynamoDBAttribute(attributeName = "BluetoothName")
    var bluetoothName: String? = null

    @DynamoDBIgnore @Transient
    var connectedSSID: String? = null

    @DynamoDBIgnore @Transient
    var connectedSSIDSignalLevel: Int? = null

    @DynamoDBAttribute(attributeName = "LastUpdatedDate")
    var lastUpdatedDate: String? = null

    @DynamoDBIgnore @Transient
    var connectionStatus : List<String> = listOf()

    @DynamoDBIgnore @Transient
    var deviceStatus : DeviceStatus = DeviceStatus.SEARCHING

    @DynamoDBIgnore @Transient
    var deviceRegistered : Boolean = true

    @DynamoDBAttribute(attributeName = "RegisteredWifiList")
    var registeredWifiList : List<RegisteredWifi> = listOf()

    @DynamoDBAttribute(attributeName = "RegisteredPhoneNumberList")
    var registeredPhonerNumber : List<RegisteredPhoneNumber> = listOf()

    @DynamoDBIgnore
    @Transient
    var playSoundConnection: PlaySoundConfigureWifiConnection? = null

    @DynamoDBIgnore
    @Transient
    var latestMeasuredTemperature : Double? = null

    @DynamoDBIgnore
    @Transient
    var dialogNewFWVersionShown = false

    @DynamoDBIgnore
    @Transient
    var dialogNewFWVersionInstallWaitingShown = false

    @DynamoDBIgnore
    @Transient
    var fwUnpackingOngoing = false

    @DynamoDBIgnore
    @Transient
    var fwInstallWaiting = false

    @DynamoDBIgnore
    @Transient
    var fwUnpackProgress = 0

    @DynamoDBIgnore
    @Transient
    var batteryLevel : Int? = null

    @DynamoDBIgnore
    @Transient
    var simStatus : Int? = null

    @DynamoDBIgnore
    @Transient
    var deviceVersion: String? = null

    @DynamoDBIgnore
    @Transient
    var pendingFWVersion: String? = null

    /**
     * Naming the companion CREATOR gives Device the static CREATOR field that Android looks up
     * when it recreates a Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }

        /**
         * Rebuilds a list that writeTypedList wrote, using each element type's own CREATOR to read
         * the items.
         */
        private fun getRegisteredWifiList(parcel: Parcel): List<RegisteredWifi> {
            val wa2 = ArrayList<RegisteredWifi>()
            parcel.readTypedList(wa2, RegisteredWifi.CREATOR)
            return wa2
        }

        private fun getRegisteredPhoneList(parcel: Parcel): List<RegisteredPhoneNumber> {
            val wa2 = ArrayList<RegisteredPhoneNumber>()
            parcel.readTypedList(wa2, RegisteredPhoneNumber.CREATOR)
            return wa2
        }
    }

    /**
     * Reads in the same order writeToParcel writes: id, type, IP, Bluetooth MAC and name, SSID,
     * signal level, date, then the two lists. A change to either method must be mirrored in the
     * other.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        deviceType = parcel.readString()
        // Setting type here writes the same name back into deviceType.
        deviceType?.let {
            type = DeviceType.valueOf(it)
        }
        ipAddress = parcel.readString()
        bluetoothMac = parcel.readString()
        bluetoothName = parcel.readString()
        connectedSSID = parcel.readString()
        // 0 is written when no signal level is known
        parcel.readInt().let {
            // A real signal level of 0 therefore comes back as null after a round trip.
            if (it != 0)
                connectedSSIDSignalLevel = it
        }
        lastUpdatedDate = parcel.readString()
        registeredWifiList = getRegisteredWifiList(parcel)
        registeredPhonerNumber = getRegisteredPhoneList(parcel)
    }

    /**
     * Some transient fields, namely IP, SSID and signal level, do cross the parcel. Status,
     * battery, temperature and firmware fields do not, so a copy restored from a parcel falls back
     * to defaults, such as SEARCHING and fwUnpackProgress 0. A null parcel throws.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel!!.writeString(id)
        parcel.writeString(deviceType)
        parcel.writeString(ipAddress)
        parcel.writeString(bluetoothMac)
        parcel.writeString(bluetoothName)
        parcel.writeString(connectedSSID)
        parcel.writeInt(connectedSSIDSignalLevel ?: 0)
        parcel.writeString(lastUpdatedDate)
        parcel.writeTypedList(registeredWifiList)
        parcel.writeTypedList(registeredPhonerNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

}

/*
 * Holds one device's connection report as a row of the DynamoDB table "ConnectionData", keyed by
 * DeviceId. The same fields are read from and written to JSON through Gson, and the JSON names
 * match the DynamoDB attribute names. The secondary constructor builds a fresh report from a
 * DeviceMonitor. It stamps the current UTC time and the monitor's last temperature and leaves the
 * network fields null.
 */
package garlatec.parvel2app.dataobjects

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import com.google.gson.annotations.SerializedName
import garlatec.parvel2app.Config
import garlatec.parvel2app.DeviceMonitor

@DynamoDBTable(tableName = "ConnectionData")
class ConnectionData() {
    @SerializedName("SSIDSignalLevel")
    @DynamoDBAttribute(attributeName = "SSIDSignalLevel")
    var connectedSSIDSignalLevel: Int? = null

    @SerializedName("DeviceVersion")
    @DynamoDBAttribute(attributeName = "DeviceVersion")
    var deviceVersion: String? = null

    @SerializedName("NewFWVersionWaitingForInstall")
    @DynamoDBNativeBoolean
    @DynamoDBAttribute(attributeName = "NewFWVersionWaitingForInstall")
    var newFWInstallWaiting: Boolean? = null

    @SerializedName("NewFWVersionAvailable")
    @DynamoDBAttribute(attributeName = "NewFWVersionAvailable")
    var newPendingFWVersion: String? = null

    @SerializedName("SimStatus")
    @DynamoDBAttribute(attributeName = "SimStatus")
    var simStatus: Int? = null

    @SerializedName("FWUnpackFinished")
    @DynamoDBNativeBoolean
    @DynamoDBAttribute(attributeName = "FWUnpackFinished")
    var unpackFWFinished: Boolean? = null

    @SerializedName("FWUnpackProgress")
    @DynamoDBAttribute(attributeName = "FWUnpackProgress")
    var unpackFWProgress: Int? = null

    @SerializedName("FWUnpackStarted")
    @DynamoDBNativeBoolean
    @DynamoDBAttribute(attributeName = "FWUnpackStarted")
    var unpackFWStarted: Boolean? = null

    @DynamoDBAttribute(attributeName = "ActiveInSession")
    var activeInSession : String = "false"

    @Transient
    @DynamoDBAttribute(attributeName = "ActiveSessions")
    var activeSessions : List<String> = listOf()

    @SerializedName("ConnectionStatus")
    @DynamoDBAttribute(attributeName = "ConnectionStatus")
    var connectionStatus : List<String> = listOf()

    @SerializedName("BatteryLevel")
    @DynamoDBAttribute(attributeName = "BatteryLevel")
    var batteryLevel : Int? = null

    @SerializedName("DeviceId")
    @DynamoDBHashKey(attributeName = "DeviceId")
    var deviceId : String? = null

    @SerializedName("EntryTimestamp")
    @DynamoDBAttribute(attributeName = "EntryTimestamp")
    var entryTimestamp : String? = null

    @SerializedName("IpAddress")
    @DynamoDBAttribute(attributeName = "IpAddress")
    var ipAddress : String? = null

    @SerializedName("PortNumber")
    @DynamoDBAttribute(attributeName = "PortNumber")
    var portNumber: Int? = null

    @SerializedName("SSID")
    @DynamoDBAttribute(attributeName = "SSID")
    var SSID : String? = null

    @SerializedName("Temperature")
    @DynamoDBAttribute(attributeName = "Temperature")
    var temperature : Double? = null

    /**
     * Accepts a Boolean and stores its string form, so true becomes "true". This keeps the String
     * property limited to those two values.
     */
    fun setActiveInSession(activeInSession: Boolean) {
        this.activeInSession = activeInSession.toString()
    }

    /**
     * Copies only the device id and temperature from the monitor. Battery, address, port and SSID
     * are set to null explicitly, so they must be filled in later if needed.
     */
    constructor(p1Monitor: DeviceMonitor) : this() {
        this.batteryLevel = null
        this.deviceId = p1Monitor.device.id
        // Uses Config's standard UTC formatting, so timestamps match those written elsewhere
        // through the same helper.
        this.entryTimestamp = Config.getStandardTimeUTCString()
        this.ipAddress = null
        this.portNumber = null
        this.SSID = null
        this.temperature = p1Monitor.lastReadTemperature
    }

}

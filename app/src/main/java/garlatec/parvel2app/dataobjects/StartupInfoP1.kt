/*
 * Startup report with device id, name, battery life and signal strength, which Gson maps to the
 * capitalized JSON keys.
 */
package garlatec.parvel2app.dataobjects

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class StartupInfoP1: Serializable {
    @SerializedName("DeviceId")
    var deviceId: String? = null
    @SerializedName("DeviceName")
    var deviceName: String? = null
    @SerializedName("BatteryLife")
    var batteryLife: Int? = null
    @SerializedName("RSSI")
    var rssi: Int? = null
}

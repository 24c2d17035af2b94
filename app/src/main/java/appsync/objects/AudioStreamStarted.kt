/*
 * Holds an IP address and device id, written to and read from JSON under the capitalized keys
 * named in the annotations.
 */
package appsync.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AudioStreamStarted : Serializable {
    @SerializedName("IpAddress")
    var ipAddress: String? = null

    @SerializedName("DeviceId")
    var deviceId: String? = null

    constructor() {}
    constructor(ipAddress: String, deviceId: String) {
        this.ipAddress = ipAddress
        this.deviceId = deviceId
    }
}

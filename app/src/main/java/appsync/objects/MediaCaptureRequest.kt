/*
 * Asks one device to start capturing media, with flags for local-network use and for including
 * video.
 */
package appsync.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import garlatec.parvel2app.dataobjects.Device

class MediaCaptureRequest : Serializable {
    @SerializedName("UseLocalNetwork")
    var useLocalNetwork: Boolean? = null

    @SerializedName("IncludeVideoInStream")
    var includeVideoInStream: Boolean? = null

    @SerializedName("DeviceId")
    var deviceId: String? = null

    /**
     * The empty constructor leaves all three fields null until Gson fills them from JSON.
     */
    constructor() {}
    constructor(device: Device, useLocalNetwork: Boolean, includeVideoInStream: Boolean) {
        this.useLocalNetwork = useLocalNetwork
        this.includeVideoInStream = includeVideoInStream
        deviceId = device.id
    }
}

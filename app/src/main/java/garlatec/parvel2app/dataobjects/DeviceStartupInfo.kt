/*
 * Holds a device's startup entry; getDeviceInfoJson turns the untyped deviceInfo payload into JSON
 * with Gson.
 */
package garlatec.parvel2app.dataobjects

import com.google.gson.Gson
import java.io.Serializable

class DeviceStartupInfo : Serializable {
    var id: String? = null
    var type: DeviceType? = null
    var entryTimestamp: String? = null
    var deviceInfo: Any? = null

    fun getDeviceInfoJson(): String {
        return Gson().toJson(deviceInfo)
    }
}

/*
 * Describes the handheld device at startup. Gson maps its fields to the capitalized JSON keys
 * given in SerializedName.
 */
package garlatec.parvel2app.dataobjects

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class StartupInfoHandheld: Serializable {
    //TODO add battery life
    @SerializedName("DeviceId")
    var deviceId: String? = null
    @SerializedName("Model")
    var model: String? = null
    @SerializedName("Product")
    var product: String? = null
    @SerializedName("Manufacturer")
    var manufacturer: String? = null
    @SerializedName("BuildVersionSDKInt")
    var buildVersionSDKInt: Int? = null
}

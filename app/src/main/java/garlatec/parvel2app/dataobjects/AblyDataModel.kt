/*
 * Defines a Gson message model of three nullable strings, mapped to the JSON keys senderDeviceId,
 * name and body. A missing key leaves its field null.
 */
package garlatec.parvel2app.dataobjects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AblyDataModel(

    @SerializedName("senderDeviceId") @Expose
    val senderDeviceId: String? = null,

    @SerializedName("name") @Expose
    val name: String? = null,

    @SerializedName("body") @Expose
    val body: String? = null
)

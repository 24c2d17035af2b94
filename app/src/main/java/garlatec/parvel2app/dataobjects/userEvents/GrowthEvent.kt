/*
 * Gson-mapped growth measurement whose fields all default to null, so absent JSON keys leave them
 * null.
 */
package garlatec.parvel2app.dataobjects.userEvents

import com.google.gson.annotations.SerializedName

data class GrowthEvent(
    @SerializedName("Date")
    var dateOfMeasure: String? = null,
    @SerializedName("GrowthType")
    var growthType: String? = null,
    @SerializedName("Value")
    var value: Float? = null
)

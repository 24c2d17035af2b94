/*
 * Holds a location fix; every field is nullable with a null default, so missing JSON keys stay
 * null.
 */
package appsync.objects

import com.google.gson.annotations.SerializedName

data class GPSData (
    @SerializedName("longitude")
    var longitude: Double? = null,
    @SerializedName("latitude")
    var latitude: Double? = null,
    @SerializedName("lastKnown")
    var lastKnown: Boolean? = null,
    @SerializedName("provider")
    var provider: String? = null
)

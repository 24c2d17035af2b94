/*
 * Gson-mapped sleep session with its start and end, a separate measurement window, attribute and
 * device string lists, a user comment and the nested SleepSessionUserEvent list.
 */
package garlatec.parvel2app.dataobjects.userEvents

import com.google.gson.annotations.SerializedName

data class SleepSessionEvent(
    @SerializedName("StartTime")
    var startTime: String,
    @SerializedName("EndTime")
    var endTime: String? = null,
    @SerializedName("MeasureSessionStartTime")
    var measureSessionStartTime: String? = null,
    @SerializedName("MeasureSessionEndTime")
    var measureSessionEndTime: String? = null,
    @SerializedName("Attributes")
    var attributes: List<String>? = null,
    @SerializedName("UserComment")
    var comment: String? = null,
    @SerializedName("SleepEvents")
    var sleepEvents: List<SleepSessionUserEvent>? = null,
    @SerializedName("DevicesRegistered")
    var sleepDevices: List<String>? = null
)

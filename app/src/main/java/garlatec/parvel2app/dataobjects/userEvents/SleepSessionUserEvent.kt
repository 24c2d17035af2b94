/*
 * Gson-mapped event inside a sleep session, where only endTime is a var and so can be set after
 * creation.
 */
package garlatec.parvel2app.dataobjects.userEvents

import com.google.gson.annotations.SerializedName

data class SleepSessionUserEvent(
    @SerializedName("StartTime")
    val startTime: String? = null,
    @SerializedName("EndTime")
    var endTime: String? = null,
    @SerializedName("EventType")
    val eventType: String? = null

)

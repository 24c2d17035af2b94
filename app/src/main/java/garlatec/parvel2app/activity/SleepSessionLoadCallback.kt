/*
 * Turns the sensor data fetched for one sleep session into a data container on the activity. On a
 * non-null result it builds an anonymous SleepSessionDataContainer from the fetched values plus
 * the session's start, end and event, assigns it to activity.sleepSession, then has the activity
 * redraw its timeline. On failure it hides the loading layout and logs the error.
 */
package garlatec.parvel2app.activity

import android.util.Log
import android.view.View
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import garlatec.parvel2app.dataobjects.SleepSessionDataContainer
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.model.Alarm
import garlatec.parvel2app.utils.SensorDataValues
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import java.util.Date

/**
 * Custom implementation for callback after loading the data received from a sleep session
 *
 */
internal class SleepSessionLoadCallback(private val activity: AddModifySleepSessionEventActivity, private val sleepSessionStartTime: Date, private val sleepSessionEndTime: Date, private val sleepSessionEvent: SleepSessionEvent) : AWSDynamoDBAsyncFetchCallback<SensorDataValues> {

    override fun onSuccessful(result: SensorDataValues?) {
        // A null result leaves the activity's session and loading layout as they were, and nothing
        // is redrawn.
        if (result != null) {

            activity.sleepSession = object : SleepSessionDataContainer {
                private val sensorValues: SensorDataValues = result
                override var startTime: Date = sleepSessionStartTime
                override var sleepSessionPaused: Boolean = false
                // Each list is copied into a new ArrayList, so the container holds its own mutable
                // lists, apart from the fetched SensorDataValues.
                override var alarmList: ArrayList<Alarm> = ArrayList(sensorValues.alarmList)
                override var stopTime: Date? = sleepSessionEndTime
                override var soundBarEntries: ArrayList<BarEntry> = ArrayList(sensorValues.soundBarEntries)
                override var motionBarEntries: ArrayList<BarEntry> = ArrayList(sensorValues.motionBarEntries)
                override var temperatureBarEntries: ArrayList<Entry> = ArrayList(sensorValues.temperatureBarEntry)
                override var eventData: SleepSessionEvent = sleepSessionEvent
                // The !! throws if the activity's child has no id at this point.
                override val childId: String = activity.child.id!!
            }
            // This call comes after the assignment, so the activity already holds the new
            // container when the timeline update starts.
            activity.updateSleepTimeline(true)
        }
    }

    override fun onFailure(exception: Exception) {
        activity.loadingProgressLayout.visibility = View.GONE
        Log.e(activity.tag, "Could not fetch sensorData for session:" + exception.message, exception)
    }
}

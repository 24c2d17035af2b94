/*
 * Declares the state that a sleep session holder exposes: the child, the start and optional stop
 * time, the pause flag, alarms, and chart entries for temperature, motion and sound.
 */
package garlatec.parvel2app.dataobjects

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import java.util.ArrayList
import java.util.Date
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.model.Alarm

interface SleepSessionDataContainer {
    val childId: String
    var startTime: Date
    var stopTime: Date?
    var eventData: SleepSessionEvent
    var sleepSessionPaused: Boolean
    var alarmList: ArrayList<Alarm>

    var temperatureBarEntries: ArrayList<Entry>
    var motionBarEntries: ArrayList<BarEntry>
    var soundBarEntries: ArrayList<BarEntry>
}

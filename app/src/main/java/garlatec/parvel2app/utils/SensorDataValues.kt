/*
 * Immutable bundle of one sensor fetch for charts: motion and sound bar entries, temperature
 * entries, a nullable latest fetch timestamp and the alarms.
 */
package garlatec.parvel2app.utils

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import garlatec.parvel2app.model.Alarm

class SensorDataValues(motionBarEntries: List<BarEntry>, temperatureBarEntry: List<Entry>, soundBarEntries: List<BarEntry>, latestFetchTimeStamp: String?, alarmList: List<Alarm>)
{
    val motionBarEntries = motionBarEntries
    val temperatureBarEntry = temperatureBarEntry
    val soundBarEntries = soundBarEntries
    val latestFetchTimeStamp : String? = latestFetchTimeStamp
    val alarmList = alarmList
}

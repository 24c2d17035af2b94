/*
 * Holds a date shifted from today and caches its day, month, year, day of week and short weekday
 * name. The constructor shifts by start days and getNextWeekDay shifts further; both re-read every
 * cached field from the same Calendar.
 */
package garlatec.parvel2app.utils.calendar

import java.text.SimpleDateFormat
import java.util.Calendar

class CalendarDataUtil(start: Int) {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("E")
    val calendar: Calendar = Calendar.getInstance()
    var day = 0
        private set
    var weekDay: String? = null
        private set
    private var dayofweek = 0
    var month = 0
        private set
    var year = 0
        private set

    init {
        calendar.add(Calendar.DATE, start)
        setThis()
    }

    private fun setThis() { // refresh day, month, year, day of week and weekday name from the calendar
        day = calendar[Calendar.DATE]
        // Calendar.MONTH is zero-based, so January gives 0.
        month = calendar[Calendar.MONTH]
        year = calendar[Calendar.YEAR]
        dayofweek = calendar[Calendar.DAY_OF_WEEK]
        weekDay = dateFormat.format(calendar.getTime())
    }

    fun getNextWeekDay(nxt: Int) {
        calendar.add(Calendar.DATE, nxt)
        setThis()
    }
}

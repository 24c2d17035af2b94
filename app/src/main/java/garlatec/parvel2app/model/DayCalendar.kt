/*
 * Holds one calendar day cell. It has display strings for day, date, month and year, a position, a
 * selection flag and the backing Calendar, and init sets them all once from the constructor.
 */
package garlatec.parvel2app.model

import java.text.SimpleDateFormat
import java.util.Calendar

class DayCalendar(day: String,date:String,month:String,year:String,pos:Int,calendar: Calendar) {

    private var day : String? = null
    var date :String? = null
    var month : String? = null
    var year : String? = null
    val calendarInstance : Calendar
    var isSelected : Boolean = false
    var pos : Int = 0


    init {
        this.day = day
        this.date = date
        this.month = month
        this.year = year
        this.calendarInstance = calendar
        this.pos = pos
    }

    /**
     * Converts a numeric month string to a short month name by setting Calendar.MONTH, so the
     * input is zero-based: "10" gives the locale's abbreviation for November. A non-numeric string
     * throws NumberFormatException.
     */
    private fun getMonthStr(month : String): String{
        val calendar = Calendar.getInstance()
        val monthRepresentation = SimpleDateFormat("MMM") // format 'Nov' as 3-letter abbreviation

        calendar.set(Calendar.MONTH, Integer.parseInt(month))

        val monthName = monthRepresentation.format(calendar.time)
        return  monthName
    }

    fun getDay(): String? {
        return day
    }

    fun setDay(date: String) {
        this.day = date
    }
}

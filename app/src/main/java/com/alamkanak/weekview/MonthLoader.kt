package com.alamkanak.weekview

import java.util.Calendar

/**
 * Asks the listener once for each month the week view shows and keeps the answers until clear().
 */
class MonthLoader(private val onMonthChangeListener: MonthChangeListener) {

    private val loadedMonths = HashMap<SimpleDate, List<WeekViewEvent>>()

    /**
     * Events of the month of [day] and of the months before and after it, so a week crossing a
     * month border is complete.
     */
    fun getEventsAround(day: Calendar): List<WeekViewEvent> {
        val month = (day.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        val events = ArrayList<WeekViewEvent>()
        repeat(3) {
            val key = SimpleDate(month[Calendar.YEAR], month[Calendar.MONTH], 1)
            // newMonth is passed 1-based (January = 1): WeekViewFragment builds a Joda DateTime from it.
            events += loadedMonths.getOrPut(key) {
                onMonthChangeListener.onMonthChange(key.year, key.month + 1)
            }
            month.add(Calendar.MONTH, 1)
        }
        return events
    }

    fun clear() = loadedMonths.clear()

    interface MonthChangeListener {
        /**
         * Returns the events starting in the month; [newMonth] is 1-based.
         */
        fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent>
    }
}

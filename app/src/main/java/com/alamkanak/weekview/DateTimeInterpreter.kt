package com.alamkanak.weekview

import java.util.Calendar

/**
 * Formats the texts the week view draws: hour column labels and day titles.
 */
interface DateTimeInterpreter {
    fun getFormattedTimeOfDay(hour: Int, minutes: Int): String

    fun getFormattedWeekDayTitle(date: Calendar): String
}

/*
 * Turns a Calendar date into a formatted week-day subtitle string.
 */
package com.alamkanak.weekview

import java.util.Calendar

interface WeekDaySubtitleInterpreter {
    fun getFormattedWeekDaySubtitle(date: Calendar): String
}

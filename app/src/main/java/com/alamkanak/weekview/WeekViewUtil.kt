/*
 * True when both calendars share year, day of year, hour of day and minute; seconds and
 * milliseconds never affect the result.
 */
package com.alamkanak.weekview

import java.util.Calendar

fun Calendar.isSameDayAndHourAndMinute(other: Calendar): Boolean =
    this[Calendar.YEAR] == other[Calendar.YEAR] &&
        this[Calendar.DAY_OF_YEAR] == other[Calendar.DAY_OF_YEAR] &&
        this[Calendar.HOUR_OF_DAY] == other[Calendar.HOUR_OF_DAY] &&
        this[Calendar.MINUTE] == other[Calendar.MINUTE]

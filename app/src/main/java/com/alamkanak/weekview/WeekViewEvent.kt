package com.alamkanak.weekview

import androidx.annotation.ColorInt
import java.util.Calendar
import java.util.Date

/**
 * One event of the week view. The parvel fields carry the app's user event (type, Gson JSON data
 * and id). A null endDate marks an ongoing event, which lasts until the current time.
 */
class WeekViewEvent(
    var parvelEventId: String?,
    var startDate: Date,
    var endDate: Date?,
    @ColorInt var color: Int,
    var parvelEventType: String?,
    var parvelEventData: String?
) {
    val startTime: Calendar
        get() = Calendar.getInstance().apply { time = startDate }

    val endTime: Calendar
        get() = Calendar.getInstance().apply { time = endDate ?: Date() }

    companion object {
        @JvmStatic
        fun createParvelWeekViwEvent(
            id: String?, start: Date, end: Date?, @ColorInt color: Int,
            parvelEventType: String, parvelEventData: String
        ) = WeekViewEvent(id, start, end, color, parvelEventType, parvelEventData)
    }
}

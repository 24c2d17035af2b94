/*
 * Turns time spans into chart seconds and into short localized duration text.
 */
package garlatec.parvel2app.utils

import android.content.Context
import java.util.Date
import garlatec.parvel2app.Config
import garlatec.parvel2app.R

class TimeDurationUtil {

    companion object {
        /**
         * Seconds from session start to measureTime, which
         * Config.getStandardLocalTimeFromUTCString parses. The Long division truncates first, so 2
         * 500 ms gives 2.0.
         */
        fun durationToFloat(measureTime: String, sessionStartTime: Date): Float {
            val diffTimeInMS: Long = Config.getStandardLocalTimeFromUTCString(measureTime).time - sessionStartTime.time
            // Convert to seconds.
            return (diffTimeInMS / 1000).toFloat()
        }

        fun getDurationString(context: Context, durationTimeSecons: Long): String {
            val minDurationLimitSeconds = 60L
            if (durationTimeSecons < minDurationLimitSeconds) {
                return "0 " + context.getString(R.string.time_minutes)
            }

            // Spans over 60 whole minutes use hours and minutes: 3 700 s is 61 minutes, shown as 1
            // and 1. Exactly 3 600 s stays at 60 minutes.
            val lengthMinutes = durationTimeSecons / 60
            // With hours also.
            if (lengthMinutes > 60) {
                val hours = lengthMinutes / 60
                val minutes = lengthMinutes - hours * 60
                return context.getString(R.string.time_short, hours, minutes)
            }
            // Only minutes.
            return lengthMinutes.toString() + " " + context.getString(R.string.time_minutes)
        }
    }
}

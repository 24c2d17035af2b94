/*
 * Shows a Chronometer's elapsed time since its base as hh:mm:ss on each tick.
 */
package garlatec.parvel2app.utils

import android.annotation.SuppressLint
import android.os.SystemClock
import android.widget.Chronometer

class TimerUtils {

    companion object {
        @SuppressLint("SetTextI18n")
        fun onChronometerTickEvent(chronometer: Chronometer) {
            // Each unit is taken from what remains after the larger ones: 3 725 000 ms gives 1 h,
            // 2 min, 5 s, shown as 01:02:05. Values under 10 get a leading zero, and hours above
            // 99 print more digits.
            val elapsedTime = SystemClock.elapsedRealtime() - chronometer.base
            val hours = (elapsedTime / 3600000).toInt()
            val minutes = (elapsedTime - hours * 3600000).toInt() / 60000
            val seconds = (elapsedTime - hours * 3600000 - minutes * 60000).toInt() / 1000
            val hh = if (hours < 10) "0$hours" else hours
            val mm = if (minutes < 10) "0$minutes" else minutes
            val ss = if (seconds < 10) "0$seconds" else seconds
            chronometer.text = "$hh:$mm:$ss"
        }
    }
}

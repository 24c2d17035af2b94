package com.alamkanak.weekview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import java.util.Calendar

/**
 * A broadcast receiver that listens for changes to the system time and timezone.
 */
abstract class TimeChangedBroadcastReceiver : BroadcastReceiver() {
    /**
     * Holds the last time seen. onTimeChanged fires only when the day, hour or minute differs from
     * it.
     */
    private var curCal: Calendar = Calendar.getInstance()

    fun register(context: Context, cal: Calendar) {
        this.curCal = cal
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
            // TIME_TICK arrives every minute, so minute changes are caught even without a clock
            // change.
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        context.registerReceiver(this, filter)

        // Register has been called, so the time or timezone could potentially have been changed.
        val newDate = Calendar.getInstance()
        if (!newDate.isSameDayAndHourAndMinute(curCal)) {
            // Stores the new time before the callback so the next comparison starts from it.
            this.curCal = newDate
            onTimeChanged()
        }
    }

    /**
     * Ignores which action arrived. Any broadcast only compares the current time.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val newTime = Calendar.getInstance()
        if (!newTime.isSameDayAndHourAndMinute(curCal)) {
            curCal = newTime
            onTimeChanged()
        }
    }

    /**
     * Called when the system time changes.
     */
    abstract fun onTimeChanged()
}

// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimeListener (jjobes SlideDateTimePicker):
// receives the date and time the user picked, or the cancel.
package com.github.jjobes.slidedatetimepicker

import java.util.Date

abstract class SlideDateTimeListener {
    abstract fun onDateTimeSet(date: Date?)

    open fun onDateTimeCancel() {}
}

// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimePicker (jjobes SlideDateTimePicker): a dialog
// with a DatePicker and a TimePicker, built in code, that reports the picked Date to a SlideDateTimeListener.
package com.github.jjobes.slidedatetimepicker

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import java.util.Date

class SlideDateTimePicker private constructor(private val fragmentManager: FragmentManager, private val builder: Builder) {

    /**
     * Shows the dialog even with no listener set, where the library's show() throws
     * NullPointerException; a missing initial date becomes now in both.
     */
    fun show() {
        val dialog = PickerDialogFragment()
        dialog.picker = builder
        dialog.show(fragmentManager, "SlideDateTimePicker")
    }

    class Builder(private val fragmentManager: FragmentManager) {
        internal var listener: SlideDateTimeListener? = null
        internal var initialDate: Date? = null
        internal var maxDate: Date? = null
        internal var is24HourTime: Boolean = false

        fun setListener(listener: SlideDateTimeListener) = apply { this.listener = listener }
        fun setInitialDate(initialDate: Date) = apply { this.initialDate = initialDate }
        fun setMaxDate(maxDate: Date) = apply { this.maxDate = maxDate }
        fun setIs24HourTime(is24HourTime: Boolean) = apply { this.is24HourTime = is24HourTime }
        /** The app asks for the light theme (1), the one this dialog has. */
        @Suppress("UNUSED_PARAMETER")
        fun setTheme(theme: Int) = apply { }
        fun build() = SlideDateTimePicker(fragmentManager, this)
    }

    /** The options and listener are held in memory only: a recreated dialog shows "now" and reports to no one. */
    class PickerDialogFragment : DialogFragment() {
        internal var picker: Builder? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val options = picker
            val context = requireContext()
            val initial = Calendar.getInstance().apply { time = options?.initialDate ?: Date() }
            val datePicker = DatePicker(context).apply {
                options?.maxDate?.let { maxDate = it.time }
                init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH), null)
            }
            val timePicker = TimePicker(context).apply {
                // With 24-hour time never set, this stub gives a 12-hour picker, whereas the
                // library then follows the device's 24-hour setting.
                setIs24HourView(options?.is24HourTime ?: false)
                hour = initial.get(Calendar.HOUR_OF_DAY)
                minute = initial.get(Calendar.MINUTE)
            }
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(datePicker)
                addView(timePicker)
            }
            return AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setView(ScrollView(context).apply { addView(content) })
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val picked = Calendar.getInstance().apply {
                        clear()
                        set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
                    }
                    options?.listener?.onDateTimeSet(picked.time)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> options?.listener?.onDateTimeCancel() }
                .create()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            picker?.listener?.onDateTimeCancel()
        }
    }
}

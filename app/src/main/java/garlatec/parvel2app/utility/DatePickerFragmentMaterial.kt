package garlatec.parvel2app.utility

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import garlatec.parvel2app.R

class DatePickerFragmentMaterial {

    companion object{
        fun showMaterialDatePicker(activity: AppCompatActivity, listener: MaterialDateSelectedListener, dateSelected:Date?) {
            val calendar = Calendar.getInstance()
            val builder = MaterialDatePicker.Builder.datePicker()
            // With no date given, the picker opens on today, expressed as UTC midnight
            // milliseconds.
            if(dateSelected==null) builder.setSelection(MaterialDatePicker.todayInUtcMilliseconds())
            else {
                // The picker reads its selection as a UTC day, so the local day is given as UTC midnight.
                calendar.time = dateSelected
                val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                utcCalendar.clear()
                utcCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                builder.setSelection(utcCalendar.timeInMillis)
            }

            builder.setTitleText(activity.getString(R.string.date))
            val picker = builder.build()
            // Only confirming reports a date; cancelling or dismissing calls nothing on the
            // listener.
            picker.addOnPositiveButtonClickListener {
                val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                utcCalendar.timeInMillis = it
                calendar.clear()
                calendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH), utcCalendar.get(Calendar.DAY_OF_MONTH))
                listener.onDateSelected(calendar.time)
            }
            picker.show(activity.supportFragmentManager, "pickerDialog")
        }
    }
}

package garlatec.parvel2app.utility

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import garlatec.parvel2app.R

class DatePickerFragmentMaterial {

    companion object{
        /** Sets [to] to midnight, in its own zone, of the day that [from] shows in its zone. */
        private fun copyDay(from: Calendar, to: Calendar): Calendar {
            to.clear()
            to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH))
            return to
        }

        fun showMaterialDatePicker(activity: AppCompatActivity, listener: MaterialDateSelectedListener, dateSelected:Date?) {
            val calendar = Calendar.getInstance()
            val builder = MaterialDatePicker.Builder.datePicker()
            // With no date given, the picker opens on today, expressed as UTC midnight
            // milliseconds.
            if(dateSelected==null) builder.setSelection(MaterialDatePicker.todayInUtcMilliseconds())
            else {
                // The picker reads its selection as a UTC day, so the local day is given as UTC midnight.
                calendar.time = dateSelected
                builder.setSelection(copyDay(calendar, Calendar.getInstance(TimeZone.getTimeZone("UTC"))).timeInMillis)
            }

            builder.setTitleText(activity.getString(R.string.date))
            val picker = builder.build()
            // Only confirming reports a date; cancelling or dismissing calls nothing on the
            // listener.
            picker.addOnPositiveButtonClickListener {
                val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                utcCalendar.timeInMillis = it
                copyDay(utcCalendar, calendar)
                listener.onDateSelected(calendar.time)
            }
            picker.show(activity.supportFragmentManager, "pickerDialog")
        }
    }
}

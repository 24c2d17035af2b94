package garlatec.parvel2app.utility

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import java.util.Date
import garlatec.parvel2app.R

class DatePickerFragmentMaterial {

    companion object{
        fun showMaterialDatePicker(activity: AppCompatActivity, listener: MaterialDateSelectedListener, dateSelected:Date?) {
            val calendar = Calendar.getInstance()
            val builder = MaterialDatePicker.Builder.datePicker()
            // With no date given, the picker opens on today, expressed as UTC midnight
            // milliseconds.
            if(dateSelected==null) builder.setSelection(MaterialDatePicker.todayInUtcMilliseconds())
            else builder.setSelection(dateSelected.time)

            builder.setTitleText(activity.getString(R.string.date))
            val picker = builder.build()
            // Only confirming reports a date; cancelling or dismissing calls nothing on the
            // listener.
            picker.addOnPositiveButtonClickListener {
                calendar.timeInMillis = it
                listener.onDateSelected(calendar.time)
            }
            picker.show(activity.supportFragmentManager, "pickerDialog")
        }
    }
}

package garlatec.parvel2app.utility

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import garlatec.parvel2app.R
import garlatec.parvel2app.listener.OnDateSelectListner

class DatePickerFragment constructor(val onDateSelectListner: OnDateSelectListner? = null) :
        DialogFragment(), DatePickerDialog.OnDateSetListener {
    // The fragment manager makes a shown picker again without arguments (after a rotation), so without the
    // listener and the form it filled: that picker closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (onDateSelectListner == null) { showsDialog = false; dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Opens on today's date in the default time zone, and is only valid while attached to an
        // activity.
        return DatePickerDialog(activity!!, R.style.DialogTheme, this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // DatePicker months are zero-based
        val monthAdjustded = month+1
        // March arrives as 2 and is passed on as 3, giving listeners 1 to 12.
        onDateSelectListner?.onDateSelect(year, monthAdjustded, day)
    }
}

/*
 * Callback that receives the DayCalendar entry whose selection changed.
 */
package garlatec.parvel2app.listener

import garlatec.parvel2app.model.DayCalendar

interface OnCalenderDateChangedListener {
    fun onDateSelectedChanged(dayCalendar: DayCalendar)
}

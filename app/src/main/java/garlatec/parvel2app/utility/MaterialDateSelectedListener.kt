/*
 * Callback handed the day picked in the material picker, as local midnight.
 */
package garlatec.parvel2app.utility

import java.util.Date

interface MaterialDateSelectedListener{
    fun onDateSelected(date: Date)
}

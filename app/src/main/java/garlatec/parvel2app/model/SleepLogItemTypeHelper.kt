/*
 * Maps sleep log item types to color ints resolved from resources, and maps a color back to its
 * type. The reverse lookup recomputes every type's color with the same context and compares the
 * results.
 */
package garlatec.parvel2app.model

import android.content.Context
import androidx.annotation.ColorInt
import garlatec.parvel2app.R

class SleepLogItemTypeHelper {
    companion object {
        private val values = SleepLogItemType.values()

        fun getItemTypeByColor(@ColorInt color: Int, context: Context): SleepLogItemType {
            // single throws unless exactly one type's color equals the argument, so a looked-up
            // color must belong to exactly one type.
            return values.single { getColor(context, it) == color }
        }

        @ColorInt
        fun getColor(context: Context, type: SleepLogItemType): Int {
            return when(type) {
                SleepLogItemType.SLEEP_SESSION -> context.getColor(R.color.paulTol_blue)
                SleepLogItemType.ONGOING_SLEEP_SESSION -> context.getColor(R.color.sleepSessionActive)
                SleepLogItemType.DIAPER -> context.getColor(R.color.paulTol_teal)
                else -> context.getColor(R.color.colorWhite)
            }
        }
    }
}

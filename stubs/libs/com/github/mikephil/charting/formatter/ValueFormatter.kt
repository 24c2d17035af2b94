// Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter): turns axis values into labels.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import java.text.DecimalFormat

abstract class ValueFormatter {
    /** Label for an axis tick; by default the number with up to two decimals. */
    open fun getAxisLabel(value: Float, axis: AxisBase?): String = DecimalFormat("#.##").format(value.toDouble())
}

// Stand-in for MPAndroidChart's DataSet, LineDataSet and BarDataSet (com.github.mikephil.charting.data):
// a labelled list of entries with its drawing style.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.interfaces.datasets.IDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

abstract class DataSet(override val entries: List<Entry>, override val label: String) : IDataSet {
    override var color: Int = Color.rgb(90, 160, 220)
    private var valuesOn = true
    override val isDrawValuesEnabled: Boolean get() = valuesOn

    /** Whether each entry's y value is written next to it. */
    fun setDrawValues(enabled: Boolean) {
        valuesOn = enabled
    }
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet(entries, label)

class LineDataSet(entries: List<Entry>, label: String) : DataSet(entries, label), ILineDataSet {
    override var lineWidth = 1f
    private var circlesOn = true
    private var circleColorList: List<Int> = listOf(color)
    override val isDrawCirclesEnabled: Boolean get() = circlesOn
    override val circleColors: List<Int> get() = circleColorList
    override var dashIntervals: FloatArray? = null
        private set

    fun setDrawCircles(enabled: Boolean) {
        circlesOn = enabled
    }

    /** Circle i takes colors[i % size]. */
    fun setCircleColors(colors: List<Int>) {
        circleColorList = colors
    }

    /** Lengths in dp. */
    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashIntervals = floatArrayOf(lineLength, spaceLength, phase)
    }
}

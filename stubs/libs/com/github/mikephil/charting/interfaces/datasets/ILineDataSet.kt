// Stand-in for MPAndroidChart's data-set interfaces (com.github.mikephil.charting.interfaces.datasets):
// what a chart reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.Entry

interface IDataSet {
    val label: String
    val entries: List<Entry>
    val color: Int
    val isDrawValuesEnabled: Boolean
}

interface ILineDataSet : IDataSet {
    /** Line width in dp. */
    val lineWidth: Float
    val isDrawCirclesEnabled: Boolean
    val circleColors: List<Int>
    /** Dash length, gap and phase in dp, or null for a solid line. */
    val dashIntervals: FloatArray?
}

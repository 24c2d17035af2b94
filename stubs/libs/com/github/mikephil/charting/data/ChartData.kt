// Stand-in for MPAndroidChart's ChartData, LineData and BarData (com.github.mikephil.charting.data):
// the data sets a chart shows and their value range.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

abstract class ChartData<S : IDataSet>(val dataSets: List<S>) {
    private val all get() = dataSets.flatMap { it.entries }
    val xMin: Float get() = all.minOfOrNull { it.x } ?: 0f
    val xMax: Float get() = all.maxOfOrNull { it.x } ?: 0f
    val yMin: Float get() = all.minOfOrNull { it.y } ?: 0f
    val yMax: Float get() = all.maxOfOrNull { it.y } ?: 0f
}

class LineData(dataSets: List<ILineDataSet>) : ChartData<ILineDataSet>(dataSets) {
    constructor(vararg dataSets: ILineDataSet) : this(dataSets.toList())
}

class BarData(vararg dataSets: BarDataSet) : ChartData<BarDataSet>(dataSets.toList()) {
    /** Bar width in x-axis units, centred on each entry's x. */
    var barWidth = 0.85f
}

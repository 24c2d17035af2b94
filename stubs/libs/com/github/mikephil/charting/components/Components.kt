// Stand-in for MPAndroidChart's chart components (com.github.mikephil.charting.components):
// Description, Legend, AxisBase, XAxis and YAxis, holding the settings a chart draws them with.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

abstract class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    /** Text size in dp. */
    var textSize = 10f
}

/** Text written at the chart's bottom right, or right-aligned at the position set (in pixels). */
class Description : ComponentBase() {
    var text = ""
    internal var posX = Float.NaN
    internal var posY = Float.NaN

    fun setPosition(x: Float, y: Float) {
        posX = x
        posY = y
    }
}

/** Only switched off by the app; the chart stand-in draws no legend. */
class Legend : ComponentBase()

abstract class AxisBase : ComponentBase() {
    /** The range in use: the one set, or else the data's. */
    var mAxisMinimum = 0f
    var mAxisMaximum = 0f
    private var customMin = false
    private var customMax = false

    var axisMinimum: Float
        get() = mAxisMinimum
        set(value) {
            customMin = true
            mAxisMinimum = value
        }
    var axisMaximum: Float
        get() = mAxisMaximum
        set(value) {
            customMax = true
            mAxisMaximum = value
        }

    /** Smallest tick step, honoured while isGranularityEnabled. */
    var granularity = 1f
    var isGranularityEnabled = false
    var valueFormatter: ValueFormatter = object : ValueFormatter() {}

    internal var gridLinesOn = true
    internal var labelsOn = true
    internal var axisLineOn = true

    fun setDrawGridLines(enabled: Boolean) {
        gridLinesOn = enabled
    }

    fun setDrawLabels(enabled: Boolean) {
        labelsOn = enabled
    }

    fun setDrawAxisLine(enabled: Boolean) {
        axisLineOn = enabled
    }

    /** Takes the data's range for the ends not set, and keeps the range from being empty. */
    internal fun calculate(dataMin: Float, dataMax: Float) {
        if (!customMin) mAxisMinimum = dataMin
        if (!customMax) mAxisMaximum = dataMax
        if (mAxisMaximum <= mAxisMinimum) {
            if (!customMax) mAxisMaximum = mAxisMinimum + 1f
            else if (!customMin) mAxisMinimum = mAxisMaximum - 1f
        }
    }

    /** Tick values: about six, on a step of 1, 2 or 5 times a power of ten, at least the granularity. */
    internal fun ticks(): List<Float> {
        val range = mAxisMaximum - mAxisMinimum
        if (!(range > 0f) || range.isInfinite()) return emptyList()
        val raw = range / 5f
        val magnitude = 10f.pow(floor(log10(raw)))
        val n = raw / magnitude
        var step = magnitude * when {
            n > 5f -> 10f
            n > 2f -> 5f
            n > 1f -> 2f
            else -> 1f
        }
        if (isGranularityEnabled && step < granularity) step = granularity
        val first = ceil(mAxisMinimum / step) * step
        val ticks = ArrayList<Float>()
        var i = 0
        while (first + i * step <= mAxisMaximum + step * 1e-4f) {
            ticks.add(first + i * step)
            i++
        }
        return ticks
    }
}

class XAxis : AxisBase() {
    var position = XAxisPosition.BOTTOM

    enum class XAxisPosition { BOTTOM }
}

class YAxis : AxisBase()

// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts): one bar per entry, barWidth wide
// and centred on its x, from the zero line (kept inside the y range) to its y.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData
import kotlin.math.max
import kotlin.math.min

class BarChart(context: Context, attrs: AttributeSet?) : Chart<BarData>(context, attrs) {

    override fun drawData(canvas: Canvas, data: BarData) {
        val base = yPx(max(min(0f, axisLeft.mAxisMaximum), axisLeft.mAxisMinimum))
        val half = data.barWidth / 2
        for (set in data.dataSets) {
            paint.style = Paint.Style.FILL
            paint.pathEffect = null
            paint.color = set.color
            for (e in set.entries) {
                val top = yPx(e.y)
                canvas.drawRect(xPx(e.x - half), min(top, base), xPx(e.x + half), max(top, base), paint)
            }
            if (set.isDrawValuesEnabled) set.entries.forEach { drawValue(canvas, set, it) }
        }
    }
}

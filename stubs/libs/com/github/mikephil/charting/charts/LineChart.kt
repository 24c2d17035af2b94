// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts): joins each data set's entries,
// in list order, with a line; optional circles and value labels.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import com.github.mikephil.charting.data.LineData

class LineChart(context: Context, attrs: AttributeSet?) : Chart<LineData>(context, attrs) {

    override fun drawData(canvas: Canvas, data: LineData) {
        val dp = density
        for (set in data.dataSets) {
            val entries = set.entries
            if (entries.isEmpty()) continue
            val path = Path()
            entries.forEachIndexed { i, e ->
                if (i == 0) path.moveTo(xPx(e.x), yPx(e.y)) else path.lineTo(xPx(e.x), yPx(e.y))
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color
            paint.strokeWidth = set.lineWidth * dp
            paint.pathEffect = set.dashIntervals?.let { DashPathEffect(floatArrayOf(it[0] * dp, it[1] * dp), it[2] * dp) }
            canvas.drawPath(path, paint)
            paint.pathEffect = null

            if (set.isDrawCirclesEnabled) {
                paint.style = Paint.Style.FILL
                val colors = set.circleColors
                entries.forEachIndexed { i, e ->
                    paint.color = if (colors.isEmpty()) set.color else colors[i % colors.size]
                    // Each circle is a plain filled 4 dp dot, unlike the library, whose
                    // LineDataSet defaults to an 8 dp circle with a white 4 dp hole.
                    canvas.drawCircle(xPx(e.x), yPx(e.y), 4 * dp, paint)
                }
            }
            if (set.isDrawValuesEnabled) entries.forEach { drawValue(canvas, set, it) }
        }
    }
}

// Stand-in for MPAndroidChart's chart base (com.github.mikephil.charting.charts): a View that keeps its data,
// axes and description, and draws them with a Canvas. No legend or borders (the app turns both off), no touch,
// zoom or animation.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.interfaces.datasets.IDataSet
import java.text.DecimalFormat

abstract class Chart<D : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** Shown after the next invalidate(); null shows the no-data text. */
    var data: D? = null
    var description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    /** Scales the data; the right axis only adds its own ticks, labels and line. */
    val axisLeft = YAxis()
    val axisRight = YAxis()

    private var noDataText = "No chart data"
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** The plotting area in pixels, set at each draw. */
    protected val content = RectF()
    protected val density: Float get() = resources.displayMetrics.density

    fun setNoDataText(text: String) {
        noDataText = text
    }

    /** Markers only appear on touch highlights, which this stand-in does not have, so nothing to switch. */
    @Suppress("UNUSED_PARAMETER")
    fun setDrawMarkers(enabled: Boolean) {
    }

    /** The app only turns borders off, and none are drawn. */
    @Suppress("UNUSED_PARAMETER")
    fun setDrawBorders(enabled: Boolean) {
    }

    protected fun xPx(x: Float): Float = content.left + (x - xAxis.mAxisMinimum) / span(xAxis) * content.width()

    protected fun yPx(y: Float, axis: AxisBase = axisLeft): Float =
        content.bottom - (y - axis.mAxisMinimum) / span(axis) * content.height()

    private fun span(axis: AxisBase) = (axis.mAxisMaximum - axis.mAxisMinimum).takeIf { it > 0f } ?: 1f

    /** Draws the data sets inside [content] (already clipped to it). */
    protected abstract fun drawData(canvas: Canvas, data: D)

    protected fun text(canvas: Canvas, s: String, x: Float, y: Float, sizeDp: Float, color: Int, align: Paint.Align) {
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        paint.textSize = sizeDp * density
        paint.color = color
        paint.textAlign = align
        canvas.drawText(s, x, y, paint)
    }

    /** Writes the entry's y value just above its point, when the set wants values drawn. */
    protected fun drawValue(canvas: Canvas, set: IDataSet, e: Entry) {
        text(canvas, DecimalFormat("#.##").format(e.y.toDouble()), xPx(e.x), yPx(e.y) - 4 * density, 9f, set.color, Paint.Align.CENTER)
    }

    private fun labels(axis: AxisBase): List<Pair<Float, String>> =
        if (axis.isEnabled && axis.labelsOn) axis.ticks().map { it to axis.valueFormatter.getAxisLabel(it, axis) }
        else emptyList()

    private fun widest(axis: AxisBase, labels: List<Pair<Float, String>>): Float {
        if (labels.isEmpty()) return 0f
        paint.textSize = axis.textSize * density
        return labels.maxOf { paint.measureText(it.second) } + 4 * density
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
        paint.style = Paint.Style.STROKE
        paint.pathEffect = null
        paint.strokeWidth = density
        paint.color = color
        canvas.drawLine(x1, y1, x2, y2, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = data
        val dp = density
        if (d == null) {
            text(canvas, noDataText, width / 2f, height / 2f, 12f, Color.DKGRAY, Paint.Align.CENTER)
            return
        }
        xAxis.calculate(d.xMin, d.xMax)
        axisLeft.calculate(d.yMin, d.yMax)
        axisRight.calculate(d.yMin, d.yMax)
        val xLabels = labels(xAxis)
        val leftLabels = labels(axisLeft)
        val rightLabels = labels(axisRight)

        val pad = 8 * dp
        paint.textSize = xAxis.textSize * dp
        val xLabelHeight = if (xLabels.isEmpty()) 0f else paint.fontSpacing
        content.set(
            pad + widest(axisLeft, leftLabels),
            pad,
            width - pad - widest(axisRight, rightLabels),
            height - pad - xLabelHeight
        )
        if (content.width() <= 0f || content.height() <= 0f) return

        // grid lines, then axis lines
        if (xAxis.isEnabled && xAxis.gridLinesOn) {
            for (v in xAxis.ticks()) line(canvas, xPx(v), content.top, xPx(v), content.bottom, Color.LTGRAY)
        }
        for (axis in listOf(axisLeft, axisRight)) {
            if (axis.isEnabled && axis.gridLinesOn) {
                for (v in axis.ticks()) line(canvas, content.left, yPx(v, axis), content.right, yPx(v, axis), Color.LTGRAY)
            }
        }
        if (xAxis.isEnabled && xAxis.axisLineOn) line(canvas, content.left, content.bottom, content.right, content.bottom, Color.GRAY)
        if (axisLeft.isEnabled && axisLeft.axisLineOn) line(canvas, content.left, content.top, content.left, content.bottom, Color.GRAY)
        if (axisRight.isEnabled && axisRight.axisLineOn) line(canvas, content.right, content.top, content.right, content.bottom, Color.GRAY)

        // labels: x below the plotting area (BOTTOM is the only position), y beside it
        for ((v, s) in xLabels) {
            text(canvas, s, xPx(v), content.bottom + xLabelHeight, xAxis.textSize, xAxis.textColor, Paint.Align.CENTER)
        }
        for ((v, s) in leftLabels) {
            text(canvas, s, content.left - 4 * dp, yPx(v, axisLeft) + axisLeft.textSize * dp / 3, axisLeft.textSize, axisLeft.textColor, Paint.Align.RIGHT)
        }
        for ((v, s) in rightLabels) {
            text(canvas, s, content.right + 4 * dp, yPx(v, axisRight) + axisRight.textSize * dp / 3, axisRight.textSize, axisRight.textColor, Paint.Align.LEFT)
        }

        canvas.save()
        canvas.clipRect(content)
        drawData(canvas, d)
        canvas.restore()

        val desc = description
        if (desc.isEnabled && desc.text.isNotEmpty()) {
            val x = if (desc.posX.isNaN()) width - pad else desc.posX
            val y = if (desc.posY.isNaN()) height - pad else desc.posY
            text(canvas, desc.text, x, y, desc.textSize, desc.textColor, Paint.Align.RIGHT)
        }
    }
}

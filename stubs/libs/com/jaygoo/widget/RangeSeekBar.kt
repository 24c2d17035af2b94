// Stand-in for com.jaygoo.widget.RangeSeekBar (Jay-Goo RangeSeekBar): a bar over [min, max] with a left thumb
// (single mode) or a left and a right thumb (range mode); the nearest thumb follows the finger.
// Layout attributes read by name when the app declares them: rsb_min, rsb_max (floats, default 0 and 100) and
// rsb_steps (number of equal steps the thumbs snap to, default 0 = continuous).
// setProgress(value) puts the bar in single mode, setProgress(left, right) in range mode.
package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

open class RangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    protected open val vertical: Boolean get() = false

    private var minValue = attrFloat(attrs, "rsb_min") ?: 0f
    private var maxValue = (attrFloat(attrs, "rsb_max") ?: 100f).coerceAtLeast(minValue + 1e-3f)
    private val steps = attrFloat(attrs, "rsb_steps")?.toInt() ?: 0
    private var rangeMode = false
    private var listener: OnRangeChangedListener? = null
    private var dragged: SeekBar? = null

    val leftSeekBar = SeekBar(this).apply { value = minValue }
    val rightSeekBar = SeekBar(this).apply { value = maxValue }

    private val thumbSize = 26 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 3 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        color = 0xFFD7D7D7.toInt()
    }
    private val progressPaint = Paint(trackPaint).apply { color = 0xFF3F51B5.toInt() }

    fun setRange(min: Float, max: Float) {
        require(max > min) { "max must be greater than min" }
        minValue = min
        maxValue = max
        leftSeekBar.value = leftSeekBar.value.coerceIn(min, max)
        rightSeekBar.value = rightSeekBar.value.coerceIn(leftSeekBar.value, max)
        invalidate()
    }

    fun setProgress(value: Float) {
        rangeMode = false
        leftSeekBar.value = snap(value)
        invalidate()
    }

    fun setProgress(leftValue: Float, rightValue: Float) {
        rangeMode = true
        leftSeekBar.value = snap(minOf(leftValue, rightValue))
        rightSeekBar.value = snap(maxOf(leftValue, rightValue))
        invalidate()
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener?) {
        this.listener = listener
    }

    private fun snap(v: Float): Float {
        val clamped = v.coerceIn(minValue, maxValue)
        if (steps <= 0) return clamped
        val step = (maxValue - minValue) / steps
        return minValue + ((clamped - minValue) / step).roundToInt() * step
    }

    // Track from thumbSize/2 to length - thumbSize/2 along the axis; vertical bars grow upwards.
    private fun positionOf(v: Float): Float {
        val half = thumbSize / 2
        val fraction = (v - minValue) / (maxValue - minValue)
        return if (vertical) height - paddingBottom - half - fraction * (trackLength())
            else paddingLeft + half + fraction * trackLength()
    }

    private fun valueAt(event: MotionEvent): Float {
        val half = thumbSize / 2
        val along = if (vertical) height - paddingBottom - half - event.y else event.x - paddingLeft - half
        return minValue + (along / trackLength()).coerceIn(0f, 1f) * (maxValue - minValue)
    }

    private fun trackLength(): Float =
        ((if (vertical) height - paddingTop - paddingBottom else width - paddingLeft - paddingRight) - thumbSize).coerceAtLeast(1f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cross = (thumbSize + if (vertical) paddingLeft + paddingRight else paddingTop + paddingBottom).toInt()
        val along = (thumbSize * 6).toInt()
        setMeasuredDimension(resolveSize(if (vertical) cross else along, widthMeasureSpec),
            resolveSize(if (vertical) along else cross, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cross = if (vertical) paddingLeft + (width - paddingLeft - paddingRight) / 2f
            else paddingTop + (height - paddingTop - paddingBottom) / 2f
        val start = positionOf(minValue)
        val end = positionOf(maxValue)
        val from = if (rangeMode) positionOf(leftSeekBar.value) else start
        val to = positionOf(if (rangeMode) rightSeekBar.value else leftSeekBar.value)
        line(canvas, start, end, cross, trackPaint)
        if (isEnabled) line(canvas, from, to, cross, progressPaint)
        val thumbs = if (rangeMode) listOf(leftSeekBar, rightSeekBar) else listOf(leftSeekBar)
        for (thumb in thumbs) {
            val p = positionOf(thumb.value)
            if (vertical) thumb.draw(canvas, cross, p, thumbSize) else thumb.draw(canvas, p, cross, thumbSize)
        }
    }

    private fun line(canvas: Canvas, a: Float, b: Float, cross: Float, paint: Paint) {
        if (vertical) canvas.drawLine(cross, a, cross, b, paint) else canvas.drawLine(a, cross, b, cross, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val v = valueAt(event)
                dragged = if (rangeMode && (abs(v - rightSeekBar.value) < abs(v - leftSeekBar.value) ||
                        (leftSeekBar.value == rightSeekBar.value && v > rightSeekBar.value))) rightSeekBar else leftSeekBar
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                listener?.onStartTrackingTouch(this, dragged === leftSeekBar)
                moveTo(event)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val thumb = dragged ?: return false
                if (event.actionMasked == MotionEvent.ACTION_UP) moveTo(event)
                dragged = null
                isPressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                listener?.onStopTrackingTouch(this, thumb === leftSeekBar)
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun moveTo(event: MotionEvent) {
        val thumb = dragged ?: return
        var v = snap(valueAt(event))
        if (rangeMode) v = if (thumb === leftSeekBar) v.coerceAtMost(rightSeekBar.value) else v.coerceAtLeast(leftSeekBar.value)
        if (v == thumb.value) return
        thumb.value = v
        invalidate()
        listener?.onRangeChanged(this, leftSeekBar.value, rightSeekBar.value, true)
    }

    private companion object {
        fun attrFloat(attrs: AttributeSet?, name: String): Float? {
            if (attrs == null) return null
            for (i in 0 until attrs.attributeCount) {
                if (attrs.getAttributeName(i) == name) return attrs.getAttributeValue(i)?.toFloatOrNull()
            }
            return null
        }
    }
}

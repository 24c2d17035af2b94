// Stand-in for com.jaygoo.widget.RangeSeekBar (Jay-Goo RangeSeekBar): a bar over [min, max] (0 to 100 unless set),
// laid out bottom (min) to top (max) as the app's VerticalRangeSeekBar, with a left thumb (single mode) or a left and a
// right thumb (range mode); the nearest thumb follows the finger.
// setProgress(value) puts the bar in single mode, setProgress(left, right) in range mode.
package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Draws the track, the progress segment and the thumbs from the leftSeekBar and rightSeekBar
 * values, and on touch moves the thumb nearest the finger, clamped so that left never passes
 * right, reporting each drag to the listener. Unlike the library, it reads none of the library's
 * layout attributes, so its colors and sizes are fixed in code. The mode follows whichever
 * setProgress overload was called last, not a separate mode setting.
 */
open class RangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var minValue = 0f
    private var maxValue = 100f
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
        leftSeekBar.value = value.coerceIn(minValue, maxValue)
        invalidate()
    }

    /**
     * This calls no listener, so only drags reach onRangeChanged; the library also reports these
     * calls, with isFromUser false.
     */
    fun setProgress(leftValue: Float, rightValue: Float) {
        rangeMode = true
        leftSeekBar.value = minOf(leftValue, rightValue).coerceIn(minValue, maxValue)
        rightSeekBar.value = maxOf(leftValue, rightValue).coerceIn(minValue, maxValue)
        invalidate()
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener?) {
        this.listener = listener
    }

    // Track from thumbSize/2 above the bottom to thumbSize/2 below the top; the bar grows upwards.
    private fun positionOf(v: Float): Float {
        val fraction = (v - minValue) / (maxValue - minValue)
        return height - paddingBottom - thumbSize / 2 - fraction * trackLength()
    }

    private fun valueAt(event: MotionEvent): Float {
        val along = height - paddingBottom - thumbSize / 2 - event.y
        return minValue + (along / trackLength()).coerceIn(0f, 1f) * (maxValue - minValue)
    }

    private fun trackLength(): Float = (height - paddingTop - paddingBottom - thumbSize).coerceAtLeast(1f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((thumbSize + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((thumbSize * 6).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cross = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val start = positionOf(minValue)
        val end = positionOf(maxValue)
        val from = if (rangeMode) positionOf(leftSeekBar.value) else start
        val to = positionOf(if (rangeMode) rightSeekBar.value else leftSeekBar.value)
        canvas.drawLine(cross, start, cross, end, trackPaint)
        if (isEnabled) canvas.drawLine(cross, from, cross, to, progressPaint)
        val thumbs = if (rangeMode) listOf(leftSeekBar, rightSeekBar) else listOf(leftSeekBar)
        for (thumb in thumbs) thumb.draw(canvas, cross, positionOf(thumb.value), thumbSize)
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
        var v = valueAt(event)
        if (rangeMode) v = if (thumb === leftSeekBar) v.coerceAtMost(rightSeekBar.value) else v.coerceAtLeast(leftSeekBar.value)
        if (v == thumb.value) return
        thumb.value = v
        invalidate()
        listener?.onRangeChanged(this, leftSeekBar.value, rightSeekBar.value, true)
    }

}

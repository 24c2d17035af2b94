// Stand-in for com.jaygoo.widget.SeekBar (Jay-Goo RangeSeekBar): one thumb of a RangeSeekBar, its value and drawable.
package com.jaygoo.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Holds one thumb's value and draws it at the owner's fixed 26 dp, whatever the drawable's own
 * size; the library sizes thumbs from layout attributes and setters.
 */
class SeekBar internal constructor(private val owner: RangeSeekBar) {
    internal var value: Float = 0f
    private var thumbDrawable: Drawable? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3F51B5.toInt() }

    /** A drawable resource id; 0 draws a plain circle. */
    var thumbDrawableId: Int = 0
        set(value) {
            field = value
            thumbDrawable = if (value != 0) ContextCompat.getDrawable(owner.context, value) else null
            owner.invalidate()
        }

    internal fun draw(canvas: Canvas, cx: Float, cy: Float, size: Float) {
        val half = size / 2
        val d = thumbDrawable
        if (d != null) {
            d.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
            d.draw(canvas)
        } else {
            paint.alpha = if (owner.isEnabled) 255 else 110
            canvas.drawCircle(cx, cy, half, paint)
        }
    }
}

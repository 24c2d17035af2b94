// Stand-in for com.tooltip.Tooltip (ViHtarb Tooltip): a PopupWindow showing a text bubble (with an optional arrow
// drawable) below its anchor view.
package com.tooltip

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Builds the bubble and shows it at once from the constructor, so show() both creates and displays
 * the tooltip.
 */
class Tooltip private constructor(builder: Builder) {
    private val popup: PopupWindow

    init {
        val anchor = builder.anchor
        val context = anchor.context
        val text = TextView(context).apply {
            text = builder.text
            if (builder.textAppearance != 0) setTextAppearance(builder.textAppearance)
            setPadding(builder.padding, builder.padding, builder.padding, builder.padding)
            background = GradientDrawable().apply {
                setColor(builder.backgroundColor)
                cornerRadius = builder.cornerRadius
            }
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val arrow = builder.arrow
            // With no setArrow call no arrow is drawn here; the library draws its own arrow in the
            // background color when arrows are enabled and none is set.
            if (builder.arrowEnabled && arrow != null) addView(ImageView(context).apply { setImageDrawable(arrow) })
            addView(text)
        }
        popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable(0))
            isOutsideTouchable = builder.cancelable
            isFocusable = false
        }
        if (builder.cancelable) content.setOnClickListener { dismiss() }
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        popup.showAsDropDown(anchor, (anchor.width - content.measuredWidth) / 2, 0)
    }

    fun dismiss() = popup.dismiss()

    class Builder(anchor: View?) {
        internal val anchor: View = requireNotNull(anchor) { "Tooltip needs an anchor view" }
        internal var text: CharSequence? = null
        internal var cancelable = false
        internal var textAppearance = 0
        internal var padding = 0
        internal var backgroundColor = 0xFF616161.toInt()
        internal var cornerRadius = 0f
        internal var arrow: Drawable? = null
        internal var arrowEnabled = true

        fun setText(text: CharSequence?) = apply { this.text = text }
        /** true: a tap on the tooltip or outside it dismisses it. */
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setTextAppearance(resId: Int) = apply { textAppearance = resId }
        fun setPadding(padding: Int) = apply { this.padding = padding }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setCornerRadius(radius: Float) = apply { cornerRadius = radius }
        fun setArrow(arrow: Drawable?) = apply { this.arrow = arrow }
        fun setArrowEnabled(enabled: Boolean) = apply { arrowEnabled = enabled }
        fun show(): Tooltip = Tooltip(this)
    }
}

// Stand-in for com.thekhaeng.pushdownanim.PushDownAnim (thekhaeng pushdown-anim-click): scales views down while
// they are pressed and back up on release, and sets their click listener.
package com.thekhaeng.pushdownanim

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

class PushDownAnim private constructor(private val views: List<View>) {
    private var scale = 0.97f

    @SuppressLint("ClickableViewAccessibility")
    private fun attach() = apply {
        for (view in views) {
            view.setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> v.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_PUSH).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_RELEASE).start()
                }
                false // the view still handles the touch, so clicks reach the click listener
            }
        }
    }

    fun setScale(scale: Float) = apply { this.scale = scale }

    fun setOnClickListener(listener: View.OnClickListener?) = apply { views.forEach { it.setOnClickListener(listener) } }

    companion object {
        private const val DURATION_PUSH = 50L
        private const val DURATION_RELEASE = 125L

        @JvmStatic
        fun setPushDownAnimTo(vararg views: View): PushDownAnim = PushDownAnim(views.toList()).attach()
    }
}

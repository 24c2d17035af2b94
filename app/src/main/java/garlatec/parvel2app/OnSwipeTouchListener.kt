/*
 * Turns a view's touch stream, through a GestureDetector, into top or bottom swipe calls for
 * flings that are mostly vertical and pass both thresholds.
 */
package garlatec.parvel2app

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Turns vertical flings on a view into swipe calls; subclasses override the directions they handle.
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {

    private val swipeThreshold = 100
    private val swipeVelocityThreshold = 100

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event keeps the rest of the gesture coming, so onFling can fire.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val diffY = e2.y - e1.y
            // Example: y going from 500 to 300 gives diffY -200, so onSwipeTop is called if x
            // moved under 200.
            if (abs(diffY) > abs(e2.x - e1.x) && abs(diffY) > swipeThreshold && abs(velocityY) > swipeVelocityThreshold) {
                if (diffY > 0) onSwipeBottom() else onSwipeTop()
                return true
            }
            return false
        }
    })

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}
}

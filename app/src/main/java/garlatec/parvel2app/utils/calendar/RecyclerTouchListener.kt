/*
 * Turns touches on a RecyclerView into item click and long-click callbacks. A GestureDetector
 * classifies each event, and onInterceptTouchEvent maps the touched child to its position for
 * taps. The long-press handler does the same lookup itself. Touches are never consumed, so
 * scrolling and child views still receive them.
 */
package garlatec.parvel2app.utils.calendar

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerTouchListener(context: Context, recyclerView: RecyclerView, val clickListener: ClickListener?) : RecyclerView.OnItemTouchListener {
    private var gestureDetector: GestureDetector
    var context: Context
    var recyclerView: RecyclerView

    interface ClickListener {
        fun onClick(view: View, position: Int)
        fun onLongClick(view: View?, position: Int)
    }

    init {
        this.context = context
        this.recyclerView = recyclerView
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true makes gestureDetector.onTouchEvent report true on the ACTION_UP of a
            // single tap, which is what triggers onClick below.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                val child = this@RecyclerTouchListener.recyclerView.findChildViewUnder(e.x, e.y)
                if (child != null && this@RecyclerTouchListener.clickListener != null) {
                    clickListener.onLongClick(child, this@RecyclerTouchListener.recyclerView.getChildPosition(child))
                }
            }
        })
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildPosition(child))
        }
        // Returning false leaves the gesture to the RecyclerView, so this listener's onTouchEvent
        // is never called.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}

/*
 * Passes touches to the wrapped listener only when both the view and the event are present. A
 * missing view yields false, and a missing event falls to the view's own onTouchEvent.
 */
package garlatec.parvel2app.adapter

import android.view.MotionEvent
import android.view.View

class BaseSwipeTouchListener(private val customTouchListener: View.OnTouchListener): View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return if (event != null && v != null) {
            customTouchListener.onTouch(v, event)
        } else if (v == null) {
            false
        } else {
            v.onTouchEvent(event)
        }
    }
}

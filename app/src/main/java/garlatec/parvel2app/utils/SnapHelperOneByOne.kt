/*
 * Picks the fling snap target from the range of items currently visible in a LinearLayoutManager.
 */
package garlatec.parvel2app.utils

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class SnapHelperOneByOne : LinearSnapHelper() {
    /**
     * A horizontal velocity above 200 snaps to the last visible item, and any other value,
     * including backward flings, snaps to the first; velocityY is not used. For example, velocityX
     * 500 targets the last visible position and -300 the first.
     */
    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager?,
        velocityX: Int,
        velocityY: Int
    ): Int {

        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) {
            return RecyclerView.NO_POSITION
        }

        val currentView: View? = findSnapView(layoutManager)

        if (currentView ==  null) {
            return RecyclerView.NO_POSITION
        }

        // The cast requires a LinearLayoutManager or a subclass. NO_POSITION from these lookups,
        // when nothing is visible, is passed through below.
        var firstItem = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        var lastItem = layoutManager.findLastVisibleItemPosition()
        val currentPosition = layoutManager.getPosition(currentView)
        var targetPosition = currentPosition
        targetPosition = if (velocityX > 200) {
            lastItem
        } else if (velocityX <= 200)
            firstItem
        else
            currentPosition

        if (targetPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION
        }

        return targetPosition
    }

}

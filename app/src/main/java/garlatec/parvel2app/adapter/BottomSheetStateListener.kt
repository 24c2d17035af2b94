/*
 * When the bottom sheet settles in the collapsed state, scrolls the holder's nested scroll view
 * back to the top, so the next expansion starts from the first line of content.
 */
package garlatec.parvel2app.adapter

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BottomSheetStateListener(private val holder: KidDashboardAdapter.ViewHolder) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            holder.nestedScrollView?.scrollY = 0
        }
    }

    /**
     * Slide progress is ignored; only final state changes reset the scroll.
     */
    override fun onSlide(bottomSheet: View, slideOffset: Float) {}

}

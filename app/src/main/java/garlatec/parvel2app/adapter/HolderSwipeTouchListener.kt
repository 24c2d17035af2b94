/*
 * Turns vertical swipes on a dashboard item into bottom-sheet transitions. A swipe up expands a
 * collapsed sheet, and a swipe down collapses an expanded one. Gesture detection is inherited from
 * OnSwipeTouchListener.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import android.util.Log
import com.google.android.material.bottomsheet.BottomSheetBehavior
import garlatec.parvel2app.OnSwipeTouchListener

class HolderSwipeTouchListener(private val holder: KidDashboardAdapter.ViewHolder, context: Context) : OnSwipeTouchListener(context) {

    override fun onSwipeTop() {
        // Acts only from the collapsed state, so a swipe up while the sheet is dragging, settling
        // or already expanded changes nothing.
        if (holder.bottomSheetBehavior != null &&
            holder.bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
            Log.v("KidAdap", "Swipe up, expanding layout")
            holder.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onSwipeBottom() {
        // Mirror of the upward case: only a fully expanded sheet is collapsed.
        if (holder.bottomSheetBehavior != null &&
            holder.bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            Log.v("KidAdap", "Swipe Bottom, collapsing layout")
            holder.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

}

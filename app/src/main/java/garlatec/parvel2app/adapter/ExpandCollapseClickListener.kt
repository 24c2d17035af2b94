/*
 * On click, collapses the holder's bottom sheet whatever its current state; nothing happens when
 * the holder has no sheet behaviour.
 */
package garlatec.parvel2app.adapter

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class ExpandCollapseClickListener(private val holder: KidDashboardAdapter.ViewHolder):
    View.OnClickListener {

    override fun onClick(view: View?) {
        holder.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

}

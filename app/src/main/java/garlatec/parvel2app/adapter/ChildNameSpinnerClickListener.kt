/*
 * Any click on the attached view opens the holder's child-name spinner, as if the spinner itself
 * were tapped.
 */
package garlatec.parvel2app.adapter

import android.view.View

class ChildNameSpinnerClickListener(private val viewHolder: KidDashboardAdapter.ViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        viewHolder.childNameSpinner?.performClick()
    }
}

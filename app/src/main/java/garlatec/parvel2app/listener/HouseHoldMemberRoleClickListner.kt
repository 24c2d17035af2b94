/*
 * Callback for an edit-role tap on a household member row, given the tapped view and the row
 * position.
 */
package garlatec.parvel2app.listener

import android.view.View

interface HouseHoldMemberRoleClickListner {
    fun onEditRoleClickListner(view: View, postion: Int)
}

/*
 * Callbacks for a kid row's arrow and edit actions; only the date-of-birth edit also receives the
 * tapped view.
 */
package garlatec.parvel2app.listener

import android.view.View

interface OnKidRowListner {
    fun onArrowClickListner(position: Int)
    fun onEditDOBClickListner(view: View, position: Int)
    fun onEditGenderClickListner(position: Int)

    fun onEditUnitsClickListner(position: Int)

}

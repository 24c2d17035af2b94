/*
 * Callback that reports the position of a tapped notification kid row.
 */
package garlatec.parvel2app.listener

interface OnNotificationKidClickListner {
    fun onNotificationKidRowClickListner(position: Int)
}

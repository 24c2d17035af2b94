/*
 * Click callbacks for dashboard rows. Most receive the tapped view and the row position.
 * onStatsButtonClickListener takes only the position, onUnitClickListener takes a Device, and the
 * pause and resume callbacks take the SleepSession itself.
 */
package garlatec.parvel2app.listener

import android.view.View
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.dataobjects.Device

interface OnDashboardClickListner {
    fun onSleepButtonClickListner(view: View, position: Int)
    fun onStatsButtonClickListener(position: Int)
    fun onAddUnitButtonClickListner(view: View, position: Int)
    fun onVideoButtonClickListner(view: View, position: Int)
    fun onMapsButtonClickListner(view: View, position: Int)
    fun onSoundsButtonClickListner(view: View, position: Int)
    fun onStartSessionEndSessionButtonClickListner(view: View, position: Int)
    fun onUnitClickListener(device: Device)
    fun onOnPauseSleepSessionClick(sleepSession: SleepSession)
    fun onOnResumeSleepSessionClick(sleepSession: SleepSession)

}

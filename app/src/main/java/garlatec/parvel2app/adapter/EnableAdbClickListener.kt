/*
 * Handles a click on a unit row by taking the device at the fixed list position and calling
 * enableADB on its playSoundConnection, passing the row's debug button.
 */
package garlatec.parvel2app.adapter

import android.view.View
import java.util.ArrayList
import garlatec.parvel2app.dataobjects.Device

internal class EnableAdbClickListener (
    private val devices: ArrayList<Device>,
    private val position: Int,
    private val holder: UnitAdapter.ViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        val playSoundConnection = devices[position].playSoundConnection
        playSoundConnection!!.enableADB(holder.debugUnit!!)
    }
}

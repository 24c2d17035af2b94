/*
 * Lists the Wi-Fi networks registered on one device, found by id across every household in the
 * shared MySingleton config. Count and binding both repeat that lookup, so rows follow the shared
 * config. Rows are sorted by each entry's order field. Deleting one removes it, renumbers the
 * rest, writes the list back to the device, refreshes, and tells the activity.
 */
package garlatec.parvel2app.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.ManageGrowSettingsActivity
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.RegisteredWifi
import garlatec.parvel2app.singleton.MySingleton

class GrowWifiAdapter(private val activity: ManageGrowSettingsActivity,
                       private val deviceId: String):
    RecyclerView.Adapter<GrowWifiAdapter.ViewHolder>() {

    private val tag = "GrowWifiAdap"

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textViewSSIDName: TextView? = null
        var btnDeleteWifi: ImageView? = null

        init {
            textViewSSIDName = view.findViewById(R.id.tv_ssid_name) as TextView?
            btnDeleteWifi = view.findViewById(R.id.iv_delete) as ImageView?
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.wifi_row, viewGroup, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {

        // The !! throws if the shared config is not loaded yet.
        val usrConfigInfo = MySingleton.usrConfigInfo!!
        val deviceList = usrConfigInfo.households.map { it.deviceList }.flatten()
        val deviceArrayList = ArrayList<Device>()
        deviceArrayList.addAll(deviceList)
        val deviceInfoList = ArrayList<Device>()
        for (device in deviceArrayList) {
            if (device.id == deviceId) {
                deviceInfoList.add(device)
            }
        }
        // single() throws unless exactly one device across all households carries this id.
        val deviceInfo = deviceInfoList.single()


        // Position indexes the list sorted by order, not the stored list.
        viewHolder.textViewSSIDName?.text = deviceInfo.registeredWifiList.sortedBy { it.order }[pos].ssid

        viewHolder.btnDeleteWifi?.setOnClickListener {

            val updatedWifiList = ArrayList<RegisteredWifi>()
            updatedWifiList.addAll(deviceInfo.registeredWifiList.sortedBy { it.order })
            // pos refers to the same sorted list the row was bound from.
            updatedWifiList.removeAt(pos)

            // Orders are rewritten to match list positions: entries with order 0, 1, 2 minus the
            // middle one become 0 and 1, so order values stay gap-free.
            for ((index, i) in updatedWifiList.withIndex()){
                i.order = index
            }

            // Writing back to the device in the shared config is what getItemCount and the
            // activity read afterwards.
            deviceInfo.registeredWifiList = updatedWifiList

            notifyDataSetChanged()
            activity.onRecyclerViewChanged()
        }
    }

    /**
     * Same lookup as binding, so the count drops right after a deletion.
     */
    override fun getItemCount(): Int {

        val usrConfigInfo = MySingleton.usrConfigInfo!!
        val deviceList = usrConfigInfo.households.map { it.deviceList }.flatten()
        val deviceArrayList = ArrayList<Device>()
        deviceArrayList.addAll(deviceList)
        val filteredList = ArrayList<Device>()
        for (device in deviceArrayList) {
            if (device.id == deviceId) {
                filteredList.add(device)
            }
        }
        val deviceInfo = filteredList.single()

        return deviceInfo.registeredWifiList.size
    }
}

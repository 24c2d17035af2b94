/*
 * Lists the phone numbers registered on one device, found by id across every household in the
 * shared MySingleton config. Count and binding both look the device up again on each call, so the
 * rows follow that shared config. Rows are sorted by each number's order field. Deleting a row
 * replaces the device's list, refreshes the adapter, notifies the activity, then calls the
 * supplied listener with the row view.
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
import garlatec.parvel2app.dataobjects.RegisteredPhoneNumber
import garlatec.parvel2app.singleton.MySingleton

class GrowCallNumbersAdapter(private val activity: ManageGrowSettingsActivity,
                             private val deviceId: String,
                       private val onClickListener: View.OnClickListener):
    RecyclerView.Adapter<GrowCallNumbersAdapter.ViewHolder>() {

    private val tag = "GrowCallNumbersAdap"


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textViewPhoneNumber: TextView? = null
        var btnDeletePhoneNumber: ImageView? = null

        init {
            textViewPhoneNumber = view.findViewById(R.id.tv_phone_number) as TextView?
            btnDeletePhoneNumber = view.findViewById(R.id.iv_delete) as ImageView?
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.call_number_row, viewGroup, false)
        return ViewHolder(view)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        // The !! throws if the shared config has not been loaded, so this adapter must only bind
        // after it is set.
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
        // single() throws unless exactly one device across all households has this id, so a
        // missing or duplicated id ends binding with an exception.
        val deviceInfo = deviceInfoList.single()

        // Rows follow sorted order, not storage order: numbers stored with order 3, 1, 2 show the
        // order-1 number at position 0.
        viewHolder.textViewPhoneNumber?.text = deviceInfo.registeredPhonerNumber.sortedBy { it.order }[pos].phoneNumber

        viewHolder.btnDeletePhoneNumber?.setOnClickListener {

            val updatedPhoneNumberList = ArrayList<RegisteredPhoneNumber>()
            updatedPhoneNumberList.addAll(deviceInfo.registeredPhonerNumber.sortedBy { it.order })
            // pos indexes the same sorted list as the text above, so the entry removed is the one
            // this row shows.
            updatedPhoneNumberList.removeAt(pos)
            // Storing the new list on the device inside the shared config is what lets
            // getItemCount and the activity see the deletion.
            deviceInfo.registeredPhonerNumber = updatedPhoneNumberList

            // A full refresh rebinds every row, because removing one entry shifts the positions of
            // all later ones.
            notifyDataSetChanged()
            activity.onRecyclerViewChanged()

            onClickListener.onClick(viewHolder.itemView)
        }
    }

    /**
     * Repeats the binding lookup, so the count changes as soon as a deletion replaces the list.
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

        return deviceInfo.registeredPhonerNumber.size
    }
}

/*
 * Fills RecyclerView rows for devices that AddUnitActivity has found nearby and lets the user
 * register them for a child. On each bind it joins foundP1Devices and then foundP2Devices into one
 * list, indexed by adapter position. devicesList holds the devices already assigned to the child.
 * A found device counts as assigned when its Bluetooth MAC or name matches one of them, and its
 * row then shows as registered. Register and row clicks go to the OnUnitClickListner, and the
 * sound button calls the device's playSoundConnection.
 */
package garlatec.parvel2app.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.listener.OnUnitClickListner

class UnitAdapter(private val context: AddUnitActivity,
                  private val listner: OnUnitClickListner,
                  private val child: Child) :
 RecyclerView.Adapter<UnitAdapter.ViewHolder>(){
    var devicesList: List<Device>

    /**
     * The devices of every household are flattened into one list, keeping those whose id is in
     * child.devicesAssigned. For example, if the households hold ids 1, 2 and 3 and the child is
     * assigned [2, 3], the list holds devices 2 and 3. This runs once, when the adapter is built.
     */
    init{
        // devices of all households that are assigned to this child
        devicesList = context.userConfigInfo.households.flatMap { it.deviceList }
            .filter{device -> child.devicesAssigned.any { it == device.id}}

    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.unit_row,
            viewGroup, false
        )

        return ViewHolder(view)

    }

 override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
     // The combined list is rebuilt on every bind with P1 devices first. With 2 P1 and 3 P2
     // devices, position 3 is the second P2 device. This order must match getItemCount.
     val devices = arrayListOf<Device>()
     devices.addAll(context.foundP1Devices)
     devices.addAll(context.foundP2Devices)

     // Only the P1, P2 and HUB types set an icon and label. A recycled row keeps its old values
     // for any other type. P1 and P2 clear the white tint that HUB applies.
     if (devices[position].type == DeviceType.P1) {
         viewHolder.deviceTypeImg?.setImageResource(R.drawable.ic_go_2)
         viewHolder.unitIdTextView?.text = "Parvel® GO"
         viewHolder.deviceTypeImg?.imageTintList = null


     } else if(devices[position].type == DeviceType.P2) {
         viewHolder.deviceTypeImg?.setImageResource(R.drawable.ic_grow_mod)
         viewHolder.unitIdTextView?.text = "Parvel® GROW"
         viewHolder.deviceTypeImg?.imageTintList = null
     }else if(devices[position].type == DeviceType.HUB) {
             viewHolder.deviceTypeImg?.setImageResource(R.drawable.ic_phone_baby_icon_transparent)
             viewHolder.deviceTypeImg?.imageTintList = ColorStateList.valueOf(context.getColor(R.color.colorWhite))
             viewHolder.unitIdTextView?.text = "Parvel® HOME"

     }



     // The sound button is shown and wired only when a connection exists. The click reads the
     // device from the list captured during this bind.
     if (devices[position].playSoundConnection!= null) {
         viewHolder.buttonPlaySound?.setOnClickListener {
             val playSoundConnection = devices[position].playSoundConnection
             playSoundConnection!!.playFindMeSound(viewHolder.buttonPlaySound!!)
         }
         viewHolder.buttonPlaySound?.visibility = View.VISIBLE
     }else{
         viewHolder.buttonPlaySound?.visibility = View.GONE
     }

     if (devices[position].playSoundConnection!= null && devices[position].type == DeviceType.P2) {
     }
     // The debug button is hidden for every row.
     viewHolder.debugUnit!!.visibility = View.GONE
     // A match on MAC or on Bluetooth name alone is enough. It overrides the sound button setup
     // above by clearing its listener and hiding it.
     if(devicesList.any{it.bluetoothMac == devices[position].bluetoothMac || it.bluetoothName == devices[position].bluetoothName }){
         viewHolder.buttonPlaySound?.setOnClickListener{}
         viewHolder.buttonPlaySound?.visibility = View.GONE
     }

     // Found devices that are already assigned get the disabled registered look. They get no
     // register click handler.
     if (devicesList.any{it.bluetoothMac == devices[position].bluetoothMac || it.bluetoothName == devices[position].bluetoothName }) {
         viewHolder.buttonRegister?.setBackgroundResource(R.drawable.button_outline_solid)
         viewHolder.buttonRegister?.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.colorAccentSecondary))
         viewHolder.buttonRegister?.text = context.getString(R.string.device_registered).uppercase(
             Locale.ROOT)
         viewHolder.buttonRegister?.setTextColor(context.getColor(R.color.colorWhite))
         viewHolder.buttonRegister?.isEnabled = false
         viewHolder.buttonPlaySound?.setOnClickListener {}
         viewHolder.buttonPlaySound?.visibility = View.GONE
     }else {
         // A device that is not assigned but has its own deviceRegistered flag set gets the same
         // disabled look.
         if (devices[position].deviceRegistered) {
             viewHolder.buttonRegister?.setTextColor(context.getColor(R.color.colorWhite))
             viewHolder.buttonRegister?.setBackgroundResource(R.drawable.button_outline_solid)
             viewHolder.buttonRegister?.backgroundTintList =
                 ColorStateList.valueOf(context.getColor(R.color.colorAccentSecondary))
             viewHolder.buttonRegister?.setTextColor(context.getColor(R.color.colorWhite))

             viewHolder.buttonRegister?.text =
                 context.getString(R.string.device_registered).uppercase(
                     Locale.ROOT
                 )
             viewHolder.buttonRegister?.isEnabled = false

         } else {
             // Only unregistered, unassigned devices get an enabled button. Its click passes the
             // device to the listener.
             viewHolder.buttonRegister?.setBackgroundResource(R.drawable.button_outline)
             viewHolder.buttonRegister?.backgroundTintList =
                 ColorStateList.valueOf(context.getColor(R.color.colorButton))
             viewHolder.buttonRegister?.setTextColor(context.getColor(R.color.colorWhite))

             viewHolder.buttonRegister?.text = context.getString(R.string.device_register).uppercase(
                 Locale.ROOT)
             viewHolder.buttonRegister?.isEnabled = true
             viewHolder.buttonRegister?.setOnClickListener {

                 listner.onRegisterButtonClickListner(devices[position])

             }
         }
     }

     // The position passed on is the one captured at bind time.
     viewHolder.itemView.setOnClickListener {
         listner.onRowClicked((position))
     }


 }

    /**
     * The count is the sum of both found lists, so every position indexes the combined list built
     * in onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return  context.foundP1Devices.size + context.foundP2Devices.size

    }

    /**
     * The row's views are looked up once per inflated row. The fields are nullable, so each use
     * goes through ?. or !!.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        var deviceTypeImg: ImageView? = null
        var unitIdTextView: TextView? = null
        var buttonPlaySound: ImageButton? = null
        var buttonRegister: Button? = null
        var debugUnit: ImageButton? = null

        init {

            // The casts are to nullable types, so an id missing from the layout leaves its field
            // null.
            deviceTypeImg = view.findViewById(R.id.iv_unit) as ImageView?
            unitIdTextView = view.findViewById(R.id.unit_id) as TextView?
            buttonPlaySound = view.findViewById(R.id.devicePlaySound) as ImageButton?
            buttonRegister = view.findViewById(R.id.btn_register) as Button?
            debugUnit = view.findViewById(R.id.debugDevice) as ImageButton?

        }
    }
}

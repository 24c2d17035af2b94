/*
 * Shows one dashboard row per device assigned to the given child. The device list is rebuilt on
 * every bind and count call: all households' device lists from the singleton user config are
 * flattened, then filtered by the child's assigned ids. On each bind, the status of the device at
 * that position is refreshed against the online devices of the fragment's bound service. That
 * status, the device type and the firmware flags then set the row's status icon, battery text and
 * tap handlers. Some taps go to the dashboard listener; others open a CustomDialog through the
 * fragment's activity.
 */
package garlatec.parvel2app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.mobile.auth.core.IdentityManager

import java.util.Locale

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.MonitorFragment
import garlatec.parvel2app.R
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.listener.OnDashboardClickListner
import garlatec.parvel2app.singleton.MySingleton

/**
 * Row adapter bound to one child. sleepSessionRunning only picks between the monitoring and
 * connected icons for a connected device; monitorFragment supplies strings, the bound service and
 * the fragment manager for dialogs.
 */
class DashboardUnitAdapter(private val monitorFragment: MonitorFragment, private val child: Child, private val onDashboardClickListner: OnDashboardClickListner,private val sleepSessionRunning: Boolean) : RecyclerView.Adapter<DashboardUnitAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Holds a layout resource id, not a view holder.
        val viewHolder = R.layout.dashboard_unit_row
        val getLayoutInflater = LayoutInflater.from(viewGroup.context)
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        val view = getLayoutInflater.inflate(viewHolder, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Recomputes the filtered device list on each call and writes the refreshed status back into
     * the Device object, so binding also changes shared state.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Throws if the user config has not been loaded; the adapter must not be bound before
        // MySingleton.usrConfigInfo is set.
        val usrConfigInfo: UserConfigInfo = MySingleton.usrConfigInfo!!

        var connectedDevices = listOf<Device>()
        val devices: MutableList<Device> = ArrayList()
        // Order is household order, then each household's device order; the child's
        // devicesAssigned order plays no part.
        for (household in usrConfigInfo.households) devices.addAll(household.deviceList)
        val dashBoardDevices = mutableListOf<Device>()

         for(device in devices)
         {
            // The list keeps every matching entry, so a device with the same id in two households'
            // lists gives two rows.
            if(child.devicesAssigned.contains(device.id))
                dashBoardDevices.add(device)
         }

        // With no bound service, connectedDevices stays empty and no device counts as connected on
        // this bind.
        val mBoundService = monitorFragment.mBoundService
        if (mBoundService != null) {
            connectedDevices = mBoundService.onlineDevices
        }

        // Matches by id only, so an online Device object that is a different instance still
        // counts.
        val isConnected: Boolean = connectedDevices.any { it.id.equals(dashBoardDevices[position].id) }

        if (isConnected)
        {
            // The write goes into a Device held by the singleton config, so other readers of that
            // config see it.
            dashBoardDevices[position].deviceStatus = DeviceStatus.CONNECTED
        }
        else
        {
            // Only CONNECTED is demoted. Example: a device marked CONNECTED on the last bind but
            // absent from onlineDevices now becomes SEARCHING, while DISCONNECTED or UNAVAILABLE
            // stay unchanged.
            if (dashBoardDevices[position].deviceStatus == DeviceStatus.CONNECTED)
                dashBoardDevices[position].deviceStatus = DeviceStatus.SEARCHING
        }

        // Rows are recycled, so the battery text starts hidden and each branch below shows it
        // again where needed.
        viewHolder.batterLifePercentTxt!!.visibility = GONE

        when(dashBoardDevices[position].deviceStatus)
       {
            DeviceStatus.CONNECTED-> {
                viewHolder.tapToStartTxt!!.visibility = GONE
                viewHolder.imageViewOutOfRange?.visibility = VISIBLE
                // A running sleep session changes only the icon; the tap behaviour below is the
                // same either way.
                if(sleepSessionRunning)
                    viewHolder.imageViewOutOfRange!!.setImageResource(R.drawable.status_monitoring)
                else
                    viewHolder.imageViewOutOfRange!!.setImageResource(R.drawable.status_connected)

                if (dashBoardDevices[position].type == DeviceType.P2 || dashBoardDevices[position].type == DeviceType.HUB) {

                    // INVISIBLE rather than GONE keeps the text's space in the row when no battery
                    // level is known.
                    if(dashBoardDevices[position].batteryLevel != null)
                        viewHolder.batterLifePercentTxt!!.visibility = VISIBLE
                    else
                        viewHolder.batterLifePercentTxt!!.visibility = INVISIBLE

                    // Precedence is: firmware unpacking first, then install waiting, then the
                    // plain battery percentage; all three views get the same handler in each case.
                    if(dashBoardDevices[position].fwUnpackingOngoing)
                    {
                        viewHolder.batterLifePercentTxt!!.text=monitorFragment.getString(R.string.battery_percent_updating, "${dashBoardDevices[position].batteryLevel}")
                        // The lambda captures this bind's list and position, so a tap shows the
                        // Device object as it was at bind time.
                        viewHolder.batterLifePercentTxt!!.setOnClickListener {
                            showDeviceUpdating(dashBoardDevices[position])
                        }
                        viewHolder.imageViewUnitIcon?.setOnClickListener {
                            showDeviceUpdating(dashBoardDevices[position])
                        }
                        viewHolder.imageViewOutOfRange?.setOnClickListener {
                            showDeviceUpdating(dashBoardDevices[position])
                        }
                    }
                    else
                    {
                        if(dashBoardDevices[position].fwInstallWaiting)
                        {
                            viewHolder.batterLifePercentTxt!!.text=monitorFragment.getString(R.string.battery_percent_restart_required,"${dashBoardDevices[position].batteryLevel}")
                            viewHolder.batterLifePercentTxt!!.setOnClickListener {
                                showDeviceUpdateInstallWaiting(dashBoardDevices[position])
                            }
                            viewHolder.imageViewUnitIcon?.setOnClickListener {
                                showDeviceUpdateInstallWaiting(dashBoardDevices[position])
                            }
                            viewHolder.imageViewOutOfRange?.setOnClickListener {
                                showDeviceUpdateInstallWaiting(dashBoardDevices[position])
                            }
                        }
                        else
                        {
                            viewHolder.batterLifePercentTxt!!.text = "${dashBoardDevices[position].batteryLevel}%"

                            // Only P2 opens the info dialog from the battery text and icons; a HUB
                            // in this state gets no handler set here.
                            if(dashBoardDevices[position].type == DeviceType.P2) {
                                viewHolder.batterLifePercentTxt!!.setOnClickListener {
                                    showGrowDeviceInformation(dashBoardDevices[position])
                                }

                                viewHolder.imageViewUnitIcon?.setOnClickListener {
                                    showGrowDeviceInformation(dashBoardDevices[position])
                                }

                                viewHolder.imageViewOutOfRange?.setOnClickListener {
                                    showGrowDeviceInformation(dashBoardDevices[position])
                                }
                            }
                        }
                     }
                }
                else
                {
                    // Devices that are neither P2 nor HUB get empty handlers, which replace any
                    // handler left on a recycled row and make taps do nothing.
                    viewHolder.imageViewUnitIcon?.setOnClickListener {

                    }

                    viewHolder.imageViewOutOfRange?.setOnClickListener {

                    }
                }
            }
            DeviceStatus.SEARCHING -> {
                // Device types other than P2 and HUB always take this branch; P2 and HUB take it
                // only when a default identity manager exists, otherwise they fall to offline mode
                // below.
                if ((dashBoardDevices[position].type != DeviceType.P2 && dashBoardDevices[position].type != DeviceType.HUB)
                        || IdentityManager.getDefaultIdentityManager() != null) {
                    viewHolder.imageViewOutOfRange?.visibility = GONE

                    // A searching HUB hides the tap text but still forwards taps on the text and
                    // both icons to the dashboard listener.
                    if (dashBoardDevices[position].type == DeviceType.HUB) {
                        viewHolder.tapToStartTxt!!.visibility = GONE
                        viewHolder.tapToStartTxt!!.setOnClickListener {
                            onDashboardClickListner.onUnitClickListener(
                                dashBoardDevices[position]
                            )
                        }
                        viewHolder.imageViewUnitIcon?.setOnClickListener {
                            onDashboardClickListner.onUnitClickListener(
                                dashBoardDevices[position]
                            )
                        }
                        viewHolder.imageViewOutOfRange?.setOnClickListener {
                            onDashboardClickListner.onUnitClickListener(
                                dashBoardDevices[position]
                            )
                        }
                    }
                    else
                    {
                        // Other searching devices get empty handlers, so taps do nothing.
                        viewHolder.tapToStartTxt!!.visibility = GONE
                        viewHolder.imageViewUnitIcon?.setOnClickListener {

                        }

                        viewHolder.imageViewOutOfRange?.setOnClickListener {

                        }
                    }
                }
                else
                {
                    // P2 or HUB without a signed-in identity: show offline mode
                    viewHolder.batterLifePercentTxt!!.visibility = VISIBLE
                    viewHolder.imageViewOutOfRange?.visibility = VISIBLE
                    viewHolder.imageViewOutOfRange!!.setImageResource(R.drawable.status_unavailable)
                    viewHolder.batterLifePercentTxt!!.text = monitorFragment.getString(R.string.offline_mode)
                    viewHolder.tapToStartTxt!!.visibility = GONE
                }
            }

            // Only a disconnected HUB shows the tap-to-start text, but every disconnected device
            // forwards taps on all three views to the listener.
            DeviceStatus.DISCONNECTED -> {
                if (dashBoardDevices[position].type == DeviceType.HUB)
                    viewHolder.tapToStartTxt!!.visibility = VISIBLE
                else
                    viewHolder.tapToStartTxt!!.visibility = GONE
                viewHolder.imageViewOutOfRange?.visibility = VISIBLE
                viewHolder.batterLifePercentTxt!!.visibility = GONE
                viewHolder.imageViewOutOfRange!!.setImageResource(R.drawable.status_disconnected)
                viewHolder.imageViewOutOfRange?.setOnClickListener {
                    onDashboardClickListner.onUnitClickListener(
                        dashBoardDevices[position]
                    )
                }
                viewHolder.imageViewUnitIcon?.setOnClickListener {
                    onDashboardClickListner.onUnitClickListener(
                        dashBoardDevices[position]
                    )
                }
                viewHolder.tapToStartTxt!!.setOnClickListener {
                    onDashboardClickListner.onUnitClickListener(
                        dashBoardDevices[position]
                    )
                }
            }
            // Unavailable devices ignore taps on both icons; P2 and HUB also show the
            // check-internet message in place of the battery text.
            DeviceStatus.UNAVAILABLE -> {
                viewHolder.tapToStartTxt!!.visibility = GONE
                viewHolder.imageViewOutOfRange?.visibility = VISIBLE
                viewHolder.imageViewOutOfRange!!.setImageResource(R.drawable.status_unavailable)
                viewHolder.imageViewOutOfRange?.setOnClickListener {
                }
                viewHolder.imageViewUnitIcon?.setOnClickListener {
                }
                // The tap-to-start text keeps any click handler it already had here; only its
                // visibility is set.
                if (dashBoardDevices[position].type == DeviceType.P2 || dashBoardDevices[position].type == DeviceType.HUB) {
                    viewHolder.batterLifePercentTxt!!.visibility = VISIBLE
                    viewHolder.batterLifePercentTxt!!.text = monitorFragment.getString(R.string.check_internet)
                } else viewHolder.batterLifePercentTxt!!.visibility = GONE

            }
        }

        // Types other than P1, P2 and HUB get no icon set here and keep whatever image the
        // recycled row already held.
        if (dashBoardDevices[position].type == DeviceType.P1) {
            viewHolder.imageViewUnitIcon?.setImageResource(R.drawable.ic_go_2)
        } else if (dashBoardDevices[position].type == DeviceType.P2) {
            viewHolder.imageViewUnitIcon?.setImageResource(R.drawable.ic_grow_mod)
        } else if (dashBoardDevices[position].type == DeviceType.HUB) {
            viewHolder.imageViewUnitIcon?.setImageResource(R.drawable.ic_baby_phone_icon)
        }
    }

    /**
     * Title example: bluetoothName "abc" and a status string "Status" give "ABC STATUS".
     * Locale.ROOT keeps the uppercasing the same whatever the device locale is. Null fields in the
     * message appear as "null" through string templates.
     */
    fun showGrowDeviceInformation(device : Device)
    {
        val dialog = CustomDialog()
        dialog.errorTitle =
                "${device.bluetoothName} ".uppercase(Locale.ROOT) + monitorFragment.getString(R.string.status).uppercase(Locale.ROOT)
        dialog.errorMessage = "FW:${device.deviceVersion}, SSID:${device.connectedSSID}, SSIDSignal:" +
                "${device.connectedSSIDSignalLevel}, SimStatus:${device.simStatus}"

        dialog.confirmButtonText = monitorFragment.getString(R.string.ok_label)
        // Throws NullPointerException if mainActivity is null.
        val fragmentManager = monitorFragment?.mainActivity!!.supportFragmentManager
        // All three dialogs share this tag.
        dialog.show(fragmentManager, "growDevice_info")
    }

    fun showDeviceUpdateInstallWaiting(device : Device)
    {
        val dialog = CustomDialog()
        dialog.errorTitle = monitorFragment.getString(R.string.update_waiting_to_be_installed).uppercase(Locale.ROOT)
        // The Bluetooth name is passed as a format argument, so the string resource must hold a
        // matching placeholder.
        dialog.errorMessage = monitorFragment.getString(R.string.devie_needs_to_be_restarted_for_update_to_install, device.bluetoothName)

        dialog.confirmButtonText = monitorFragment.getString(R.string.ok_label)
        val fragmentManager = monitorFragment?.mainActivity!!.supportFragmentManager
        dialog.show(fragmentManager, "growDevice_info")
    }

    fun showDeviceUpdating(device : Device)
    {
        val dialog = CustomDialog()
        dialog.errorTitle = monitorFragment.getString(R.string.updating).uppercase(Locale.ROOT)
        // Name and unpack progress fill the resource's placeholders in that order.
        dialog.errorMessage = monitorFragment.getString(R.string.unpacking_software_update_dont_power_off_device, device.bluetoothName,device.fwUnpackProgress)

        dialog.confirmButtonText = monitorFragment.getString(R.string.ok_label)
        val fragmentManager = monitorFragment?.mainActivity!!.supportFragmentManager
        dialog.show(fragmentManager, "growDevice_info")
    }


    /**
     * Repeats the same flatten-and-filter as onBindViewHolder; both must yield the same list, or
     * positions passed to binding can run past its end.
     */
    override fun getItemCount(): Int
    {
        val usrConfigInfo: UserConfigInfo = MySingleton.usrConfigInfo!!

        val devices: MutableList<Device> = ArrayList()
        for (household in usrConfigInfo.households)
            devices.addAll(household.deviceList)
        val dashBoardDevices = mutableListOf<Device>()

        for(device in devices)
        {
            if(child.devicesAssigned.contains(device.id))
                dashBoardDevices.add(device)
        }


        return dashBoardDevices.size
    }

   /**
    * Each lookup is null if the layout lacks that id. Binding uses !! on both text views and ?. on
    * the image views in most places, so the two text views must exist in dashboard_unit_row.
    */
   inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
   {
        var imageViewUnitIcon: ImageView? = view.findViewById(R.id.unit_icon)
        var imageViewOutOfRange: ImageView? = view.findViewById(R.id.iv_out_of_range)
        var batterLifePercentTxt: TextView? = view.findViewById(R.id.batteryLifePercentTxt)
        var tapToStartTxt: TextView? = view.findViewById(R.id.tapToStartTxt)

    }
}

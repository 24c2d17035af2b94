/*
 * Entry screen of the monitor flow. It works out which devices belong to the currently selected
 * child across all households. If that child has none, it sends the nested monitor navigation
 * graph to the pairing screen.
 */
package garlatec.parvel2app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.singleton.MySingleton

class MonitorFragmentStart : Fragment() {
    /**
     * Set in onAttach, which runs before onCreateView, so it is non-null by the time the view is
     * built.
     */
    private var mainActivity: MainActivity? = null;

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val myView = inflater.inflate(R.layout.fragment_monitor_start, container, false)
        // Requires MySingleton.usrConfigInfo to be loaded, because the `!!` throws when it is
        // null. Active children from every household are joined into one list in household order.
        val usrInfo = MySingleton.usrConfigInfo!!
        var children: MutableList<Child> = mutableListOf()
        for (i in usrInfo.households.indices) {
            children.addAll(usrInfo.households[i].activeChildList)
        }

        // Example: children [A, B] and selectedChildPosition 1, where B.devicesAssigned holds
        // "d2". The result is every household device whose id is "d2". With no active children, or
        // with a position outside 0..children.size-1, the result is empty.
        var childsDevices = if(children.isEmpty()) emptyList<Device>() else {
            var alldevlist: MutableList<Device> = mutableListOf()
            for(hh in MySingleton.usrConfigInfo!!.households) {
                alldevlist.addAll(hh.deviceList)
            }
            val selectedChildPosition = MySingleton.selectedChildPosition
            val assignedDev = if(children.indices.contains(selectedChildPosition)) children[selectedChildPosition].devicesAssigned else emptyList()
            alldevlist.filter { device -> children.indices.contains(selectedChildPosition) && assignedDev.contains(device.id) }
        }



        // Only an empty device list triggers navigation, and a non-empty list leaves the start
        // screen as it is.
        if (mainActivity != null) {
            val havePairedDevices = childsDevices.isNotEmpty()

            if(!havePairedDevices) {
                // The nested NavHostFragment lives in monitorFragmentContainer in this fragment's
                // own layout, so it is looked up through childFragmentManager.
                val navHostFragment = childFragmentManager.findFragmentById(R.id.monitorFragmentContainer) as NavHostFragment
                val monitorNavController = navHostFragment.navController
                monitorNavController.navigate(R.id.monitorPairDevices)
            }
        }

        return myView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must be a MainActivity, and the cast throws for any other host.
        this.mainActivity = context as MainActivity
    }

}

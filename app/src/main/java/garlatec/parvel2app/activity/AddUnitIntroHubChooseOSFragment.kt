/*
 * First step of hub setup. The user picks the platform of the device that will act as monitor, and
 * each choice moves through the navigation graph to the matching intro screen, iOS or Android.
 * Both clicks find the NavController from the clicked view, so this fragment must be shown inside
 * a navigation host. The host listener is bound in onAttach, checked to implement
 * AddUnitIntroFragmentInteractionListener, and dropped in onDetach.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import garlatec.parvel2app.R
import garlatec.parvel2app.listener.AddUnitIntroFragmentInteractionListener

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [AddUnitIntroFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [AddUnitIntroHubChooseOSFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddUnitIntroHubChooseOSFragment : Fragment() {
    /**
     * Non-null only between onAttach and onDetach.
     */
    private var listener: AddUnitIntroFragmentInteractionListener? = null

    private fun initializeView(inflatedView: View) {
        val layoutUseIOSDeviceAsMonitor: RelativeLayout = inflatedView.findViewById(R.id.use_ios_as_monitor_layout)
        layoutUseIOSDeviceAsMonitor.setOnClickListener {
            // findNavController walks up from the clicked view to the nearest navigation host, so
            // no activity reference is needed.
            val navController = it.findNavController()
            // The action id must belong to the current destination in the graph, otherwise
            // navigate throws.
            navController.navigate(R.id.action_setup_hub_choose_os_to_addUnitIntroIOSFragment)
        }

        val layoutUseAndroidDeviceAsMonitor: RelativeLayout = inflatedView.findViewById(R.id.use_android_as_monitor_layout)
        layoutUseAndroidDeviceAsMonitor.setOnClickListener {
            val navController = it.findNavController()
            // Goes to the Android screen, which can register this device as a hub through the
            // host.
            navController.navigate(R.id.action_setup_hub_choose_os_to_addUnitIntroAndroidFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_setup_hub_choose_os, container, false)
        initializeView(view)
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The type check makes a wrong host fail as soon as the fragment is attached.
        if (context is AddUnitIntroFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            AddUnitIntroHubChooseOSFragment()
    }
}

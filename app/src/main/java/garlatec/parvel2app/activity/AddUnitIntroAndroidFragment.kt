/*
 * Offers the Android choices of the add-unit intro. One option registers this device as a monitor
 * through the host's goToRegisterUnit(true). The other opens the separate monitor app if it is
 * installed, or shows an install dialog if not. The host activity becomes the listener in onAttach
 * and is cleared in onDetach, so both click handlers rely on the fragment being attached when they
 * run.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import garlatec.parvel2app.R
import garlatec.parvel2app.listener.AddUnitIntroFragmentInteractionListener
import garlatec.parvel2app.utils.HandheldUtil
import garlatec.parvel2app.utils.UIHelper

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [AddUnitIntroFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [AddUnitIntroAndroidFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddUnitIntroAndroidFragment : Fragment() {
    /**
     * Holds the host activity, set in onAttach. It is null before attach and after detach.
     */
    private var listener: AddUnitIntroFragmentInteractionListener? = null

    private fun initializeView(inflatedView: View) {
        val layoutUseAndroidDeviceAsMonitor: RelativeLayout = inflatedView.findViewById(R.id.use_android_as_monitor_layout)
        layoutUseAndroidDeviceAsMonitor.setOnClickListener {
            // True is passed on as the IS_HUB extra, together with the host's position, to
            // AddUnitActivity.
            listener!!.goToRegisterUnit(true)
        }

        val downloadHomeAppBtn: RelativeLayout = inflatedView.findViewById(R.id.downloadHomeAppBtn)
        downloadHomeAppBtn.setOnClickListener {
            // The listener is the host activity. Casting it to AddUnitIntroActivity gives the
            // Context for the install check and lets the code finish the host afterwards.
            val activity = listener as AddUnitIntroActivity

            if (HandheldUtil.isHomeAppInstalled(activity)) {
                val launchIntent: Intent? = activity.packageManager.getLaunchIntentForPackage("garlatec.parvel2monitor")
                startActivity(launchIntent)
                // Finishing the host ends the whole intro once the monitor app has been started.
                activity.finish()
            } else {
                UIHelper.showInstallHomeAppDialog(activity)
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_unit_intro_android, container, false)
        initializeView(view)
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement the listener fails here, at attach time, rather than at
        // the first click.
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
                AddUnitIntroAndroidFragment()
    }
}

/*
 * The iOS screen of the add-unit intro. Its only option asks the host, through the attached
 * listener, to finish, which leaves the intro without registering anything from this device. The
 * host is bound in onAttach, rejected if it lacks the listener interface, and released in
 * onDetach.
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
import garlatec.parvel2app.R
import garlatec.parvel2app.listener.AddUnitIntroFragmentInteractionListener

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [AddUnitIntroFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [AddUnitIntroIOSFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddUnitIntroIOSFragment : Fragment() {
    /**
     * Non-null only while attached, which the click handler depends on.
     */
    private var listener: AddUnitIntroFragmentInteractionListener? = null

    private fun initializeView(inflatedView: View) {
        val layoutUseIOSDeviceAsMonitor: RelativeLayout = inflatedView.findViewById(R.id.use_ios_as_monitor_layout)
        layoutUseIOSDeviceAsMonitor.setOnClickListener {
            // In AddUnitIntroActivity this finish is Activity.finish, so the caller gets the
            // RESULT_OK set in that activity's onCreate.
            listener!!.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_unit_intro_ios, container, false)
        initializeView(view)
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check makes a host without the listener fail at attach time instead of on the click.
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
            AddUnitIntroIOSFragment()
    }
}

/*
 * A start screen for adding a child unit offers three monitor options and reports the chosen
 * option before moving on. Each option row gets a click handler that logs the same
 * "child_unit_registration_started" analytics event. The event carries an item category of HUB,
 * GROW or GO, plus attribution source, medium and campaign when the shared singleton holds them.
 * HUB navigates within the navigation graph to the OS choice screen, while GROW and GO call
 * goToRegisterUnit on the host activity. The host is captured as a listener in onAttach and
 * released in onDetach, so the handlers rely on that order.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.findNavController

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder

import garlatec.parvel2app.R
import garlatec.parvel2app.listener.AddUnitIntroFragmentInteractionListener
import garlatec.parvel2app.singleton.MySingleton

/**
 * A simple [Fragment] subclass.
 * Use the [AddUnitIntroStartFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AddUnitIntroStartFragment : Fragment() {
    /**
     * Holds the host activity, cast in onAttach and cleared in onDetach. The GROW and GO handlers
     * dereference it with !!, so they need the fragment to be attached when the click arrives.
     */
    private var listener: AddUnitIntroFragmentInteractionListener? = null

    /**
     * Called once from onCreateView on the freshly inflated layout, before the view is returned,
     * so every option is clickable as soon as it is shown.
     */
    private fun initializeView(view: View) {
        val usePhoneAsMonitorLayout = view.findViewById<RelativeLayout>(R.id.use_phone_as_monitor_layout)
        usePhoneAsMonitorLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val mFirebaseAnalytics = MySingleton.firebaseAnalytics
                val params = ParametersBuilder()
                // Attribution parameters are added only when the singleton has an attribution
                // source; otherwise the event holds just the item category. The property is read
                // again with !! for each of the three values.
                if (MySingleton.attributionSource != null) {
                    params.param(
                        FirebaseAnalytics.Param.SOURCE,
                        MySingleton.attributionSource!!.source,
                    )
                    params.param(
                        FirebaseAnalytics.Param.MEDIUM,
                        MySingleton.attributionSource!!.medium,
                    )
                    params.param(
                        FirebaseAnalytics.Param.CAMPAIGN,
                        MySingleton.attributionSource!!.campaign,
                    )
                }
                // All three handlers log the same event name, so this category value is the only
                // thing that tells the chosen options apart in reports.
                params.param(FirebaseAnalytics.Param.ITEM_CATEGORY, "HUB")
                mFirebaseAnalytics.logEvent("child_unit_registration_started", params.bundle)



                // Only the HUB option stays inside the navigation graph, moving to the OS choice
                // destination. The other two options hand control to the host activity instead.
                v!!.findNavController().navigate(R.id.action_add_unit_start_to_setup_hub_choose_os)
            }
        })

        val useGrowAsMonitorLayout = view.findViewById<RelativeLayout>(R.id.use_grow_as_monitor_layout)
        useGrowAsMonitorLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val mFirebaseAnalytics = MySingleton.firebaseAnalytics
                val params = ParametersBuilder()
                if (MySingleton.attributionSource != null) {
                    params.param(
                        FirebaseAnalytics.Param.SOURCE,
                        MySingleton.attributionSource!!.source,
                    )
                    params.param(
                        FirebaseAnalytics.Param.MEDIUM,
                        MySingleton.attributionSource!!.medium,
                    )
                    params.param(
                        FirebaseAnalytics.Param.CAMPAIGN,
                        MySingleton.attributionSource!!.campaign,
                    )
                }
                params.param(FirebaseAnalytics.Param.ITEM_CATEGORY, "GROW")
                mFirebaseAnalytics.logEvent("child_unit_registration_started", params.bundle)



                // GROW and GO take the same path to the host activity; the only difference between
                // their handlers is the logged category.
                listener!!.goToRegisterUnit()
            }
        })

        val useGoAsMonitorLayout = view.findViewById<RelativeLayout>(R.id.use_go_as_monitor_layout)
        useGoAsMonitorLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val mFirebaseAnalytics = MySingleton.firebaseAnalytics
                val params = ParametersBuilder()
                if (MySingleton.attributionSource != null) {
                    params.param(
                        FirebaseAnalytics.Param.SOURCE,
                        MySingleton.attributionSource!!.source,
                    )
                    params.param(
                        FirebaseAnalytics.Param.MEDIUM,
                        MySingleton.attributionSource!!.medium,
                    )
                    params.param(
                        FirebaseAnalytics.Param.CAMPAIGN,
                        MySingleton.attributionSource!!.campaign,
                    )
                }
                params.param(FirebaseAnalytics.Param.ITEM_CATEGORY, "GO")
                mFirebaseAnalytics.logEvent("child_unit_registration_started", params.bundle)



                listener!!.goToRegisterUnit()
            }
        })
        // The string resource is parsed as HTML so it can carry a link. The LinkMovementMethod set
        // below makes links in the resulting text respond to taps.
        val newTextView: TextView = view.findViewById(R.id.visit_parvel_store)
        newTextView.setClickable(true);
        newTextView.setText(
            Html
                .fromHtml(
                    getString(R.string.no_device_visit_parvel_store)
                )
        )
        newTextView.setMovementMethod(LinkMovementMethod.getInstance())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_unit_start, container, false)

        // Handlers are attached before the view is returned, so no click can reach the view before
        // its listener exists.
        initializeView(view)

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here makes a host that lacks the interface fail at attach time rather than on
        // the first GROW or GO click.
        if (context is AddUnitIntroFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString()
                    + " must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference keeps the fragment from holding the activity it was detached
        // from.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * This interface is distinct from AddUnitIntroFragmentInteractionListener, which is the
         * type onAttach actually checks for.
         */
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * newInstance takes no arguments and sets no bundle, so it gives the same result as calling
     * the constructor directly.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AddUnitIntroStartFragment.
         */
        @JvmStatic
        fun newInstance() =
            AddUnitIntroStartFragment()
    }
}

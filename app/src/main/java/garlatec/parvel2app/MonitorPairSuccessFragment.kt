/*
 * Shows the pairing-success screen and, when a scanned code came in the fragment arguments,
 * registers that code as a device for one selected child from the user config held in MySingleton.
 * Each button disables itself, starts a progress animation and calls registerHOMEDevice. On
 * success the first button sends the host activity to login, while the second passes the current
 * user config to it; failure on either goes to the pair-failed destination. mainActivity is set in
 * onAttach and cleared in onDetach, so callbacks arriving after detach skip the activity call.
 */
package garlatec.parvel2app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder

import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.DeviceRegistrationUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

class MonitorPairSuccessFragment : Fragment() {

    private var mainActivity: MainActivity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val bundle = arguments
        // Null when there are no arguments or the key is absent; both click listeners capture this
        // one value.
        val qrCodeScanned = bundle?.getString(MonitorPairDevicesQR.QR_CODE_SCANNED)

        //Inflate the pair success layout:
        val root = inflater.inflate(R.layout.fragment_monitor_pair_success, container, false)

        //Setup action buttons:

        //Prepare ok button:
        val okBtn = root.findViewById<Button>(R.id.btn_ok)

        okBtn.setOnClickListener {
            if(qrCodeScanned != null) {

                // Disabled before the asynchronous registration starts, so extra taps cannot start
                // a second registration for the same code.
                okBtn.isEnabled = false

                UIHelper.startProgressAnimationButton(requireContext(), okBtn)

                registerHOMEDevice(qrCodeScanned, object : AWSDynamoDBAsyncUpdateCallback{
                    override fun onCompleted() {

                        // The registration callback can arrive after the fragment has detached,
                        // and the null check then skips the login navigation.
                        if(mainActivity != null) {
                            mainActivity!!.gotoLogin(true, true)
                        }
                    }

                    override fun onFailure(ex: Exception) {
                        // This cast requires the fragment to sit directly inside a
                        // NavHostFragment; any other parent skips navigation.
                        val pFrag = parentFragment as? NavHostFragment
                        pFrag?.navController?.navigate(R.id.monitorPairFailedFragment)
                    }

                })

            }
            else{
                // A hard cast, unlike the failure callbacks: any parent other than a
                // NavHostFragment throws ClassCastException here instead of skipping navigation.
                val pFrag = parentFragment as NavHostFragment
                pFrag.navController.navigate(R.id.monitorPairDevicesQR)
            }

        }

        //Prepare ok button 2:
        val okBtn2 = root.findViewById<Button>(R.id.btn_ok2)

        okBtn2.setOnClickListener {

            // Without a scanned code this button does nothing, unlike the first button, which
            // returns to the QR scan screen.
            if(qrCodeScanned != null) {

                okBtn2.isEnabled = false

                UIHelper.startProgressAnimationButton(requireContext(), okBtn2)

                registerHOMEDevice(qrCodeScanned, object : AWSDynamoDBAsyncUpdateCallback{
                    override fun onCompleted() {

                        if(mainActivity != null) {

                            // Requires the user config to still be set when the callback fires;
                            // the activity is then given that config, which now includes the new
                            // registration.
                            val userConfigInfo = MySingleton.usrConfigInfo!!

                            mainActivity!!.onUserConfigExternallyUpdated(userConfigInfo)

                        }
                    }

                    override fun onFailure(ex: Exception) {
                        val pFrag = parentFragment as? NavHostFragment
                        pFrag?.navController?.navigate(R.id.monitorPairFailedFragment)
                    }

                })

            }

        }

        return root
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = context as MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mainActivity = null
    }

    fun registerHOMEDevice(deviceId : String, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback){

        // Flattens the active children of every household in iteration order.
        // selectedChildPosition indexes this combined list: with households holding 2 and 3 active
        // children, position 3 picks the second child of the second household. A position past the
        // end throws IndexOutOfBoundsException.
        val allSelectedChildList = mutableListOf<Child>()

        for (house in MySingleton.usrConfigInfo!!.households) {
            allSelectedChildList.addAll(house.activeChildList)
        }


        DeviceRegistrationUtil.registerHOME(requireContext(), deviceId,
            allSelectedChildList[MySingleton.selectedChildPosition],
            object : AWSDynamoDBAsyncUpdateCallback {
                override fun onCompleted() {

                    // Log to firebase:
                    val firebaseAnalytics = MySingleton.firebaseAnalytics
                    val builder = ParametersBuilder()

                    // Attribution parameters are only added when an attribution source has been
                    // recorded.
                    if (MySingleton.attributionSource != null) {
                        builder.param("source", MySingleton.attributionSource!!.source)
                        builder.param("medium", MySingleton.attributionSource!!.medium)
                        builder.param("campaign", MySingleton.attributionSource!!.campaign)
                    }

                    builder.param(FirebaseAnalytics.Param.ITEM_CATEGORY, "HUB")

                    // The caller's callback runs before the analytics event is logged, so
                    // navigation or the config update starts first.
                    awsDynamoDBAsyncUpdateCallback.onCompleted()

                    firebaseAnalytics.logEvent("child_unit_registration_finished", builder.bundle)

                }

                override fun onFailure(ex: Exception) {
                    // Failures are passed through unchanged, and no analytics event is logged for
                    // them.
                    awsDynamoDBAsyncUpdateCallback.onFailure(ex)
                }
            })
    }

}

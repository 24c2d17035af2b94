/*
 * Shows the child dashboard as a horizontal pager with one page per active child. The page buttons
 * start or stop sleep sessions and sound or video streams, and open maps, stats or unit setup. The
 * fragment reaches the sleep session service through the attached MainActivity and registers
 * itself as that service's ActivityCallback. It turns service events into changes on the shared
 * config in MySingleton.usrConfigInfo, then refreshes the adapter. Positions index the active
 * children of all households, flattened in order. The view is wired in onCreateView if the service
 * is already bound, or later by the bound callback that onAttach installs.
 */
package garlatec.parvel2app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.google.firebase.analytics.ktx.ParametersBuilder

import java.util.Locale

import kotlin.jvm.JvmStatic

import garlatec.parvel2app.activity.ANTVideoPlayerActivity
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.AddUnitIntroActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.activity.MapsActivity
import garlatec.parvel2app.activity.SleepCoachActivity
import garlatec.parvel2app.adapter.KidDashboardAdapter
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.listener.OnDashboardClickListner
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.HandheldUtil
import garlatec.parvel2app.utils.PermissionsUtil
import garlatec.parvel2app.utils.RequestPermissionCallback
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.WiFiUtils
import garlatec.parvel2app.utils.account.CreateAccountSuggestionUtil
import garlatec.parvel2app.utils.account.SetupMultiUserSuggestionUtil

/**
 * Keys for fragment arguments, private to this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MonitorFragment : Fragment(), OnDashboardClickListner, ActivityCallback {
    /**
     * Request code for a result that only redraws the dashboard; onActivityResult checks it
     * together with RESULT_OK.
     */
    val UPDATE_SLEEP_SESSION_RESULT = 3444

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    var mainActivity: MainActivity? = null

    /**
     * Looked up through mainActivity on every read, so it is null while detached and until the
     * activity has bound the service; the many !! uses below assume both are present.
     */
    val mBoundService: SleepSessionServiceCallback?
        get() = mainActivity?.mBoundService

    private var viewManagerKid: RecyclerView.LayoutManager? = null
    /**
     * Created in initializeViewElements. Handlers reach it with ?., so events that arrive before
     * the view exists are dropped.
     */
    private var viewAdapterKid: KidDashboardAdapter? = null
    /**
     * Created once in onAttach from the shared preferences and kept across re-attachment; onResume
     * and the session button handler rely on it being set.
     */
    private var settingsMgr: SettingsManager? = null

    /**
     * Made in createRecyclerViewForKids and attached in initializeViewElements, so it is null
     * until the view is built.
     */
    private var snapHelper: SnapHelper? = null

    private val logTag = "MonitorFrag"

    /**
     * Its currentPosition records which child page was last scrolled to, which lets
     * initializeViewElements skip a redundant scroll.
     */
    var recyclerViewKid: CustomInterceptGestureRecyclerView? = null

    /**
     * One-shot hook: onRequestPermissionsResult runs it once and then clears it.
     */
    var requestPermissionCallback : RequestPermissionCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_monitor, container, false)

        // Without a bound service the view is returned bare; sleepSessionServiceBoundCallback
        // fills it in once the service binds.
        if (mBoundService != null && context != null) {
            initializeViewElements(view)
        }
        return view
    }

    /**
     * Needs a bound service and an inflated view. It registers this fragment with the service,
     * builds the pager, then restores the selected child page.
     */
    fun initializeViewElements(view: View) {
        mBoundService!!.setActivityCallback(this)
        createRecyclerViewForKids(view)
        viewAdapterKid = KidDashboardAdapter(this, this)
        recyclerViewKid!!.adapter = viewAdapterKid


        // A cache size of zero makes pages that scrolled off screen rebind when they return,
        // instead of being reused from the view cache.
        recyclerViewKid!!.setItemViewCacheSize(0)
        // snapHelper was just created by createRecyclerViewForKids, so that call must come first.
        snapHelper?.attachToRecyclerView(recyclerViewKid)

        //Scroll to the selected child position.

        val household = MySingleton.usrConfigInfo?.households?.firstOrNull()

        // Resets an out-of-range saved position to the first page. For example, a saved position
        // of 3 with two active children in the first household becomes 0. Without a household, no
        // reset happens.
        household?.let {
            if (!household.activeChildList.indices.contains(MySingleton.selectedChildPosition)) {
                MySingleton.selectedChildPosition = 0
            }
        }
        // Scrolls only when the pager is not already on the selected child, then records the new
        // position on the view.
        if (recyclerViewKid == null || recyclerViewKid?.currentPosition != MySingleton.selectedChildPosition) {
            recyclerViewKid?.scrollToPosition(MySingleton.selectedChildPosition)
            recyclerViewKid?.currentPosition = MySingleton.selectedChildPosition
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if(settingsMgr == null) {
            settingsMgr = (SettingsManager(Config.getSharedPreferences(context)))
        }

        // The cast makes attaching to any activity other than MainActivity throw a
        // ClassCastException.
        mainActivity = context as MainActivity

        // Installed here, before onCreateView, so that a service bind happening later can still
        // build the view.
        mainActivity?.serviceBoundCallback = sleepSessionServiceBoundCallback


        // Remembers this screen as the last active one, except while the activity is still
        // starting; a null flag also skips it.
        if (mainActivity?.isActivityStarting == false) {
            settingsMgr?.setLatestFragmentIdActive(R.id.monitorFragment)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing it also makes mBoundService null, so service events arriving later see no
        // service.
        mainActivity = null
    }


    private val sleepSessionServiceBoundCallback = object:SleepSessionServiceBoundCallback {
        override fun onServiceBound() {
            // Builds the view only if it was inflated and the fragment is still attached; a bind
            // that happened before onCreateView is handled there instead.
            if(mBoundService != null && view != null && context != null) {
                initializeViewElements(view!!)
            }
        }
    }

    override fun onBluetoothDisabled() {
        // The warning is shown only when at least one device of type P1 exists in any household;
        // the dialog is posted to the calling thread's looper and runs after this callback
        // returns.
        if(MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.filter { device->device.type == DeviceType.P1}.isNotEmpty()) {
            Handler().post { UIHelper.showErrorDialogBluetoothDisabled(mainActivity!!) }
        }
    }

    override fun onBluetoothEnabled() {
        // Device search starts only when fine location access is available; otherwise the user is
        // told location services are off.
        if(!PermissionsUtil.checkEnabledAccessFineLocation(mainActivity!!)) {
            Handler().post { UIHelper.showErrorDialogLocationServicesDisabled(mainActivity!!) }
        } else {
            mBoundService!!.startDeviceSearch()
        }
    }


    override fun showDeviceOffline(device: Device) {
        Log.d(logTag, "Received device offline:"+device.bluetoothMac)
        // These device state events only redraw the pages, on the UI thread through
        // ThreadUtils.runOnUiThread, whatever thread the service calls from.
        ThreadUtils.runOnUiThread {
            viewAdapterKid?.refresh()
        }
    }

    override fun showDeviceOnline(device: Device) {
        Log.d(logTag, "Received device online:"+device.bluetoothMac)
        ThreadUtils.runOnUiThread {
            viewAdapterKid?.refresh()
        }
    }

    override fun onSoundDetected(device: Device) {
        Log.d(logTag, "Received sound detected on device:"+device.bluetoothMac)

        ThreadUtils.runOnUiThread {
            // Every active child in any household with this device assigned gets a new timeline
            // event; the service is checked when the block runs, not when it is posted.
            val childList = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }
            if (mBoundService != null) {
                childList.forEach { recyclerViewKid?.newSleepSessionTimelineEventRegistered(it, mBoundService!!) }
            }
        }
    }

    override fun onMovementDetected(device: Device) {
        Log.d(logTag, "Received movement detected on device:"+device.bluetoothMac)

        ThreadUtils.runOnUiThread {
            if (mBoundService != null) {
                // Uses the same child lookup as onSoundDetected, but each matching page calls
                // animateMotionDetected instead of adding a timeline event.
                val childList = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }
                childList.forEach { recyclerViewKid?.animateMotionDetected(it, mBoundService!!) }
            }
        }

    }

    override fun onAlarmEventReceived(child: Child) {
        ThreadUtils.runOnUiThread {
            if (mBoundService != null) {
                // The child is given directly, so only that child's page registers the event.
                recyclerViewKid?.newSleepSessionTimelineEventRegistered(child, mBoundService!!)
            }
        }
    }



    override fun notifyRecyclerViewDataSetChanged() {
        ThreadUtils.runOnUiThread {
            viewAdapterKid?.notifyDataSetChanged()
        }
    }

    override fun onUserConfigExternallyUpdated(userConfigInfo: UserConfigInfo) {
        if (MySingleton.usrConfigInfo?.households?.isNotEmpty() == true) {
            val cognitoSubId = MySingleton.usrConfigInfo?.userInfo?.cognitoSub

            // Suppose the signed-in user's cognitoSub equals the constant TEMP_CONGNITO_SUBID and
            // the first household has an account email. The user is then sent to login with that
            // email and the rest of the update is skipped.
            if (cognitoSubId == "TEMP_CONGNITO_SUBID") {
                val ownersEmail = MySingleton.usrConfigInfo?.households?.firstOrNull()?.accountEmail

                if (ownersEmail != null) {
                    mainActivity?.gotoLogin(true, false, MySingleton.usrConfigInfo?.households?.firstOrNull()?.accountEmail)
                    return
                }
            }



            // Carries live state over to the incoming config. Each device marked CONNECTED now
            // passes CONNECTED and its last temperature to the incoming device with the same id.
            // singleOrNull gives null when the id is missing or appears more than once, and that
            // device is skipped.
            val deviceList = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.filter { it.deviceStatus == DeviceStatus.CONNECTED }

            deviceList.forEach {

                val updateDeviceInfoList = userConfigInfo.households.flatMap { it.deviceList }
                val updatedDeviceInfo = updateDeviceInfoList.filter { e -> e.id == it.id }.singleOrNull()

                updatedDeviceInfo?.deviceStatus = DeviceStatus.CONNECTED
                updatedDeviceInfo?.latestMeasuredTemperature = it.latestMeasuredTemperature
            }
        }


        viewAdapterKid?.notifyDataSetChanged()

        //Sanity check
        if(MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.isEmpty()) {
            // With no active child left in any household, the add-child screen opens and
            // MainActivity finishes; usrConfigInfo must be non-null here or the !! above throws.
            startActivity(Intent(context, AddChildActivity::class.java))
            mainActivity?.finish()
        }
    }

    override fun onTemperatureRead(device: Device, temperature: Double) {
        Log.d(logTag, "Read currentTemperature:"+temperature+" from device:"+device.bluetoothMac)

        // Only positive readings are stored, so 0.0 or a negative value leaves the temperature and
        // the pages unchanged. Every device entry with this id is updated, even one that appears
        // in several households.
        if(temperature > 0) {
            val deviceList = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.filter { it.id == device.id }

            deviceList.forEach { it!!.latestMeasuredTemperature = temperature }

            ThreadUtils.runOnUiThread {
                viewAdapterKid?.refresh()
            }
        }
    }

    override fun showDeviceUnavailable(device: Device) {
        Log.d(logTag, "Show searching for device:"+device.bluetoothMac)

        ThreadUtils.runOnUiThread {
            viewAdapterKid?.refresh()
        }
    }

    override fun showDeviceSearching(device: Device) {
        Log.d(logTag, "Show searching for device:"+device.bluetoothMac)

        ThreadUtils.runOnUiThread {
            viewAdapterKid?.refresh()
        }
    }

    override fun stopSleepSessionUI(child: Child) {
        ThreadUtils.runOnUiThread {
            Log.d(logTag, "Received stop sleep session for child:"+child.name)
            viewAdapterKid?.refresh()
        }
    }

    private fun showJoinedExternalSleepsession() {
        // Returns early when detached, since requireContext would throw.
        if(context == null) {
            return
        }
        val layoutInflaterAndroid = LayoutInflater.from(requireContext())
        val mView: View = layoutInflaterAndroid.inflate(R.layout.joined_external_session_dialog, null)
        // The width of 120 is in pixels, as LayoutParams sizes are.
        mView.layoutParams = LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)
        val alertDialogBuilder = AlertDialog.Builder(requireContext())

        val alertDialog = alertDialogBuilder.create()

        val dialogTitle = mView.findViewById(R.id.dialog_title) as TextView

        dialogTitle.text = getText(R.string.joined_running_session)

        val dialogMessage = mView.findViewById(R.id.tv_msg) as TextView

        dialogMessage.text = getText(R.string.joined_session_how_to_disconnect)

        val dialogButton: Button = mView.findViewById<View>(R.id.btn_ok) as Button
        UIHelper.makeMeShake(requireContext(), mView, dialogButton, dialogTitle, View.OnClickListener { alertDialog.dismiss() })

        alertDialog.setView(mView)
        alertDialog.setOnDismissListener(DialogInterface.OnDismissListener { alertDialog.dismiss() })
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()
    }



    override fun onResume() {
        super.onResume()
        // The order is: the children check, then re-registering as the service callback each time
        // the screen returns, then at most one suggestion dialog.
        if (mBoundService != null && MySingleton.usrConfigInfo != null) {
            //Sanity check
            if(MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.isEmpty()) {
                startActivity(Intent(requireContext(), AddChildActivity::class.java))
                mainActivity?.finish()
            }

            mBoundService!!.setActivityCallback(this)

            // The create-account suggestion is for users who never logged in. It opens only if the
            // first household has a device, and its flag is set before the dialog so it shows
            // once. Whenever this outer condition holds, the return below also skips the
            // multi-user check, even if no dialog opened.
            if(!settingsMgr!!.hasPreviouslyLoggedIn && !settingsMgr!!.hasShownCreateAccountSuggestion) {
                if(!MySingleton.usrConfigInfo!!.households.isEmpty() && !MySingleton.usrConfigInfo!!.households.first().deviceList.isEmpty()) {
                    settingsMgr!!.setHasShownCreateAccountSuggestionTrue()

                    requireContext().run {
                        CreateAccountSuggestionUtil.showCreateAccountAndUseExtraFeatures(this, object: DialogCallback {
                            override fun onDialogConfirm(view: View) {
                                mainActivity!!.gotoLogin(true, true)
                            }

                            override fun onDialogDismiss(view: View?) {

                            }

                        })
                    }
                }
                return
            }

            //should the multi-user suggestion be shown?
            if(!MySingleton.usrConfigInfo!!.accountIsShared && !MySingleton.usrConfigInfo!!.accountIsLinked &&
                    IdentityManager.getDefaultIdentityManager() != null && AWSMobileClient.getInstance().isSignedIn) {
                // Multi-user setup is suggested once, to a signed-in, previously logged-in user
                // whose account is neither shared nor linked; the flag is set before the dialog
                // opens.
                if(settingsMgr!!.hasPreviouslyLoggedIn) {
                    if(!settingsMgr!!.hasShownSetupMultiuserSuggestion) {
                        settingsMgr!!.setShownSetupMultiuserSuggestionTrue()

                        SetupMultiUserSuggestionUtil.showSetupMultiuserFeature(requireContext(), MonitorFragmentOnResume3(this))
                    }
                }
            }
        }
    }


    fun createRecyclerViewForKids(view: View) {
        snapHelper = PagerSnapHelper()
        recyclerViewKid = view.findViewById(R.id.rv_childs)
        recyclerViewKid?.setHasFixedSize(true)
        // This layout manager refuses horizontal scrolling, so users cannot swipe between
        // children; pages change only through scrollToPosition.
        viewManagerKid = object : LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {return false}
        }
        recyclerViewKid?.layoutManager = viewManagerKid
    }

    override fun onVideoButtonClickListner(view: View, position: Int) {
        MySingleton.firebaseAnalytics.logEvent("video_session_started", MySingleton.attributionSource?.bundle)

        // The position must match the adapter's order of active children across all households.
        // The device used is the first CONNECTED P2 or HUB assigned to that child.
        val childList: List<Child> = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }

        val child = childList[position]

        val device = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.firstOrNull { f-> f.deviceStatus == DeviceStatus.CONNECTED && (f.type == DeviceType.P2 || f.type == DeviceType.HUB) && child.devicesAssigned.contains(f.id)  }

        //Stop sound streaming
        if(mBoundService != null && device != null) {
            // A playing sound stream is stopped first; sendAudioStartStopCommand is the same call
            // that starts streaming in onSoundsButtonClickListner.
            if(child.soundPlaying) {
                mBoundService!!.sendAudioStartStopCommand(device)
                onSoundStreamingStopped(device)
            }
        }

        // A HUB passes, as does a deviceVersion whose second dot-separated part exceeds 24:
        // "1.25.3" gives 25 and passes, while "1.24.9" gives 24 and fails. With no matching device
        // both tests are false, so the update-required dialog appears.
        if(device?.type == DeviceType.HUB || (device?.deviceVersion != null && device.deviceVersion!!.split('.').get(1).toInt() > 24)) {
            //hub or tryout devices can join the video stream
        } else {
            val customDialog = CustomDialog()
            customDialog.errorTitle = getString(R.string.device_update_required)
            customDialog.errorMessage = getString(R.string.device_update_required_to_stream_video_audio)
            customDialog.confirmButtonText = getString(R.string.ok_label)
            customDialog.show(mainActivity!!.supportFragmentManager, "GrowOutOfSupport")
            return
        }


        val intent1 = Intent(requireContext(), ANTVideoPlayerActivity::class.java)
        // The player activity receives the child's position under ConstantValue.POSIOTION.
        intent1.putExtra(ConstantValue.POSIOTION, position)
        startActivity(intent1)
    }


    override fun onSoundStreamingStartedFromNotification(device: Device) {
        // Marks the start as requested, not confirmed, since soundPlaying is set only by
        // onSoundStreamingStarted. Unlike that method, this one updates the adapter on the calling
        // thread.
        val childList = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }

        childList.forEach { it.trySoundPlaying = true }

        viewAdapterKid?.notifyDataSetChanged()
    }

    override fun onSoundsButtonClickListner(view: View, position: Int) {
        MySingleton.firebaseAnalytics.logEvent("audio_session_started", MySingleton.attributionSource?.bundle)

        // child.trySoundPlaying is read as the requested action: true asks to start, false asks to
        // stop.
        val childList: List<Child> = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
        val child = childList[position]

        //Start/stop sound streaming
        val device = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.firstOrNull { f -> f.deviceStatus == DeviceStatus.CONNECTED && (f.type == DeviceType.P2 || f.type == DeviceType.HUB) && child.devicesAssigned.contains(f.id) }

        if (device != null) {
            if (child.trySoundPlaying) {//user is sending START command
                var isModernDevice = false //can stream with the stream api

                if(device.type == DeviceType.HUB) {
                    //hub devices can stream with the stream api
                    isModernDevice = true
                } else if(device.deviceVersion != null && (device.deviceVersion!!.split('.').get(1).toInt() > 24)) {
                    //devices with a newer software version can stream with the stream api
                    isModernDevice = true
                }

                //Check how the command shall be sent
                if(WiFiUtils.isConnectedToInternet(requireContext()) && isModernDevice) {
                    // Starting needs internet and a modern device; every child sharing the device
                    // is marked as requesting sound before the command goes out.
                    val childList2 = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }
                    childList2.forEach { it.trySoundPlaying = true }
                    //send the command to start sound streaming
                    mBoundService!!.sendAudioStartStopCommand(device)
                } else {
                    //Show warning
                    val childList2 = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }
                    // When starting is not possible, every child sharing the device is reset. The
                    // dialog then depends on isModernDevice: a modern device lacks internet, while
                    // an old one needs new software.
                    childList2.forEach { it!!.soundPlaying = false; it!!.trySoundPlaying = false }

                    // No dialog is shown once MainActivity is finishing.
                    if(!mainActivity!!.isFinishing) {


                        if(isModernDevice) {
                            //Show error dialog - internet connection required
                            ThreadUtils.runOnUiThread {
                                val customDialog = CustomDialog()
                                customDialog.setConfirmButtonText(getString(R.string.ok_label))
                                customDialog.setErrorTitle(getString(R.string.internet_connection_required).uppercase(Locale.ROOT))
                                customDialog.setErrorMessage(getString(R.string.internet_connection_required_to_stream_video_audio))
                                customDialog.show(mainActivity!!.supportFragmentManager, "device_lost")
                            }
                        } else {
                            //Show error dialog - DEVICE NEEDS New Software Version
                            ThreadUtils.runOnUiThread {
                                val customDialog = CustomDialog()
                                customDialog.setConfirmButtonText(getString(R.string.ok_label))
                                customDialog.setErrorTitle(getString(R.string.device_update_required).uppercase(Locale.ROOT))
                                customDialog.setErrorMessage(getString(R.string.device_update_required_to_stream_video_audio))
                                customDialog.show(mainActivity!!.supportFragmentManager, "device_lost")
                            }
                        }
                    }
                }

            } else {//user is sending STOP command
                // Stopping clears both flags for every child sharing the device before the stop
                // command is sent.
                val childList2 = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }
                childList2.forEach { it.soundPlaying = false; it.trySoundPlaying = false }

                //send the command to stop sound streaming
                mBoundService!!.sendAudioStartStopCommand(device)
            }
        } else {
            // Without a connected device, only this child's flags are reset and no command is
            // sent.
            child.soundPlaying = false
            child.trySoundPlaying = false
        }

        viewAdapterKid?.notifyDataSetChanged()
    }

    override fun onSoundStreamingStarted(device: Device) {
        ThreadUtils.runOnUiThread {
            // Confirms streaming: soundPlaying becomes true for every child with this device,
            // while trySoundPlaying is left as it is.
            val childList2 = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }

            childList2.forEach { it.soundPlaying = true }

            viewAdapterKid?.notifyDataSetChanged()
        }
    }

    override fun onSoundStreamingStopped(device: Device) {
        ThreadUtils.runOnUiThread {
            // Clears both the confirmed and the requested flag, so the pages show sound as off.
            val childList2 = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(device.id) }

            childList2.forEach { it.soundPlaying = false; it.trySoundPlaying = false }

            viewAdapterKid?.notifyDataSetChanged()
        }
    }

    override fun onMapsButtonClickListner(view: View, position: Int) {
        Log.d("KidDashboard", "in here, start mapsactivity")
        startActivity(MapsActivity.startActivity(requireContext(), position))
    }

    override fun onSleepButtonClickListner(view: View, position: Int) {
        startActivity(Intent(requireContext(), SleepCoachActivity::class.java))
    }



    override fun onStatsButtonClickListener(position: Int) {
        // Works only while the service is bound; userClickedStatsButton = true tells this apart
        // from the automatic start after a new session.
        mBoundService?.let {
            recyclerViewKid?.startUpdatingMotionAndTemperatureGraphs(position, it, userClickedStatsButton = true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The hook runs whatever the grant results were, and is then cleared so a later result
        // does not call it again.
        requestPermissionCallback?.let {
            it.onCompleted()
            requestPermissionCallback = null
        }
    }

    override fun onExternalSleepSessionStarted(child: Child) {
        viewAdapterKid?.notifyDataSetChanged()
        showJoinedExternalSleepsession()
    }

    override fun onStartSessionEndSessionButtonClickListner(view: View, position: Int) {
        // Toggles the child's session: an active session for this child's id is stopped, otherwise
        // a new one starts along with its graphs.
        val childList: List<Child> = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }

        val currentSleepSessions = mBoundService!!.getActiveSleepSessions(MySingleton.usrConfigInfo!!)
        val currentSleepSessionsIncludesChild = currentSleepSessions.any { it.childId == childList[position].id }

        if(currentSleepSessionsIncludesChild) {
            mBoundService!!.stopSleepSessionForChild(childList[position])

            // The counter counts stopped sessions. Once it exceeds 20 after this increment, the
            // rating dialog opens on each stop while neither the rated nor the dismissed flag is
            // set.
            settingsMgr!!.increaseNumberOfSleepSessionsInCounter()

            if(settingsMgr!!.numberOfSleepSessionsRegisteredInCounter > 20 && !settingsMgr!!.applicationRatingDismissed && !settingsMgr!!.applicationRated) {
                MySingleton.firebaseAnalytics.logEvent("rate_us_dialog_shown", MySingleton.attributionSource?.bundle)

                UIHelper.showRateUsDialog(mainActivity!!, settingsMgr!!)
            }

        } else {
            // item_category lists the types of all CONNECTED devices joined by commas, e.g.
            // "P2,HUB"; source, medium and campaign are added only when an attribution source
            // exists.
            val bundle = ParametersBuilder().apply {
                MySingleton.attributionSource?.let {
                    param("source", it.source)
                    param("medium", it.medium)
                    param("campaign", it.campaign)
                }
                param("item_category", MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.filter { f -> f.deviceStatus == DeviceStatus.CONNECTED }.map { it.type.toString() }.joinToString(","))
            }

            MySingleton.firebaseAnalytics.logEvent("sleep_session_started", bundle.bundle)


            mBoundService!!.startSleepSessionForChild(childList[position])
            recyclerViewKid!!.startUpdatingMotionAndTemperatureGraphs(position, mBoundService!!, userClickedStatsButton = false)
        }

        viewAdapterKid?.notifyDataSetChanged()
    }


    override fun onOnPauseSleepSessionClick(sleepSession: SleepSession) {
        MySingleton.firebaseAnalytics.logEvent("sleep_session_paused", MySingleton.attributionSource?.bundle)

        mBoundService?.pauseSleepSession(sleepSession)
        // The wake-up dialog opens even with no bound service, in which case it receives null.
        UIHelper.showDidChildWakeUpDialog(this, sleepSession, mBoundService)
    }

    override fun onOnResumeSleepSessionClick(sleepSession: SleepSession) {
        mBoundService?.resumeSleepSession(sleepSession)
    }

    override fun onAddUnitButtonClickListner(view: View, position: Int) {
        movetoAddUnit(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == UPDATE_SLEEP_SESSION_RESULT && resultCode == Activity.RESULT_OK) {
            viewAdapterKid!!.notifyDataSetChanged()
        }
        // Back from adding units (movetoAddUnit), as MonitorPairDevicesQR takes it: CANCELED means log in, else the
        // changed config is shown.
        if (requestCode == 329) {
            if (resultCode == Activity.RESULT_CANCELED) mainActivity?.gotoLogin(true, false)
            else mainActivity?.onUserConfigExternallyUpdated(MySingleton.usrConfigInfo!!)
        }
    }

    override fun onUnitClickListener(device: Device) {
        //If device type is hub, start up the home app
        if(device.type == DeviceType.HUB) {
            if(HandheldUtil.isHomeAppInstalled(requireContext())) {
                startActivity(requireContext().packageManager.getLaunchIntentForPackage(Config.HOME_APP_PACKAGE_NAME))
                mainActivity!!.finish()
            } else {
                //Show dialog that Home App hasn't been installed
                UIHelper.showInstallHomeAppDialog(mainActivity!!)
            }
        } else if (mBoundService != null) {
            mBoundService!!.startDeviceSearch()
        }
    }

    private fun movetoAddUnit(position: Int) {
        val intent = Intent(requireContext(), AddUnitIntroActivity::class.java)
        intent.putExtra(ConstantValue.POSIOTION, position)
        // Started for a result with request code 329, which onActivityResult handles.
        startActivityForResult(intent, 329)
    }

    override fun newDeviceConnectionDataReceived(connectionData: ConnectionData) {
        if(MySingleton.usrConfigInfo != null) {
            // Only a device already marked CONNECTED with the same id is updated, so data for a
            // disconnected or unknown device is dropped and setting CONNECTED again changes
            // nothing.
            MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.firstOrNull { e ->e.deviceStatus == DeviceStatus.CONNECTED && e.id == connectionData.deviceId }?.also {
                it.deviceStatus = DeviceStatus.CONNECTED
                it.ipAddress = connectionData.ipAddress
                it.deviceVersion = connectionData.deviceVersion
                it.connectedSSID = connectionData.SSID
                it.batteryLevel = connectionData.batteryLevel
                it.connectionStatus = connectionData.connectionStatus
                it.simStatus = connectionData.simStatus
                it.connectedSSIDSignalLevel = connectionData.connectedSSIDSignalLevel

                // fwUnpackingOngoing is true only when unpacking has started and not finished,
                // with both values known; started=true with finished=null gives false.
                if(connectionData.unpackFWStarted != null && connectionData.unpackFWFinished != null) {
                    if (connectionData.unpackFWStarted!! == true && connectionData.unpackFWFinished!! == false) {
                        it.fwUnpackingOngoing = true
                    } else {
                        it.fwUnpackingOngoing = false
                    }
                } else {
                    it.fwUnpackingOngoing = false
                }
                // Install waiting and progress keep their old values when the entry leaves them
                // null.
                if (connectionData.newFWInstallWaiting != null) {
                    it.fwInstallWaiting = connectionData.newFWInstallWaiting!!
                }
                if (connectionData.unpackFWProgress != null) {
                    it.fwUnpackProgress = connectionData.unpackFWProgress!!
                }

                // Each of the two dialogs shows at most once per device object. "Update available"
                // needs a pending version that differs from the current one, unpacking explicitly
                // not started, and an install waiting. Because of else-if, when it shows, the
                // restart dialog waits for a later entry that still reports an install waiting.
                if(connectionData.newPendingFWVersion != null && connectionData.deviceVersion != null && connectionData.newPendingFWVersion != connectionData.deviceVersion && !it.dialogNewFWVersionShown && (connectionData.unpackFWStarted != null && connectionData.unpackFWStarted!! == false) && (connectionData.newFWInstallWaiting != null && connectionData.newFWInstallWaiting == true)) {
                    it.dialogNewFWVersionShown = true
                    //Show dialog to notify available SW update
                    val customDialog = CustomDialog()
                    customDialog.errorTitle = getString(R.string.software_update_available).uppercase(Locale.ROOT)
                    customDialog.errorMessage = getString(R.string.software_update_available_connect_device_to_ac_power, it.bluetoothName)
                    customDialog.confirmButtonText = getString(R.string.ok_label)

                    // Pending transactions are flushed first, and commitAllowingStateLoss adds the
                    // dialog even after the activity has saved its state.
                    mainActivity!!.supportFragmentManager.executePendingTransactions()
                    mainActivity!!.supportFragmentManager.beginTransaction().add(customDialog, "newFWAvailable").commitAllowingStateLoss()

                } else if (connectionData.newFWInstallWaiting != null && connectionData.newFWInstallWaiting == true && !it.dialogNewFWVersionInstallWaitingShown) {
                    it.dialogNewFWVersionInstallWaitingShown = true

                    //Show dialog to notify device needs a restart
                    val customDialog = CustomDialog()
                    customDialog.errorTitle = getString(R.string.software_update_available).uppercase(Locale.ROOT)
                    customDialog.errorMessage = getString(R.string.devie_needs_to_be_restarted_for_update_to_install, "Parvel\u00ae GROW")
                    customDialog.confirmButtonText = ""

                    mainActivity!!.supportFragmentManager.executePendingTransactions()
                    mainActivity!!.supportFragmentManager.beginTransaction().add(customDialog, "newFWInstallWaiting").commitAllowingStateLoss()
                }

                viewAdapterKid?.notifyDataSetChanged()
            }
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MonitorFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): MonitorFragment {
            val fragment = MonitorFragment()
            val args = Bundle()
            // onCreate reads these two strings back into param1 and param2.
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}

/*
 * Runs the screen where a user searches for units over Bluetooth LE and attaches one to a child
 * chosen by index from the flattened active-child list. onCreate checks that a user configuration
 * is loaded and binds SleepSessionService. Once Bluetooth and fine location are available,
 * restartSearchingForUnits seeds the found-device lists, builds the list view and connects the
 * beacon manager, whose ready callback starts a scan. Scan results arrive through
 * DevicesFoundCallback; a register click then assigns a P1 device directly, or runs the Wi-Fi
 * wizard, which ends in registerGrow and onGrowRegistered. Household edits go into the shared
 * MySingleton configuration and are persisted with CacheUtil.updateHousehold, followed by an
 * AppSync notice when a client exists.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import beaconmanager.Beacon
import beaconmanager.BeaconManager
import beaconmanager.service.ServiceReadyCallback

import com.amazonaws.mobile.auth.core.IdentityManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.thekhaeng.pushdownanim.PushDownAnim

import java.util.UUID

import kotlin.jvm.internal.Ref

import garlatec.parvel2app.Config
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.SettingsManager
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.adapter.UnitAdapter
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.RegisteredWifi
import garlatec.parvel2app.listener.OnUnitClickListner
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.DeviceDump
import garlatec.parvel2app.utils.DeviceRegistrationUtil
import garlatec.parvel2app.utils.PermissionsUtil
import garlatec.parvel2app.utils.WiFiUtils
import garlatec.parvel2app.utils.WifiReceiverActivity
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.bluetooth.BLEAdapterStateChangeCallback
import garlatec.parvel2app.utils.bluetooth.BLEBeaconSearchDevicesCallback
import garlatec.parvel2app.utils.bluetooth.BLEScanManager
import garlatec.parvel2app.utils.bluetooth.BLEUtils
import garlatec.parvel2app.utils.bluetooth.P2ConnectivityActive
import garlatec.parvel2app.wizards.ConfigureDevicePlayP1SoundConnection
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection

/**
 * Hub mode (the IS_HUB extra) lists only newly seen HUB beacons and shows the QR scan button.
 * Normal mode lists the household's P1 and P2 devices plus newly seen unassigned P1 beacons. All
 * device and child edits change objects held by MySingleton.usrConfigInfo in place, so every other
 * holder of that configuration sees them.
 */
class AddUnitActivity
    : AppCompatActivity(), WifiReceiverActivity, View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener, OnUnitClickListner {
    // Alias for this activity, used inside anonymous objects and lambdas where a bare this would
    // be the inner object.
    val activity = this@AddUnitActivity
    // Created at construction. It stays non-null in the shown code, so initializeBeaconManager
    // always takes the connect path and scanning waits for the service-ready callback.
    private var beaconManager: BeaconManager? = BeaconManager(activity)
    // Active children of every household, flattened in household order. pos indexes into this
    // list, so every list[pos] access needs pos inside its bounds.
    lateinit var list: List<Child>
    private var swipeRefreshLayoutUnit: SwipeRefreshLayout? =
        null
    private var recyclerViewUnit: RecyclerView? = null
    private var viewManagerUnit: RecyclerView.LayoutManager? = null
    var registrationFailedDialog: CustomDialog? = null
    var viewAdapterUnit: UnitAdapter? = null
    // Index of the target child in list. It stays 0 when the POSIOTION extra is absent and becomes
    // -1 when the extra is present but getIntExtra falls back to its default.
    var pos = 0
    // Candidate P1 devices shown for registration. In normal mode they are seeded from the
    // household and extended with new beacons. The list is cleared on every restart.
    val foundP1Devices = ArrayList<Device>()
    // Candidate P2 or HUB devices. In normal mode they are seeded with the household's P2 devices;
    // in hub mode they hold only newly seen HUB beacons and a hub registered by QR code.
    val foundP2Devices = ArrayList<Device>()
    private var linearLayoutProgressBar: LinearLayout? = null
    private var imageViewExit: ImageView? = null
    private var textViewLabel: TextView? = null
    internal val tag = "AddUnitAct"
    internal var bleScanManager: BLEScanManager? = null
    // Read from the IS_HUB extra before getViewId runs, because getViewId and the BLE state
    // callback branch on it.
    var isAddingHubDevice = false
    private var scanQRCodeButton: RelativeLayout? = null
    // Receiver handed back by BLEUtils.checkEnableBLE. It is kept so onDestroy can unregister it.
    private var bluetoothReceiver: BroadcastReceiver?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_unit)
        // Without a loaded configuration the screen cannot resolve children or households, so it
        // hands over to login. The return stops the rest of onCreate from dereferencing the null
        // configuration.
        if(MySingleton.usrConfigInfo==null){
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val resultIntent = Intent()
        // The result is set to OK before anything else, so every later exit, including back and
        // the exit icon, returns RESULT_OK to the caller.
        setResult(Activity.RESULT_OK, resultIntent)
        userConfigInfo = MySingleton.usrConfigInfo!!
        // Children are taken from all households, whereas device lists below are read from
        // households.first() only.
        list = userConfigInfo.households.flatMap { it.activeChildList }
        getIntentExtra()
        getViewId()
        // Binding starts early so mBoundService is likely to be available when a registration
        // pushes the updated configuration to the service.
        doBindService()
    }

    private fun getIntentExtra() {
        // hasExtra guards keep the defaults (pos 0, not hub) when the caller does not send these
        // extras.
        if (intent.hasExtra(ConstantValue.POSIOTION)) {
            pos = intent.getIntExtra(ConstantValue.POSIOTION, -1)
        }
        if (intent.hasExtra(ConstantValue.IS_HUB)) {
            isAddingHubDevice = intent.getBooleanExtra(ConstantValue.IS_HUB, false)
        }
    }

    // Looks up the views, wires the listeners and then asks BLEUtils to make sure Bluetooth is on.
    // Searching only starts from the adapter-state callback or from a granted permission result,
    // never directly here.
    fun getViewId() {
        textViewLabel = findViewById(R.id.tv_label)
        imageViewExit = findViewById(R.id.iv_exit)
        imageViewExit?.setOnClickListener(this)
        linearLayoutProgressBar = findViewById(R.id.ll_progressbar)
        swipeRefreshLayoutUnit = findViewById(R.id.srl_units)
        swipeRefreshLayoutUnit?.setOnRefreshListener(this)
        scanQRCodeButton = findViewById(R.id.scanQRCodeButton)
        // The QR scan path registers hubs only, so the button is hidden outside hub mode.
        if(!isAddingHubDevice) {
            scanQRCodeButton!!.visibility = View.GONE
        }
        else {
            // Starts a ZXing scan in portrait through ScanQRCodeActivity, using camera 0 with the
            // beep off. The scanned text comes back in onActivityResult.
            scanQRCodeButton!!.setOnClickListener {
                val integrator = IntentIntegrator(activity)
                integrator.setCaptureActivity(ScanQRCodeActivity::class.java)
                integrator.setOrientationLocked(true)
                integrator.setPrompt("SCAN THE QR CODE SHOWN ON YOUR HOME DEVICE")
                integrator.setCameraId(0)
                integrator.setBeepEnabled(false)
                integrator.setBarcodeImageEnabled(true)
                integrator.initiateScan()
            }
        }

        // Shows the label right away. The Bluetooth callback below may then overwrite it with a
        // search or failure message.
        setLabel()
        BLEUtils.checkEnableBLE(this, object : BLEAdapterStateChangeCallback {
            @SuppressLint("SetTextI18n")
            override fun onStateChanged(bluetoothAdapterState: Int) {
                // Only STATE_ON and STATE_OFF are handled. Transitional adapter states leave the
                // label and the search unchanged.
                when(bluetoothAdapterState)
                {
                    BluetoothAdapter.STATE_ON -> {
                        // Searching needs fine location as well as Bluetooth. Without it, a
                        // permission request is raised and the search waits for
                        // onRequestPermissionsResult.
                        if (PermissionsUtil.checkEnabledAccessFineLocation(activity)) {
                            // name!! throws when the selected child has no name. The same holds
                            // for setLabel and onRequestPermissionsResult.
                            textViewLabel?.text = getString(R.string.found_units).uppercase() + " " + getString(R.string.devices)
                                .uppercase() +
                                    " " +
                                    list[pos].name!!.uppercase()
                            textViewLabel?.setTextColor(activity.getColor(R.color.colorWhite))
                            restartSearchingForUnits()
                            // The searching hint dialog is only shown in the tutorial and never in
                            // hub mode. The same condition is used after the permission grant.
                            if (MySingleton.isTutorial && !isAddingHubDevice)
                                openSearchingDialog()
                        } else {
                            PermissionsUtil.requestEnableAccessFineLocation(activity)
                            textViewLabel?.text =
                                getString(R.string.location_services_disabled_searching_for_units)
                            textViewLabel?.setTextColor(activity.getColor(R.color.statusFailed))
                        }
                    }
                    BluetoothAdapter.STATE_OFF ->{
                        textViewLabel?.text =
                            getString(R.string.bluetooth_disabled_searching_for_units)
                        textViewLabel?.setTextColor(activity.getColor(R.color.statusFailed))
                    }
                }

            }

            // Stores the receiver registered by BLEUtils so onDestroy can unregister it.
            override fun onBluetoothReceiverRegistered(receiver: BroadcastReceiver) {
                bluetoothReceiver = receiver
            }
        })
    }

    @SuppressLint("SetTextI18n")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. A denial leaves the location-failure label set
        // by the Bluetooth callback and starts no search.
        if (requestCode == PermissionsUtil.PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                textViewLabel?.text = getString(R.string.found_units).uppercase() + " " + getString(
                    R.string.devices
                ).uppercase() + " " + list[pos].name!!.toUpperCase()
                textViewLabel?.setTextColor(activity.getColor(R.color.colorWhite))
                restartSearchingForUnits()
                if (MySingleton.isTutorial&& !isAddingHubDevice)
                    openSearchingDialog()
            }
        }
    }

    // Pull-to-refresh only clears the spinner. It does not restart the search.
    override fun onRefresh() {
        swipeRefreshLayoutUnit?.isRefreshing = false
    }

    var setupWifiDialog: AlertDialog?=null
    // Set by the first scan result. The 45-second timeout in startBLEScanProcedure reads it to
    // decide whether the scan may be stopped.
    var deviceFoundCallbackReceived : Boolean = false

    // Resets the found lists and the registered flags, then rebuilds or refreshes the list and
    // starts the beacon connection and scan. It is called on permission or Bluetooth readiness,
    // after a failure dialog is confirmed, and after a QR hub registration.
    fun restartSearchingForUnits() {
        linearLayoutProgressBar!!.visibility = View.VISIBLE
        foundP1Devices.clear()
        foundP2Devices.clear()

        // households.first() throws NoSuchElementException when the configuration has no
        // household.
        val nrOfDevices = MySingleton.usrConfigInfo!!.households.first().deviceList.size
        // Clears deviceRegistered on every household device. Only registrations made during this
        // visit then show as registered.
        for(i in 0 until nrOfDevices) {
            MySingleton.usrConfigInfo!!.households.first().deviceList[i].deviceRegistered = false
        }

        // In hub mode the lists start empty, so only hubs found by the scan or registered by QR
        // code are listed.
        if(!isAddingHubDevice) {
            foundP1Devices.addAll(MySingleton.usrConfigInfo!!.households.first().deviceList.filter { it.type == DeviceType.P1 })
            foundP2Devices.addAll(MySingleton.usrConfigInfo!!.households.first().deviceList.filter { it.type == DeviceType.P2 })
        }
        createRecyclerView()
        initializeBeaconManager()

    }

    // Set and cleared by mConnection. Callers use ?. because it is null until the service connects
    // and after a disconnect.
    internal var mBoundService: SleepSessionServiceCallback? = null

    // Set before bindService so onDestroy knows to unbind.
    private var serviceBound = false

    private fun doBindService() {
        serviceBound = true
        bindService(
            Intent(this, SleepSessionService::class.java),
            mConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    // Casts the binder straight to SleepSessionServiceCallback, so the service must return a
    // binder of that type or the cast throws.
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            mBoundService = (service as SleepSessionServiceCallback)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBoundService = null
        }
    }

    // Hides the progress bar. Called after each scan batch and when the 45-second timeout fires.
    fun hideView() {
        linearLayoutProgressBar?.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    fun setLabel() {
        textViewLabel?.text = getString(R.string.found_units).uppercase() + " " +
                getString(R.string.devices).uppercase() + " " +
                " " + list[pos].name!!.toUpperCase()
    }

    // Builds the list on the first call only; later calls just notify the existing adapter. The
    // adapter gets this activity twice and the selected child.
    fun createRecyclerView() {
        if (recyclerViewUnit == null) {
            recyclerViewUnit = findViewById(R.id.rv_units)
            recyclerViewUnit?.setHasFixedSize(true)
            viewManagerUnit = LinearLayoutManager(this , RecyclerView.VERTICAL, false);
            recyclerViewUnit?.layoutManager = viewManagerUnit
            viewAdapterUnit =
                UnitAdapter(
                    this,
                    this,
                    list[pos]
                )
            recyclerViewUnit?.adapter = viewAdapterUnit
            // A cache size of 0 makes off-screen rows rebind when they scroll back, so they
            // reflect the latest registered state.
            recyclerViewUnit?.setItemViewCacheSize(0)
        } else {
            viewAdapterUnit!!.notifyDataSetChanged()
        }
    }

    var registerBtnClickGrowCallback: View.OnClickListener? = null
    var setupWifiBtnClickGrowCallback: View.OnClickListener? = null
    var setupGrowWifiSuccessCallback : View.OnClickListener? = null

    // Registers the clicked device for the child at pos. A P1 device is assigned at once and
    // persisted; any other type needs an AWS identity and goes through the Wi-Fi wizard, unless
    // the household already holds it. Lists are copied with ArrayList and then assigned back, so
    // the new lists replace the old ones instead of being changed in place.
    override fun onRegisterButtonClickListner(device: Device) {
        val sharedPreferences = Config.getSharedPreferences(activity)
        val settingsManager = SettingsManager(sharedPreferences)
        val currentHousehold = MySingleton.usrConfigInfo!!.households.first()
        val children = list
        val deviceList = ArrayList(currentHousehold.deviceList)

        if (device.type == DeviceType.P1) {
            val assignedDeviceList = ArrayList(children[pos].devicesAssigned)
            val deviceId = UUID.fromString(device.id)
            // Device info is only fetched when online and when the device has a sound connection.
            // That connection is expected to be a ConfigureDevicePlayP1SoundConnection, and any
            // other type throws on the cast.
            if (WiFiUtils.isConnectedToInternet(this) && device.playSoundConnection != null) {
                val beacon = (device.playSoundConnection as ConfigureDevicePlayP1SoundConnection).beacon
                DeviceDump.getP1DeviceInfo(
                    deviceId,
                    device.bluetoothName!!,
                    activity,
                    beacon,
                    RegisterButtonInfoCallback(settingsManager, beacon, deviceId)
                )
            }
            // Adds the device to the household only once, matched by id.
            if(!deviceList.any { it.id == device.id }) {
                deviceList.add(device)
            }

            // id!! throws for a device without an id. The id is appended to the child's
            // assignments, which then replace the old list.
            assignedDeviceList.add(device.id!!)
            currentHousehold.deviceList = deviceList
            children[pos].devicesAssigned = assignedDeviceList
            ConstantValue.unitAdded = true
            device.deviceRegistered = true
            viewAdapterUnit!!.notifyDataSetChanged()
            // Pushes the changed configuration to the bound service when it is connected.
            mBoundService?.setUserConfigInfo(MySingleton.usrConfigInfo!!)
            openAddedUnitDialogIfAlreadyAccount("Parvel® GO", children[pos])
            // The account email is copied onto the household only when the user's cognitoSub
            // differs from the literal TEMP_CONGNITO_SUBID.
            if (MySingleton.usrConfigInfo!!.userInfo.cognitoSub != "TEMP_CONGNITO_SUBID") {
                currentHousehold.accountEmail = MySingleton.usrConfigInfo!!.userInfo.email
            }

            // Persists the household. A failure is only logged; on completion the other clients
            // are told through AppSync, which is skipped when no AppSync client has been created.
            CacheUtil.updateHousehold(
                this,
                currentHousehold,
                object : AWSDynamoDBAsyncUpdateCallback {
                    override fun onFailure(exception: Exception) {
                        QoSLogger.logException(
                            this@AddUnitActivity,
                            "Could not update dynamodb household.",
                            exception
                        )
                    }

                    override fun onCompleted() {
                        val awsAppSyncClient = AWSAppSyncUtil.getCreatedAppsyncClient()
                        if (awsAppSyncClient != null) {
                            AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                                this@AddUnitActivity,
                                awsAppSyncClient,
                                currentHousehold
                            )
                        }
                    }
                })

        } else {
            // Registering non-P1 devices needs the default AWS identity manager. Without it, the
            // failure dialog is shown with hub wording when the device is a HUB.
            if (IdentityManager.getDefaultIdentityManager() != null) {

                // A device not yet in the household's list needs the Wi-Fi wizard. A device
                // already in it is only reassigned to this child.
                val isExistingDeviceAssigned = deviceList.any { it.id == device.id }
                if (!isExistingDeviceAssigned) {
                    showAddGrowWizard(this, device, currentHousehold)
                } else{
                    if(device.type==DeviceType.HUB){
                        // A hub replaces other hubs for this child. Example: the household has
                        // hubs H1 and H2, the child has [H1, X] and H2 is clicked; H1 is dropped
                        // and the child gets [X, H2]. Filtering device.id first avoids a duplicate
                        // entry.
                        val idsWithOtherCaretakers = deviceList.filter { it.type == DeviceType.HUB && it.id != device.id }.map { it.id }

                        val assignedDevicesUpdated = ArrayList(children[pos].devicesAssigned.filter { !idsWithOtherCaretakers.contains(it) && it != device.id })
                        assignedDevicesUpdated.add(device.id!!)
                        children[pos].devicesAssigned = assignedDevicesUpdated
                    } else{
                        val assignedDeviceList = ArrayList(children[pos].devicesAssigned)
                        assignedDeviceList.add(device.id!!)
                        children[pos].devicesAssigned = assignedDeviceList
                    }

                    if (MySingleton.usrConfigInfo!!.userInfo.cognitoSub != "TEMP_CONGNITO_SUBID") {
                        currentHousehold.accountEmail = MySingleton.usrConfigInfo!!.userInfo.email
                    }

                    CacheUtil.updateHousehold(
                        this,
                        currentHousehold,
                        object : AWSDynamoDBAsyncUpdateCallback {
                            override fun onFailure(exception: Exception) {
                                QoSLogger.logException(
                                    this@AddUnitActivity,
                                    "Could not update dynamodb household.",
                                    exception
                                )
                            }

                            override fun onCompleted() {
                                val awsAppSyncClient = AWSAppSyncUtil.getCreatedAppsyncClient()
                                if (awsAppSyncClient != null) {
                                    AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                                        this@AddUnitActivity,
                                        awsAppSyncClient,
                                        currentHousehold
                                    )
                                }
                            }
                        })

                    // Shows the success dialog right away; it does not wait for the household
                    // update to finish.
                    onGrowRegistered(device, currentHousehold)
                }
            } else {
                showRegistrationFailedDueToConnectionDialog(device.type == DeviceType.HUB)
            }
        }
    }

    // Opens the Wi-Fi setup wizard for a P2 or HUB device. It only works while the device still
    // has a BLE sound connection; otherwise the connection-lost dialog is shown.
    fun showAddGrowWizard(context: Context, device: Device, household: Household, wifiSetupDone: Boolean = false) {
        if(device.playSoundConnection!=null)
            runOnUiThread (Runnable {
                val dialogFragment = RegisterGrowWifiDialog(device, context, household, wifiSetupDone)

                dialogFragment.setDialogCallback(registerGrowWifiDialogCallback)
                // Pending fragment transactions are flushed first, so earlier dialog adds or
                // removals complete before this one is shown.
                supportFragmentManager.executePendingTransactions()
                // The tag includes the device id, so wizards for different devices get distinct
                // tags.
                val dialogWizardTag = "WIFI_SETUP_DIALOG_${device.id!!}"
                dialogFragment.show(supportFragmentManager, dialogWizardTag)
            })
        else{
            showGrowBLEConnectionLostDialog()
        }
    }

    val registerGrowWifiDialogCallback = RegisterGrowWifiDialogCallback(this)

    // Bridges the wizard's events back to the activity. Results that show dialogs are posted to
    // the UI thread, because the wizard may report from another thread.
    class RegisterGrowWifiDialogCallback(val outerRef:AddUnitActivity): RegisterGrowWifiDialogCallbackInterface {
        override fun onAlreadyRegistered(device: Device, household: Household) {
            outerRef.onGrowRegistered(device, household)
        }

        override fun onGrowRegistered(
            device: Device,
            household: Household,
            alertDialog: AlertDialog,
            wifiCfgConnection: ConfigureDevicePlayP2WifiCfgConnection
        ) {
            // Hands over the wizard's dialog and Wi-Fi connection so registerGrow can persist the
            // household and pass them on to GrowHouseholdUpdateCallback.
            outerRef.registerGrow(device, household, alertDialog, wifiCfgConnection)
        }

        override fun onFailed() {
            outerRef.runOnUiThread {
                outerRef.showRegistrationFailedDueToConnectionDialog(false)
            }
        }

        override fun onSuccess(device: Device, household: Household) {
            outerRef.onGrowRegistered(device, household)
        }
        override fun onGrowDeviceNotFound(device: Device, household: Household) {
           outerRef.runOnUiThread {
                outerRef.showGrowBLEConnectionLostDialog()
            }
        }

        // The Wi-Fi entry step reports through the top-level callback of the same name.
        private val wifiSetupCallback = garlatec.parvel2app.activity.RegisterGrowWifiDialogCallback(outerRef)

        override fun onStatusReceived(status: List<P2ConnectivityActive>, localConnectionAvailable: Boolean) {
            wifiSetupCallback.onStatusReceived(status, localConnectionAvailable)
        }

        override fun onSetupFailed() {
            wifiSetupCallback.onSetupFailed()
        }
    }

    // On confirm, the stored dialog reference is cleared so new failure dialogs can be shown
    // again, and the search restarts. Dismiss does nothing.
    class RegistrationFailedDialogCallback(val outerRef:AddUnitActivity): DialogCallback {
        override fun onDialogDismiss(view: View?) {
        }

        override fun onDialogConfirm(view: View) {
            outerRef.registrationFailedDialog = null
            outerRef.restartSearchingForUnits()
        }
    }

    // Unlike showGrowBLEConnectionLostDialog, this always shows a new dialog, even when one is
    // already stored. The message format gets "HOME" for hubs and "GROW" otherwise.
    fun showRegistrationFailedDueToConnectionDialog(isHub: Boolean) {
        val registrationFailedDialog = CustomDialog()
        registrationFailedDialog.setConfirmButtonText(getString(R.string.ok_label).uppercase())
        registrationFailedDialog.setErrorTitle(getString(R.string.registration_failed).toUpperCase())
        if(isHub) {
            registrationFailedDialog.setErrorMessage(getString(R.string.registration_failed_connection_issue, "HOME"))
        } else{
            registrationFailedDialog.setErrorMessage(getString(R.string.registration_failed_connection_issue, "GROW"))
        }
        // The stored reference stops showGrowBLEConnectionLostDialog and the QR failure path from
        // stacking another failure dialog until it is cleared.
        this@AddUnitActivity.registrationFailedDialog = registrationFailedDialog
        registrationFailedDialog.setDialogCallback(registrationFailedDialogCallback)
        registrationFailedDialog.show(supportFragmentManager, "device_lost")
    }
    // The top-level class of this name, which also dismisses the dialog and acts on dismiss too.
    val registrationFailedDialogCallback = garlatec.parvel2app.activity.RegistrationFailedDialogCallback(this)

    // Registers a hub whose id came from a QR code, for the child at pos. It needs the default AWS
    // identity manager; without it, the hub failure dialog is shown at once.
    private fun registerHubDeviceUsingQRDeviceId(deviceId: String) {
        if (IdentityManager.getDefaultIdentityManager() != null) {
            DeviceRegistrationUtil.registerHOME(
                this,
                deviceId,
                list[pos],
                object: AWSDynamoDBAsyncUpdateCallback {
                    override fun onCompleted() {
                        val currentHousehold = MySingleton.usrConfigInfo!!.households.first()
                        val deviceList = currentHousehold.deviceList
                        // single throws unless exactly one household device has the scanned id, so
                        // the registration must have added it by now.
                        val device = deviceList.single { it.id == deviceId }
                        // The restart clears the found lists first, so in hub mode the registered
                        // hub added next is the only listed device.
                        this@AddUnitActivity.restartSearchingForUnits()
                        foundP2Devices.add(device)
                        viewAdapterUnit!!.notifyDataSetChanged()
                        Log.v(tag, "Registration of HUB through QR succeeded, showing success dialog!")
                        onGrowRegistered(device, currentHousehold)
                    }

                    override fun onFailure(exception: java.lang.Exception) {
                        // A failure dialog is only shown when none is already stored.
                        if (registrationFailedDialog == null)
                            showRegistrationFailedDueToConnectionDialog(true)
                    }
                }
            )
        } else {

            showRegistrationFailedDueToConnectionDialog(true)
        }
    }

    // Shown only when no failure dialog is already stored. commitAllowingStateLoss lets it be
    // added even after the activity state is saved, for example when a background callback fires
    // late.
    fun showGrowBLEConnectionLostDialog() {
        if (registrationFailedDialog == null) {
            val registrationFailedDialog = CustomDialog()
            registrationFailedDialog.setConfirmButtonText(getString(R.string.ok_label).uppercase())
            registrationFailedDialog.setErrorTitle(getString(R.string.registration_failed).uppercase())
            registrationFailedDialog.setErrorMessage(getString(R.string.registration_device_not_found))
            this@AddUnitActivity.registrationFailedDialog = registrationFailedDialog
            registrationFailedDialog.setDialogCallback(registrationFailedDialogCallback)
            supportFragmentManager.executePendingTransactions()
            supportFragmentManager.beginTransaction()
                .add(registrationFailedDialog, "device_lost").commitAllowingStateLoss()
        }
    }

    // Adds the wizard's device to the household, assigns it, records the configured SSID and
    // persists the household. GrowHouseholdUpdateCallback handles the outcome together with the
    // wizard dialog and the Wi-Fi connection.
    fun registerGrow(device: Device, household: Household,
                      alertDialog: AlertDialog,
                      connection: ConfigureDevicePlayP2WifiCfgConnection) {
        // The references from before the change go to GrowHouseholdUpdateCallback. household.deviceList
        // is replaced by a copy below, so these old references are not altered.
        val deviceListBeforeCacheUpdate = household.deviceList
        val assignedDevicesBeforeCacheUpdate = list[pos].devicesAssigned
        val deviceList = ArrayList(household.deviceList)
        // Adds the device only when its id is not already in the household list.
        if (!deviceList.any { it.id == device.id }) {
            deviceList.add(device)
        }
        household.deviceList = deviceList
        // A mutable box is handed to GrowHouseholdUpdateCallback.
        val isHub = Ref.BooleanRef()
        isHub.element = false
        if (device.type == DeviceType.HUB) {
            isHub.element = true
            // A hub is assigned to every child and removed from any other hub assignments
            for (index in list.indices) {
                // Works like the single-child case in onRegisterButtonClickListner, but for every
                // child in list. Each child loses the other hubs and ends with this hub last.
                // Example: with hubs H1 and H2, a child holding [H1] gets [H2] when H2 is
                // registered.
                val idsWithOtherCaretakers = deviceList.filter { it.type == DeviceType.HUB && it.id != device.id }.map { it.id }
                val assignedDevicesUpdated = ArrayList(list[index].devicesAssigned.filter { !idsWithOtherCaretakers.contains(it) && it != device.id })
                assignedDevicesUpdated.add(device.id!!)
                list[index].devicesAssigned = assignedDevicesUpdated
            }
        } else {
            // A non-hub device is appended to the selected child only.
            val assignedDeviceList = ArrayList(list[pos].devicesAssigned)
            assignedDeviceList.add(device.id!!)
            list[pos].devicesAssigned = assignedDeviceList
        }

        // When the wizard configured a network, the device's registered Wi-Fi list is replaced by
        // that single SSID, created with a 0 first argument.
        val configuredSSID = connection.wifiConfigureSSID
        if(configuredSSID != null) {
            device.registeredWifiList = listOf(RegisteredWifi(0, configuredSSID))
        }

        CacheUtil.updateHousehold(
            this,
            household,
            GrowHouseholdUpdateCallback(
                this,
                alertDialog,
                household,
                deviceListBeforeCacheUpdate,
                assignedDevicesBeforeCacheUpdate,
                isHub,
                connection,
                device
            )
        )
    }

    // Marks the device registered, logs the registration event and shows the success dialog. The
    // event is only logged for HUB and P2 devices; P1 registrations log theirs in
    // openAddedUnitDialogIfAlreadyAccount.
    fun onGrowRegistered(device: Device, household: Household) {
        ConstantValue.unitAdded = true
        device.deviceRegistered = true
        if(device.type == DeviceType.HUB) {
            MySingleton.firebaseAnalytics.logEvent("child_unit_registration_finished") {
                // Attribution parameters are added only when an attribution source is known. The
                // item category is always set.
                MySingleton.attributionSource?.let {
                    param(FirebaseAnalytics.Param.SOURCE, it.source)
                    param(FirebaseAnalytics.Param.MEDIUM, it.medium)
                    param(FirebaseAnalytics.Param.CAMPAIGN, it.campaign)
                }
                param(FirebaseAnalytics.Param.ITEM_CATEGORY, "HUB")
            }
        } else if(device.type == DeviceType.P2) {
            MySingleton.firebaseAnalytics.logEvent("child_unit_registration_finished") {
                MySingleton.attributionSource?.let {
                    param(FirebaseAnalytics.Param.SOURCE, it.source)
                    param(FirebaseAnalytics.Param.MEDIUM, it.medium)
                    param(FirebaseAnalytics.Param.CAMPAIGN, it.campaign)
                }
                param(FirebaseAnalytics.Param.ITEM_CATEGORY, "GROW")
            }
        }
        // Posted to the UI thread because wizard and AWS callbacks may call this from other
        // threads.
        runOnUiThread (Runnable {
            viewAdapterUnit!!.notifyDataSetChanged()
            val growRegisteredDialog = CustomDialog()
            growRegisteredDialog.setConfirmButtonText(getString(R.string.ok_label).uppercase())
            growRegisteredDialog.setErrorTitle(getString(R.string.registration_success))
            // Only P2 gets the GROW wording; every other type, HUB included, gets the HOME
            // wording.
            if(device.type == DeviceType.P2)
                growRegisteredDialog.setErrorMessage(getString(R.string.device_registered_success, "Parvel® GROW"))
            else
                growRegisteredDialog.setErrorMessage(getString(R.string.device_registered_success, "Parvel® HOME"))
            growRegisteredDialog.show(supportFragmentManager, "device_lost")
        })
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    fun openAddedUnitDialogIfAlreadyAccount(unitName: String, child: Child) {
        if (!activity.isFinishing) {
            MySingleton.firebaseAnalytics.logEvent("child_unit_registration_finished") {
                MySingleton.attributionSource?.let {
                    param(FirebaseAnalytics.Param.SOURCE, it.source)
                    param(FirebaseAnalytics.Param.MEDIUM, it.medium)
                    param(FirebaseAnalytics.Param.CAMPAIGN, it.campaign)
                }
                param(FirebaseAnalytics.Param.ITEM_CATEGORY, "GO")
            }
            val inflater = LayoutInflater.from(this)
            @SuppressLint("InflateParams") val v =
                inflater.inflate(R.layout.unit_added_if_account, null)
            // A transparent window background lets the inflated layout draw its own shape. Width
            // and animations come from this layout.
            v.layoutParams = LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT)
            val dialog = AlertDialog.Builder(this).create()
            dialog.setView(v)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            val tvMsg: TextView = v.findViewById(R.id.tv_msg)
            tvMsg.text = getString(R.string.device_added_to_child, unitName, child.name)
            val tvTitle: TextView
            tvTitle = v.findViewById(R.id.tv_title)
            tvTitle.text = getString(R.string.device) + " " + getString(R.string.added)
            // Refreshes the list on any dismissal, including back or an outside tap, not only
            // through the OK button.
            dialog.setOnDismissListener {
                viewAdapterUnit?.notifyDataSetChanged()
            }
            dialog.show()
            val btnOk: Button = v.findViewById(R.id.btn_ok)
            makeMeShake(v, btnOk)
            // Set after makeMeShake, which gave the button this activity as its listener. A View
            // keeps one click listener, so the last one set, which dismisses the dialog, is the
            // one left.
            btnOk.setOnClickListener(AddedUnitOkClickListener(dialog))
        }
    }

    class AddedUnitOkClickListener(val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
        }
    }

    class SearchingDialogOkClickListener(val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
        }
    }

    // Tutorial hint shown when searching starts outside hub mode. Its OK button only dismisses it.
    fun openSearchingDialog() {
        val dialog: AlertDialog
        val inflater = LayoutInflater.from(this)
        @SuppressLint("InflateParams") val v =
            inflater.inflate(R.layout.searching_dialog, null)
        v.layoutParams = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog = AlertDialog.Builder(this).create()
        dialog.setView(v)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        val tvTitle: TextView
        tvTitle = v.findViewById(R.id.tv_title)
        val btnOk: Button = v.findViewById(R.id.btn_ok)
        makeMeShake(v, btnOk, tvTitle)
        btnOk.setOnClickListener(SearchingDialogOkClickListener(dialog))
    }

    // Adds the push-down effect to the button, bounces the layout with id ll and slides the given
    // title in. Both overloads need the layout to contain ll.
    fun makeMeShake(view: View, button: Button, textView: TextView) {
        PushDownAnim.setPushDownAnimTo(button)
            .setScale(0.9f)
            .setOnClickListener(this)
        val llMain: LinearLayout = view.findViewById(R.id.ll)
        val animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.bounce_animation)
        val animation1 =
            AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down_animation)
        llMain.startAnimation(animation)
        textView.startAnimation(animation1)
    }

    // Same as the three-argument version, but takes tv_title from the layout itself.
    fun makeMeShake(view: View, button: Button) {
        PushDownAnim.setPushDownAnimTo(button)
            .setScale(0.9f)
            .setOnClickListener(this)
        val llMain: LinearLayout = view.findViewById(R.id.ll)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.bounce_animation)
        val animation1 =
            AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down_animation)
        llMain.startAnimation(animation)
        tvTitle.startAnimation(animation1)
    }

    override fun onClick(v: View?) {
        // Only the exit icon is handled. Other views routed here, such as dialog buttons wired
        // through makeMeShake, do nothing.
        when (v?.id) {
            R.id.iv_exit -> {
                onBackPressed()
            }
        }
    }

    // Created on the main thread in the activity, so posted runnables run on the main thread.
    internal var mHandler = Handler()

    // Scanning starts only after the beacon manager reports its service ready.
    private val beaconMgrServiceReadyCallback: ServiceReadyCallback = object:
        ServiceReadyCallback {
        override fun onServiceReady() {
            startBLEScanProcedure()
        }
    }

    private val devicesFoundCallback: BLEBeaconSearchDevicesCallback = garlatec.parvel2app.activity.DevicesFoundCallback(this)
    // Fits no interface: BLEBeaconSearchDevicesCallback is implemented by the top-level class.
    class DevicesFoundCallback(private val myActivity: AddUnitActivity) {
        // Sets the received flag and filters the batch on the UI thread. In hub mode it keeps
        // beacons of type 1 not yet in the household; otherwise it keeps type 0 beacons that no
        // child has assigned and that are not listed yet.
        fun onBLEBeaconSearchDeviceFound(beacons: Collection<Beacon>) {
            myActivity.deviceFoundCallbackReceived = true
            myActivity.runOnUiThread {
                if(myActivity.isAddingHubDevice) {
                    // Example: beacons A (type 1, already in the household), B (type 1, new) and C
                    // (type 0); only B is added, as a HUB device.
                    val registeredDeviceIds = MySingleton.usrConfigInfo!!.households.first().deviceList.map { it.id }
                    val unregisteredHubDeviceBondingIds = beacons.filter {
                        it.deviceType == 1 &&
                                !registeredDeviceIds.contains(it.bondingID)
                    }

                    val newDevices = createDevices(unregisteredHubDeviceBondingIds)
                    myActivity.foundP2Devices.addAll(newDevices)
                    Log.v(myActivity.tag, String.format("Found %1d new devices.", newDevices.size))
                    myActivity.viewAdapterUnit?.notifyDataSetChanged()
                    myActivity.hideView()
                }else{

                    val usrConfigInfo = MySingleton.usrConfigInfo!!
                    // Clears every household device's registered flag each time a batch arrives.
                    for (index in usrConfigInfo.households.first().deviceList.indices) {
                            usrConfigInfo.households.first().deviceList[index].deviceRegistered = false
                        }
                        // Checked against ids already listed, so repeat sightings of the same
                        // beacon are not listed twice.
                        val previouslyDiscoveredIds = myActivity.foundP1Devices.map { it.id }
                        val registeredDeviceIds = myActivity.list.flatMap { it.devicesAssigned }
                        val unregisteredBeacons = beacons.filter {
                            it.deviceType == 0 &&
                                    !registeredDeviceIds.contains(it.bondingID) && !previouslyDiscoveredIds.contains(
                                it.bondingID
                            )
                        }


                        val newDevices = createDevices(unregisteredBeacons)
                        myActivity.foundP1Devices.addAll(newDevices)
                        Log.v(myActivity.tag, String.format("Found %1d new devices.", newDevices.size))
                        val service = myActivity.mBoundService
                        // The configuration is pushed to the service only when the batch added
                        // devices and the service is bound.
                        if (service != null && newDevices.isNotEmpty()) {
                            service.setUserConfigInfo(usrConfigInfo)
                        }
                        myActivity.viewAdapterUnit?.notifyDataSetChanged()
                        myActivity.hideView()
                    }
            }
        }

        // Turns beacons into unregistered devices keyed by bonding id. Type 1 becomes HUB, type 2
        // becomes P2, and any other type becomes P1.
        private fun createDevices(unregisteredBeacons: List<Beacon>): MutableList<Device> {
            return unregisteredBeacons.map { beacon ->
                Device().apply {
                    id = beacon.bondingID
                    bluetoothName = beacon.bluetoothName
                    deviceRegistered = false
                    type = when(beacon.deviceType) {
                        1 -> DeviceType.HUB
                        2 -> DeviceType.P2
                        else -> DeviceType.P1
                    }
                }
            }.toMutableList()
        }
    }

    // Exceptions thrown while connecting are logged and reported, and no scan starts in that case.
    fun initializeBeaconManager() {
        try {
            if (beaconManager != null) {
                beaconManager!!.connect(this.beaconMgrServiceReadyCallback)
            } else {
                startBLEScanProcedure()
            }
        }
        catch(ex: Exception) {
            Log.e(tag, "Failed to start beaconManager:" + ex.message)
            QoSLogger.logException(this, tag, ex)
        }
    }

    fun startBLEScanProcedure() {
        // The scan manager is created once and reused, so restarts call startScan on the same
        // instance.
        if(this.bleScanManager == null)
            this.bleScanManager = BLEScanManager(this.activity, this.devicesFoundCallback)
        this.bleScanManager!!.startScan()
        // After 45 seconds stop scanning if nothing was found and hide the progress bar
        mHandler.postDelayed(Runnable {
            if(!deviceFoundCallbackReceived) {
                if(foundP1Devices.isEmpty() && foundP2Devices.isEmpty()) {
                    this.bleScanManager!!.stopScan()
                }
            }
            hideView()
        }, 45000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for request codes that are not scan results, and
        // contents is null when the scan was cancelled. Both cases are ignored.
        var result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if(result==null || result.contents == null)
            return
        Log.d(tag, "Scanned qr registration code: ${result.contents}")
        // The scanned text is used directly as the hub device id.
        registerHubDeviceUsingQRDeviceId(result.contents)
    }

    // Receivers are unregistered and the scan stopped. Every listed device's BLE connection is
    // closed. The service is unbound when it was bound.
    override fun onDestroy() {
        super.onDestroy()
        if(this.wifiBroadcastReceiver!=null)
            unregisterReceiver(this.wifiBroadcastReceiver)
        if(this.bluetoothReceiver!=null)
            unregisterReceiver(this.bluetoothReceiver)
        if (beaconManager != null)
        {
            beaconManager!!.disconnect()
        }
        this.bleScanManager?.stopScan()

        for(device in foundP2Devices) {
            device.playSoundConnection?.destroy()
        }

        for(device in foundP1Devices) {
            device.playSoundConnection?.destroy()
        }

        if(serviceBound)
            unbindService(mConnection)
    }

    // Property required by WifiReceiverActivity. It stays null in the shown code; onDestroy
    // unregisters it only when it was set.
    override var wifiBroadcastReceiver: BroadcastReceiver? = null
    // Assigned in onCreate after the login check. Reading it before then throws
    // UninitializedPropertyAccessException.
    lateinit var userConfigInfo: UserConfigInfo

    // Row clicks are accepted and ignored. Registration is driven by onRegisterButtonClickListner.
    override fun onRowClicked(position: Int) {

    }

}

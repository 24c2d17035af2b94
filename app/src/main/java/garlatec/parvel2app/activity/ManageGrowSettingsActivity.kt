/*
 * Shows and edits the settings of one device assigned to one child: its registered Wi-Fi networks
 * and its call phone number, with a way to remove the device from that child. onCreate resolves
 * the child and the device from the shared user config held by MySingleton, then wires the views,
 * the two list adapters and the click handlers. Adding Wi-Fi and unregistering a device both start
 * a BLE scan through BLEScanManager, which hands the found device to a handler. Phone number edits
 * and local device removal change the cached household in place, save it with CacheUtil and, on
 * success, announce the change over AppSync.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils

import java.util.ArrayList
import java.util.Locale

import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.adapter.GrowCallNumbersAdapter
import garlatec.parvel2app.adapter.GrowWifiAdapter
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.RegisteredPhoneNumber
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.GrowWifiUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.WifiReceiverActivity
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.bluetooth.BLEP2RegisterWifiHandler
import garlatec.parvel2app.utils.bluetooth.BLEP2UnregisterHandler
import garlatec.parvel2app.utils.bluetooth.BLEScanManager
import garlatec.parvel2app.qos.QoSLogger

/**
 * Acts as a WifiReceiverActivity, so it exposes wifiBroadcastReceiver; onDestroy unregisters that
 * receiver when it is set.
 */
class ManageGrowSettingsActivity : AppCompatActivity(), WifiReceiverActivity {
    companion object {
        /**
         * Passed to setResult in onCreate as the result code, not used here as a request code.
         */
        const val GROW_SETTINGS_REQUEST_CODE = 329
    }

    override var wifiBroadcastReceiver: BroadcastReceiver? = null
    private var recyclerViewRegisteredWifi: RecyclerView? = null
    private var recyclerViewPhoneNumbers: RecyclerView? = null
    private var wifiGrowAdapter: GrowWifiAdapter? = null
    private var callPhoneGrowAdapter: GrowCallNumbersAdapter? = null
    private var imageViewExit: ImageView? = null
    private var imageViewAddWifi: RelativeLayout? = null
    /**
     * Only one scan runs at a time: each new manager is created after the previous one's scan is
     * stopped, and onDestroy stops the current one.
     */
    var bleScanManager: BLEScanManager? = null
    private var textViewNoPhoneNumberRegistered: TextView? = null
    private var textViewNoWifiRegistered: TextView? = null
    private var imageViewAddPhoneNumber: RelativeLayout? = null
    /**
     * Both are set in onCreate before getViewId and createRecyclerView read device, so those must
     * keep running after this assignment.
     */
    lateinit var device: Device
    lateinit var child: Child
    /**
     * Records the name of the device whose unregister scan was last started.
     */
    private var bluetoothNameToUnregister: String? = null
    /**
     * Kept in a field so deleteDeviceClicked can dismiss the confirmation dialog from either of
     * its branches.
     */
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manage_grow_settings)
        // Without a user config there is nothing to show, so the user is sent to login; the return
        // stops the rest of onCreate from reading the null config.
        if (MySingleton.getUsrConfigInfo() == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        val position: Int
        val childId: String
        // The launching intent must carry both the position and the child id; if either is missing
        // the screen closes at once.
        if (intent.hasExtra(ConstantValue.POSIOTION)) {
            position = intent.getIntExtra(ConstantValue.POSIOTION, -1)
        } else {
            finish()
            return
        }
        if (intent.hasExtra(ConstantValue.childId)) {
            childId = intent.getStringExtra(ConstantValue.childId)!!
        } else {
            finish()
            return
        }
        val usrConfigInfo = MySingleton.getUsrConfigInfo()!!
        // single() throws unless exactly one active child across all households has this id.
        child = usrConfigInfo.households.flatMap { it.activeChildList }.single {
            it.id == childId
        }
        // Position indexes the child's assigned devices in household order, then device-list
        // order. Example: household A lists d1 and d2, household B lists d3, and the child has d1
        // and d3 assigned; the filtered list is [d1, d3], so position 1 selects d3.
        device =
                usrConfigInfo.households.flatMap { it.deviceList }.filter { child.devicesAssigned.contains(it.id) }[position]
        val deviceName = findViewById<TextView>(R.id.tv_unit_name)
        deviceName.text = device.bluetoothName
        // Order matters: getViewId needs device, createRecyclerView needs the views, and
        // onRecyclerViewChanged needs both adapters, which it dereferences with !!.
        getViewId()
        createRecyclerView()
        setAddWifiClickCallback()
        onRecyclerViewChanged()
        val tvRemove = findViewById<TextView>(R.id.tv_remove)
        tvRemove.setOnClickListener { openDeleteUnitDialog(device) }
        setResult(GROW_SETTINGS_REQUEST_CODE)
    }

    override fun onDestroy() {
        super.onDestroy()
        bleScanManager?.stopScan()
        wifiBroadcastReceiver?.let {
            unregisterReceiver(it)
        }
    }

    /**
     * For each list, shows the RecyclerView when its adapter has items and the "none registered"
     * text otherwise; call it after every change to either adapter's data.
     */
    fun onRecyclerViewChanged() {
        if (wifiGrowAdapter!!.itemCount == 0) {
            recyclerViewRegisteredWifi!!.visibility = View.GONE
            textViewNoWifiRegistered!!.visibility = View.VISIBLE
        } else {
            recyclerViewRegisteredWifi!!.visibility = View.VISIBLE
            textViewNoWifiRegistered!!.visibility = View.GONE
        }
        if (callPhoneGrowAdapter!!.itemCount == 0) {
            recyclerViewPhoneNumbers!!.visibility = View.GONE
            textViewNoPhoneNumberRegistered!!.visibility = View.VISIBLE
        } else {
            recyclerViewPhoneNumbers!!.visibility = View.VISIBLE
            textViewNoPhoneNumberRegistered!!.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    fun openDeleteUnitDialog(device: Device) {
        val builder = AlertDialog.Builder(this)
        val factory = LayoutInflater.from(this)
        val deleteDialogView: View = factory.inflate(R.layout.child_added, null)
        // Width is 120 pixels, not density-independent units.
        val param = LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)
        deleteDialogView.layoutParams = param
        alertDialog = builder.create()
        alertDialog!!.setView(deleteDialogView)
        val b = deleteDialogView.findViewById<Button>(R.id.btn_ok_)
        val title = deleteDialogView.findViewById<TextView>(R.id.tv_add_child)
        // Kotlin's uppercase() with no argument is locale-invariant, while the device name below
        // uses the default locale.
        val removeString = getString(R.string.remove).uppercase()
        title.text = "$removeString ${device.bluetoothName!!.uppercase(Locale.getDefault())}?"
        val message = deleteDialogView.findViewById<TextView>(R.id.tv_msg)
        message.text = "${getString(R.string.are_you_sure_that_you_want_to)} ${
            getString(R.string.remove).lowercase()
        } ${device.bluetoothName}?"
        // A transparent window background means only the inflated layout is drawn.
        alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.show()
        b.text = "$removeString ${getString(R.string.device).uppercase()}"
        UIHelper.makeMeShake(
                this,
                deleteDialogView,
                b,
                title,
                deleteDeviceClicked
        )
    }

    /**
     * The device is unregistered over BLE only when no other active child in the child's household
     * also has it assigned. Otherwise it is just dropped from this child's list and the household
     * is saved.
     */
    private val deleteDeviceClicked = View.OnClickListener {
        // Work is posted to the UI thread because it dismisses dialogs, shows a pending dialog and
        // may finish the activity.
        ThreadUtils.runOnUiThread {
            val usrConfigInfo = MySingleton.getUsrConfigInfo()!!
            // first() throws if no household holds this child. The other children are taken from the
            // child's household only, while devices are looked up across all households.
            val household = usrConfigInfo.householdOf(child)
            val allOtherChildrenDevices = household.activeChildList.filter { it.id != child.id }
                    .flatMap { it.devicesAssigned }
            val allDevices = usrConfigInfo.households.flatMap { it.deviceList }
            // Example: this device is d1 and the other children hold [d2]; d1 is not among them,
            // so the list holds d1 and the BLE unregister path runs. If another child also held
            // d1, the list would be empty and only this child's assignment is dropped. It is also
            // empty when no household lists the device id.
            val deviceInChildWithoutChild =
                    allDevices.filter { it.id == device.id && !allOtherChildrenDevices.contains(it.id) }
            if (deviceInChildWithoutChild.isNotEmpty()) {
                alertDialog?.dismiss()
                val pendingDialog =
                        GrowWifiUtil.showPendingDialog(
                                "${resources.getQuantityString(
                                        R.plurals.searching_for_device,
                                        1
                                )}..", this@ManageGrowSettingsActivity
                        )
                // Any earlier scan is stopped before the new manager replaces it; the unregister
                // handler gets the pending dialog.
                bluetoothNameToUnregister = device.bluetoothName
                bleScanManager?.stopScan()
                bleScanManager = BLEScanManager(
                        this@ManageGrowSettingsActivity,
                        BLEP2UnregisterHandler(
                                this@ManageGrowSettingsActivity,
                                child,
                                device,
                                pendingDialog
                        )
                ).also {
                    it.startScan()
                }
            } else {
                // Remove device from child assigned devices and send notification to other devices of same household.
                val updatedDevicesAssigned = ArrayList(child.devicesAssigned).also {
                    it.remove(device.id)
                }
                child.devicesAssigned = updatedDevicesAssigned
                // The household is saved asynchronously; a failure is only logged, and on success
                // the update is sent over AppSync only if a client has been created, otherwise
                // nothing is sent.
                CacheUtil.updateHousehold(
                        this@ManageGrowSettingsActivity, household,
                        object : AWSDynamoDBAsyncUpdateCallback {
                            override fun onFailure(exception: Exception) {
                                val message = "Could not update dynamodb household."
                                QoSLogger.logException(
                                        this@ManageGrowSettingsActivity,
                                        message, exception
                                )
                            }

                            override fun onCompleted() {
                                val awsAppsyncUtil =
                                        AWSAppSyncUtil.getCreatedAppsyncClient()
                                awsAppsyncUtil?.let {
                                    AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                                            this@ManageGrowSettingsActivity, it, household
                                    )
                                }
                            }
                        }
                )
                // The screen closes without waiting for the save callback; the isFinishing check
                // avoids dismissing and finishing twice.
                if (!isFinishing) {
                    alertDialog?.dismiss()
                    finish()
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    fun openAddPhoneNumberDialog() {
        val builder = AlertDialog.Builder(this@ManageGrowSettingsActivity)
        val factory = LayoutInflater.from(this@ManageGrowSettingsActivity)
        val view: View = factory.inflate(R.layout.add_phone_number, null)
        // Width is 250 pixels, not density-independent units.
        val param = LinearLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.layoutParams = param
        val alertDialogs = builder.create()
        alertDialogs.setView(view)
        alertDialogs.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val mPhoneNumber = view.findViewById<EditText>(R.id.et_phone_number)
        alertDialogs.show()
        val b = view.findViewById<Button>(R.id.btn_ok)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        UIHelper.makeMeShake(
                this@ManageGrowSettingsActivity,
                view,
                b,
                tvTitle,
                View.OnClickListener {
                    alertDialogs.dismiss()
                    val usrConfigInfo = MySingleton.getUsrConfigInfo()!!
                    val allDevices = usrConfigInfo.households.flatMap { it.deviceList }
                    // single() throws unless the device id appears exactly once across all
                    // households' device lists.
                    val deviceFound = allDevices.filter { it.id == device.id }.single()
                    deviceFound.registeredPhonerNumber =
                            listOf(
                                    RegisteredPhoneNumber(0, mPhoneNumber.text.toString())
                            )
                    // The first household whose device list contains this device is the one saved
                    // and announced.
                    val household = usrConfigInfo.households.first { h -> h.deviceList.any { it.id == device.id } }
                    // The adapter is refreshed before the save finishes, so the list shows the new
                    // number even if the save later fails.
                    callPhoneGrowAdapter!!.notifyDataSetChanged()
                    onRecyclerViewChanged()
                    CacheUtil.updateHousehold(
                            this@ManageGrowSettingsActivity, household,
                            object : AWSDynamoDBAsyncUpdateCallback {
                                override fun onFailure(exception: Exception) {
                                    val message = "Could not update dynamodb household."
                                    QoSLogger.logException(
                                            this@ManageGrowSettingsActivity,
                                            message, exception
                                    )
                                }

                                override fun onCompleted() {
                                    val awsAppsyncUtil =
                                            AWSAppSyncUtil.getCreatedAppsyncClient()
                                    awsAppsyncUtil?.let {
                                        AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                                                this@ManageGrowSettingsActivity, it, household
                                        )
                                    }
                                }
                            }
                    )
                    // Hidden because the device now has a number, the same rule getViewId applies
                    // on start; the adapter's callback can show it again.
                    imageViewAddPhoneNumber?.visibility = View.GONE
                })
    }

    private fun createRecyclerView() {
        // setItemViewCacheSize(0) below keeps no off-screen rows in the cache, so rows scrolled
        // back into view are rebound from the adapter's data.
        recyclerViewRegisteredWifi?.setHasFixedSize(true)
        val layoutManagerRegisteredWifi =
                LinearLayoutManager(this@ManageGrowSettingsActivity, RecyclerView.VERTICAL, false)
        recyclerViewRegisteredWifi?.layoutManager = layoutManagerRegisteredWifi
        wifiGrowAdapter = GrowWifiAdapter(this@ManageGrowSettingsActivity, device.id!!)
        recyclerViewRegisteredWifi?.adapter = wifiGrowAdapter
        recyclerViewRegisteredWifi!!.setItemViewCacheSize(0)
        val layoutManagerPhoneNumbers =
            LinearLayoutManager(this@ManageGrowSettingsActivity, RecyclerView.VERTICAL, false)
        recyclerViewPhoneNumbers?.layoutManager = layoutManagerPhoneNumbers
        // The third argument is a callback the adapter can invoke to show the add-number button
        // again.
        callPhoneGrowAdapter = GrowCallNumbersAdapter(
            this@ManageGrowSettingsActivity, device.id!!,
            View.OnClickListener { imageViewAddPhoneNumber?.visibility = View.VISIBLE })
        recyclerViewPhoneNumbers?.adapter = callPhoneGrowAdapter
        recyclerViewPhoneNumbers!!.setItemViewCacheSize(0)
    }

    /**
     * Looks up the screen's views, makes the exit icon act as Back, and shows the add-number
     * button only when the device has no registered phone number.
     */
    private fun getViewId() {
        imageViewExit = findViewById(R.id.iv_exit)
        imageViewExit!!.setOnClickListener { onBackPressed() }
        recyclerViewRegisteredWifi = findViewById(R.id.rv_registered_wifi)
        recyclerViewPhoneNumbers = findViewById(R.id.rv_phone_numbers)
        imageViewAddWifi = findViewById(R.id.iv_add_wifi)
        imageViewAddPhoneNumber = findViewById(R.id.iv_add_call_number)
        textViewNoPhoneNumberRegistered = findViewById(R.id.noPhoneNumbersRegistered)
        textViewNoWifiRegistered = findViewById(R.id.noWifiRegistered)
        if (device.registeredPhonerNumber.isNotEmpty()) {
            imageViewAddPhoneNumber?.visibility = View.GONE
        } else {
            imageViewAddPhoneNumber?.visibility = View.VISIBLE
        }
        imageViewAddPhoneNumber?.setOnClickListener { openAddPhoneNumberDialog() }
    }

    /**
     * Tapping add Wi-Fi shows a pending dialog, stops any running scan and starts a new one whose
     * register handler gets the device and the dialog.
     */
    fun setAddWifiClickCallback() {
        imageViewAddWifi?.setOnClickListener {
            ThreadUtils.runOnUiThread {
                val pendingDialog = GrowWifiUtil.showPendingDialog(
                        resources.getQuantityString(R.plurals.searching_for_device, 1)
                                + "..", this@ManageGrowSettingsActivity
                )
                bleScanManager?.stopScan()
                bleScanManager = BLEScanManager(
                        this@ManageGrowSettingsActivity,
                        BLEP2RegisterWifiHandler(
                                this@ManageGrowSettingsActivity,
                                device,
                                pendingDialog,
                                View.OnClickListener {
                                    // Run by the handler after a Wi-Fi change, so the list and its
                                    // empty-state text match the new data.
                                    wifiGrowAdapter!!.notifyDataSetChanged()
                                    onRecyclerViewChanged()
                                })
                ).also {
                    it.startScan()
                }
            }
        }
    }
}

/*
 * Shows the devices assigned to one child in a RecyclerView and lets the user remove HUB and P1
 * units from that child. The list is never stored: onBindViewHolder, getItemCount and onClick each
 * rebuild it from MySingleton.usrConfigInfo by flattening every household's deviceList and keeping
 * the ids found in child.devicesAssigned. A delete tap records the row in devicePos and opens a
 * confirmation dialog whose button is routed back to this adapter's onClick. That handler edits
 * the child and its household, saves through CacheUtil and redraws the list, while P2 rows instead
 * open ManageGrowSettingsActivity for a result.
 */
package garlatec.parvel2app.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.thekhaeng.pushdownanim.PushDownAnim
import java.util.Locale
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.ManageGrowSettingsActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.bluetooth.BLEScanManager

/**
 * context is an Activity rather than a plain Context because the grow-settings row calls
 * startActivityForResult on it and the dialog is built on it.
 */
class KidUnitsAdapter(private val context: Activity, private val child: Child) : RecyclerView.Adapter<KidUnitsAdapter.ViewHolder>(), View.OnClickListener {


    /**
     * Kept so the confirm handler in onClick can dismiss the dialog opened by
     * openDeleteUnitDialog.
     */
    private var alertDialog: AlertDialog? = null
    var bleScanManager: BLEScanManager? = null
    private val tag = "kidUnitAdap"
    /**
     * Index, in the rebuilt device list, of the row whose delete button was last tapped; onClick
     * reads it, so it must be set before the dialog opens.
     */
    private var devicePos = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val listItem =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.kid_units_row, viewGroup, false)
        return ViewHolder(
                listItem
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Row order comes from the households and their deviceList, not from the order of ids in
        // devicesAssigned, and an id with no matching device is dropped: a child with ids [x, y]
        // where only y exists shows one row.
        val devices = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.filter { child.devicesAssigned.contains(it.id) }
        when (devices[position].type) {
            DeviceType.HUB -> viewHolder.textViewUnitName?.text = "Parvel® HOME"
            DeviceType.P1 -> viewHolder.textViewUnitName?.text = "Parvel® GO"
            DeviceType.P2 -> viewHolder.textViewUnitName?.text = "Parvel® GROW"
            else -> {}
        }
        viewHolder.textViewUnitBLEName?.text = "(" + devices[position].bluetoothName + ")"


        if (devices[position].type == DeviceType.P2) {
            viewHolder.imageViewGrowSettings?.visibility = View.VISIBLE
            viewHolder.imageViewGrowSettings?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(context, ManageGrowSettingsActivity::class.java)
                    intent.putExtra(ConstantValue.childId, child.id)
                    // The adapter position is passed as the extra, and 329 is the request code the
                    // activity receives back in onActivityResult.
                    intent.putExtra(ConstantValue.POSIOTION, position)
                    context.startActivityForResult(intent, 329)

                }

            })

            // P2 units get no delete button, so they cannot be removed through this adapter.
            viewHolder.btnDeleteUnit?.visibility = View.GONE
        } else {
            viewHolder.imageViewGrowSettings?.visibility = View.GONE
            viewHolder.btnDeleteUnit?.visibility = View.VISIBLE
            viewHolder.btnDeleteUnit?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    devicePos = position
                    openDeleteUnitDialog(devices[position])
                }
            })
        }
    }

    /**
     * Recomputed on every call with the same filter as onBindViewHolder, so the count follows
     * changes to the singleton without keeping a copy.
     */
    override fun getItemCount(): Int {
        val devices = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.filter { child.devicesAssigned.contains(it.id) }

        return devices.size
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        var textViewUnitName: TextView? = null
        var imageViewGrowSettings: ImageView? = null
        var btnDeleteUnit: Button? = null
        var textViewUnitBLEName: TextView? = null

        init {
            textViewUnitName = view.findViewById(R.id.tv_unit_name)
            imageViewGrowSettings = view.findViewById(R.id.btn_grow_settings)
            btnDeleteUnit = view.findViewById(R.id.tv_remove)
            textViewUnitBLEName = view.findViewById(R.id.tv_unit_ble_name)
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    fun openDeleteUnitDialog(device: Device) {
        val inflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(R.layout.child_added, null)
        dialogView.layoutParams = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)

        alertDialog = AlertDialog.Builder(context).create()
        alertDialog!!.setView(dialogView)
        val textView = dialogView.findViewById<View>(R.id.tv_add_child) as TextView
        // The !! on bluetoothName throws here if the device has no name, before the message line
        // below runs.
        textView.text =
                context.getString(R.string.remove).uppercase(Locale.ROOT) + " " + device.bluetoothName!!.uppercase(Locale.getDefault()) + "?"

        val textView1 = dialogView.findViewById<View>(R.id.tv_msg) as TextView
        textView1.text =
                context.getString(R.string.are_you_sure_that_you_want_to) + " " + context.getString(R.string.remove).lowercase(Locale.ROOT) + " " + device.bluetoothName + "?"

        alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.show()

        val button = dialogView.findViewById<View>(R.id.btn_ok_) as Button
        button.text = context.getString(R.string.remove).uppercase(Locale.ROOT) + " " + context.getString(R.string.device).uppercase(Locale.ROOT)
        makeMeShake(dialogView,button,textView)
        // The confirm button is wired to this adapter, so the removal runs in onClick and finds
        // the device through devicePos rather than through the device passed in here.
        button.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.btn_ok_) {
            // Disabled first so a second tap while the dialog is still open cannot run the removal
            // again.
            v.isEnabled = false;

            // Rebuilt before the child is edited, so devicePos indexes the same list the tapped
            // row came from as long as nothing changed in between.
            val devices = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.filter { child.devicesAssigned.contains(it.id) }
            when (devices[devicePos].type) {
                DeviceType.HUB, DeviceType.P1 -> {
                    // Only the child's household is edited, even though the devices come from every
                    // household.
                    val household = MySingleton.usrConfigInfo!!.householdOf(child)
                    // Devices still assigned to the household's other active children; a device
                    // found here stays in the household.
                    val childListDevicesAssignedInHousehold =
                        household.activeChildList.filter { it.id != child.id }.flatMap { it.devicesAssigned }
                    // A copy is edited and then assigned back, so the household's list is replaced
                    // rather than mutated in place.
                    val devicesInHouseholdCopy = ArrayList(household.deviceList)
                    // Only P1 units can leave the household; a HUB is unassigned from the child
                    // but stays in deviceList. Example: the child has [a, b] and a sibling has
                    // [b]. Removing P1 b keeps b in the household and leaves the child with [a],
                    // while removing P1 a also drops a from the household.
                    if (devices[devicePos].type != DeviceType.HUB) {
                        //remove devices from household
                        val devicesToRemove = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }
                            .filter { it.id == devices[devicePos].id && !childListDevicesAssignedInHousehold.contains(it.id) }
                            .toCollection(mutableListOf())
                        devicesInHouseholdCopy.removeAll(devicesToRemove)
                        household.deviceList = devicesInHouseholdCopy
                    }

                    //remove devices to be deleted
                    val updatedChildDevicesWithoutDevicesToBeDeleted = ArrayList(child.devicesAssigned)
                    updatedChildDevicesWithoutDevicesToBeDeleted.remove(devices[devicePos].id)
                    child.devicesAssigned = updatedChildDevicesWithoutDevicesToBeDeleted

                    // accountEmail is filled from the user's email only when cognitoSub is not the
                    // literal TEMP_CONGNITO_SUBID.
                    if (MySingleton.usrConfigInfo!!.userInfo.cognitoSub != "TEMP_CONGNITO_SUBID")
                        household.accountEmail = MySingleton.usrConfigInfo!!.userInfo.email

                    // The save is asynchronous. The AppSync household update is sent only after it
                    // completes and only when a client has already been created, while a failure
                    // is only logged.
                    CacheUtil.updateHousehold(
                        context, household,
                        object : AWSDynamoDBAsyncUpdateCallback {
                            override fun onCompleted() {
                                val appSyncClient = AWSAppSyncUtil.createdAppsyncClient
                                if (appSyncClient != null)
                                    AWSAppSyncUtil.sendAppsyncHouseholdUpdated(context, appSyncClient, household)
                            }

                            override fun onFailure(exception: java.lang.Exception) = QoSLogger.logException(context, "Could not update dynamodb household.", exception)
                        }
                    )

                    // The redraw and dismissal happen right after the save is started, not after
                    // it finishes, because the in-memory child and household are already changed.
                    notifyDataSetChanged();
                    alertDialog?.dismiss()
                }
                else -> {
                }

            }

        } else {
            Log.e(tag, "Device type unrecognized!")
        }
    }

    /**
     * Gives the confirm button a press-down scale to 90% and starts the bounce on the dialog's
     * R.id.ll container and the slide-down on the title text, so the passed view must contain
     * R.id.ll.
     */
    fun makeMeShake(view:View,button:Button,textView:TextView){

        PushDownAnim.setPushDownAnimTo(button).setScale(0.9f).setOnClickListener(this)
        val llLayout = view.findViewById<LinearLayout>(R.id.ll)
        val animBounce = AnimationUtils.loadAnimation(context, R.anim.bounce_animation);
        val animTextBounce = AnimationUtils.loadAnimation(context, R.anim.slide_down_animation);
        llLayout.startAnimation(animBounce);
        textView.startAnimation(animTextBounce);

    }

}

/*
 * Shows and edits one child, picked by index from the active children of every household in the
 * signed-in user's configuration. It displays the child's name, age, alarm sound and assigned
 * units, and offers dialogs to edit or delete the child. The index arrives as an intent extra, and
 * every handler applies it to a freshly flattened child list, so lookups agree only while that
 * list keeps its order. Edits change the in-memory Child objects, and onBackPressed then pushes
 * the household through CacheUtil and AppSync. Delete does its own push and sets a flag so the
 * back handler skips a second one. Screen views and dialog buttons share one onClick dispatcher
 * keyed by view id.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.thekhaeng.pushdownanim.PushDownAnim

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import garlatec.parvel2app.Config
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.adapter.KidUnitsAdapter
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Gender
import garlatec.parvel2app.listener.OnDateSelectListner
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragment
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.SleepSessionLogUtil
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

/**
 * Acts as View.OnClickListener so screen views and dialog buttons all reach onClick, and as
 * OnDateSelectListner so DatePickerFragment can hand back the picked birth date.
 */
class NotificationsActivity : AppCompatActivity(), View.OnClickListener,
    OnDateSelectListner {

    private var viewManagerKidUnits: RecyclerView.LayoutManager? = null
    /**
     * Built for the selected child only, in createRecyclerView; onDestroy stops its bleScanManager
     * scan.
     */
    private var viewAdapterKidUnits: KidUnitsAdapter? = null
    private var recyclerViewKidUnits: RecyclerView? = null
    private var btnDeleteChild: ImageView? = null
    private var btnEditChild: ImageView? = null
    private var imageViewBack: ImageView? = null
    private var imageViewDeleteChild: ImageView? = null
    private var textViewChildName: TextView? = null
    private var textViewChildAge: TextView? = null
    private var textViewAlarmSignal: TextView? = null
    /**
     * Holds whichever dialog is open, edit or delete. Each open call replaces it, and onClick, the
     * household update callbacks and onDestroy dismiss it.
     */
    private var alertDialog: AlertDialog? = null
    private var imageAddUnits: RelativeLayout? = null
    /**
     * Assigned only when the edit dialog is inflated, so the OK branch of onClick reads these
     * views from the latest edit dialog.
     */
    private var editTextName: TextView? = null
    private var editTextDateBirth: TextView? = null
    private var genderSpinner: Spinner? = null
    /**
     * Birth date picked in the date picker. It stays null until a date is chosen and is written to
     * the child only when the edit dialog's OK is pressed.
     */
    private var newDOB: Date? = null
    /**
     * Set by the delete confirmation so onBackPressed does not push the household a second time.
     */
    private var childDeleted: Boolean = false

    /**
     * Index into the active children of all households, flattened in household order; it stays 0
     * when the intent carries no extra.
     */
    private var position = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        // Preset so a normal finish reports RESULT_OK to the caller; onActivityResult replaces it
        // with RESULT_CANCELED when the add-unit screen is cancelled.
        setResult(Activity.RESULT_OK, Intent())
        // Without a loaded user configuration no child can be resolved, so the screen hands over
        // to login and returns before any view is bound.
        if (MySingleton.usrConfigInfo == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        val childList =
            MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
        // The extra must be read before getViewId and createRecyclerView, because both index
        // childList with position.
        getIntentExtraValues()
        getViewId(childList)
        createRecyclerView(childList)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the adapter's BLE scan and closes any open dialog so that neither outlives the
        // activity.
        viewAdapterKidUnits?.bleScanManager?.stopScan()
        alertDialog?.dismiss()
    }

    private fun getIntentExtraValues() {
        if (this.intent.hasExtra(ConstantValue.POSIOTION)) {
            // A present extra that is not an int yields -1. Every later list[position] needs this
            // value to be a valid index.
            position = intent.getIntExtra(ConstantValue.POSIOTION, -1)
        }
    }

    fun createRecyclerView(list: List<Child>) {
        recyclerViewKidUnits = findViewById(R.id.rv_kid_units)
        recyclerViewKidUnits?.setHasFixedSize(true)

        viewManagerKidUnits = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerViewKidUnits?.layoutManager = viewManagerKidUnits

        // The adapter receives only the selected child, so the list shows that child's units.
        viewAdapterKidUnits = KidUnitsAdapter(this, list[position])
        recyclerViewKidUnits?.adapter = viewAdapterKidUnits
    }

    override fun onClick(v: View?) {
        // Rebuilt on every click so it reflects children deactivated or edited since onCreate.
        val list =
            MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }

        when (v?.id) {
            R.id.btn_delete_child -> {
                openDeleteChildDialog(list[position])
            }
            R.id.btn_ok -> {
                // Handles the edit dialog's OK. The child is looked up again by id, then its name,
                // gender and any newly picked birth date are written in memory. Nothing is saved
                // here; onBackPressed pushes the household later.
                if (editTextName?.text != null) {
                    var childData =
                        MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter {
                            it.id == list[position].id
                        }
                    if (childData.isNotEmpty()) {
                        // single() throws if two active children across the households share this id.
                        val child = childData.single()
                        child.name = editTextName!!.text.toString().trim()
                        // Spinner entries are boy then girl, so index 0 maps to MALE and any other
                        // index to FEMALE, mirroring the selection set in openEditChildDialog.
                        if (genderSpinner?.selectedItemPosition == 0) {
                            child.gender = Gender.MALE.name
                        } else {
                            child.gender = Gender.FEMALE.name
                        }
                        if (newDOB != null) {
                            child.dateOfBirth = Config.getStandardTimeUTCString(newDOB!!)
                            setDOBText(newDOB!!, child)
                        } else {
                            setDOBText(Config.getStandardLocalTimeFromUTCString(child.dateOfBirth!!), child)
                        }
                        textViewChildName?.let {
                            it.text = list[position].name!!
                        }
                    }
                    // Skips dismissing while the activity is already finishing.
                    if (!isFinishing) {
                        alertDialog?.dismiss()
                    }
                }
            }
            // Handles the delete dialog's confirm button. The child is marked inactive rather than
            // removed, devices only it used leave its household, its sleep-log file is deleted and
            // the household is pushed.
            R.id.btn_ok_ -> {
                var childData =
                    MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.filter {
                        it.id == list[position].id
                    }
                if (childData.isNotEmpty()) {
                    val child = childData.single()
                    val household = MySingleton.usrConfigInfo!!.householdOf(child)
                    child.active = false
                    // Despite its name, this list holds device ids. It is built after active is
                    // cleared, so the deleted child's own devices are not counted as still in use.
                    val activeChildIds =
                        MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
                            .flatMap { it.devicesAssigned }
                    val householdDeviceIds = ArrayList(household.deviceList)
                    // Devices are dropped from the child's household only if the deleted child had
                    // them and no child still listed active has them; the search runs over every
                    // household. With the deleted child on A and B and another child on B, only A
                    // is removed.
                    val allAssignedDeviceIds =
                        MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }
                            .filter {
                                child.devicesAssigned.contains(it.id) &&
                                        !activeChildIds.contains(it.id)
                            }
                    householdDeviceIds.removeAll(allAssignedDeviceIds)
                    household.deviceList = householdDeviceIds
                    SleepSessionLogUtil.deleteLogFile(this, child)
                    // This callback can run after the onBackPressed below has finished the
                    // activity, so both branches check isFinishing before dismissing the dialog.
                    CacheUtil.updateHousehold(this, household, object :
                        AWSDynamoDBAsyncUpdateCallback {
                        override fun onFailure(exception: Exception) {
                            QoSLogger.logException(
                                this@NotificationsActivity,
                                "Could not update dynamodb household.",
                                exception
                            )
                            if (!isFinishing) {
                                alertDialog?.dismiss()
                            }
                        }

                        override fun onCompleted() {
                            // AppSync is notified only when a client has already been created;
                            // otherwise the DynamoDB write is the only update.
                            AWSAppSyncUtil.getCreatedAppsyncClient()?.also {
                                AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                                    this@NotificationsActivity,
                                    it,
                                    household
                                )
                            }
                            if (!isFinishing) {
                                alertDialog?.dismiss()
                            }
                        }
                    })


                }
                // Set before onBackPressed so that the back handler's household push is skipped.
                // This runs whether or not a child matched.
                childDeleted = true
                onBackPressed()
            }
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.tv_alarm_signal -> {
                // On older systems the screen's index becomes the request code for the ringtone
                // picker.
                openAlarmSignalDialog(position, list)
            }
        }
    }

    private fun movetoAddUnit(position: Int) {
        val intent = Intent(this, AddUnitActivity::class.java)
        intent.putExtra(ConstantValue.POSIOTION, position)
        intent.putExtra(ConstantValue.IS_HUB, false)
        // Request code 329 lets onActivityResult tell the add-unit result apart from ringtone
        // picks.
        startActivityForResult(intent, 329)
    }

    @SuppressLint("InflateParams")
    fun openEditChildDialog(child: Child) {
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val addChild: View = inflater.inflate(R.layout.add_child, null)
        val layoutParams = LinearLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT)
        addChild.layoutParams = layoutParams
        alertDialog = AlertDialog.Builder(this).create()
        alertDialog!!.setView(addChild)
        // A transparent window background lets the inflated layout's own shape show.
        alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))
        editTextName = addChild.findViewById(R.id.et_name)
        editTextName!!.text = child.name

        genderSpinner = addChild.findViewById(R.id.gender_spinner)

        //Creating the ArrayAdapter instance having the gender list
        val aa = ArrayAdapter(
            this,
            R.layout.measurement_type_row,
            listOf(this.getString(R.string.boy), this.getString(R.string.girl))
        )
        //Setting the ArrayAdapter data on the Spinner
        genderSpinner?.adapter = aa
        if (child.gender == Gender.MALE.name) {
            genderSpinner?.setSelection(0)
        } else {
            genderSpinner?.setSelection(1)
        }
        val calendar = Calendar.getInstance()
        // The birth date is stored as a UTC string and shown in local time as year-month-day.
        // Calendar months are 0-based, hence the +1: a Calendar month of 0 prints as 01.
        val date =
            Config.getStandardLocalTimeFromUTCString(child.dateOfBirth!!)
        calendar.time = date
        editTextDateBirth = addChild.findViewById(R.id.et_birth_date)
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH] + 1
        val day = calendar[Calendar.DAY_OF_MONTH]
        val updatedDOB =
            "$year-" +
                    "${month.toString().padStart(2, '0')}-" +
                    "${day.toString().padStart(2, '0')}"
        editTextDateBirth!!.text = updatedDOB

        alertDialog!!.show()

        val buttonOk = addChild.findViewById<Button>(R.id.btn_ok)
        val textViewAddChild: TextView = addChild.findViewById(R.id.tv_add_child)
        // The title combines the upper-cased edit label with the upper-cased child name.
        textViewAddChild.text = "${this.getString(R.string.edit).uppercase(Locale.ROOT)} ${
            child.name!!.uppercase(Locale.getDefault())
        }"
        makeMeShake(addChild, buttonOk, textViewAddChild)
        // Clicks arrive in onClick under R.id.btn_ok.
        buttonOk.setOnClickListener(this)
        // Tapping the date field opens the picker, whose result comes back through onDateSelect
        // into newDOB and this field.
        editTextDateBirth?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDatePickerDialog(addChild)
            }
        })
    }

    fun showDatePickerDialog(v: View) {
        val newFragment =
            DatePickerFragment(this)
        newFragment.show(supportFragmentManager, "datePicker")
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    fun openDeleteChildDialog(child: Child) {
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val addUnit: View = inflater.inflate(R.layout.child_added, null)
        val layoutParams = LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)
        addUnit.layoutParams = layoutParams
        alertDialog = AlertDialog.Builder(this).create()
        alertDialog!!.setView(addUnit)
        val textViewAddChild: TextView = addUnit.findViewById(R.id.tv_add_child)
        textViewAddChild.text = "${this.getString(R.string.delete)} ${
            child.name!!.uppercase(
                Locale.ROOT
            )
        }?"
        val textView = addUnit.findViewById<TextView>(R.id.tv_msg)
        textView.text =
            "${this.getString(R.string.are_you_sure_that_you_want_to)} ${
                this.getString(R.string.delete).lowercase(Locale.ROOT)
            } ${child.name}?"
        alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))


        alertDialog!!.show()

        // Clicks on btn_ok_ are handled in onClick as the delete confirmation.
        val button = addUnit.findViewById<Button>(R.id.btn_ok_)
        button.text =
            "${this.getString(R.string.delete).uppercase(Locale.ROOT)} ${
                this.getString(R.string.child).uppercase(Locale.ROOT)
            }"

        makeMeShake(addUnit, button, textViewAddChild)
        button.setOnClickListener(this)

    }

    /**
     * Binds the header views, then attaches click handlers, then fills the header for the selected
     * child.
     */
    private fun getViewId(list: List<Child>) {
        btnDeleteChild = findViewById(R.id.btn_delete_child)
        btnEditChild = findViewById(R.id.btn_edit_child)
        imageViewBack = findViewById(R.id.iv_back)
        textViewChildName = findViewById(R.id.tv_kid_name)
        textViewChildAge = findViewById(R.id.tv_kid_age)
        textViewAlarmSignal = findViewById(R.id.tv_alarm_signal)
        imageAddUnits = findViewById(R.id.add_units)
        setClickListner(list)
        setViewdata(list)
    }

    /**
     * super runs first and finishes the activity; afterwards every exit except a delete pushes the
     * whole household of the selected child, which is how name, gender, birth date and alarm edits made in memory
     * are saved.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (!childDeleted) {
            val households = MySingleton.usrConfigInfo!!.households
            // The child is resolved by index again. getOrNull keeps an out-of-range index from
            // throwing, and if no household matches, the first household is pushed.
            val selectedId = households.flatMap { it.activeChildList }.getOrNull(position)?.id
            val household =
                households.firstOrNull { h -> h.activeChildList.any { it.id == selectedId } } ?: households.first()
            // The activity is already finishing here, so a failure is only logged and no dialog is
            // touched.
            CacheUtil.updateHousehold(this, household, object :
                AWSDynamoDBAsyncUpdateCallback {
                override fun onFailure(exception: Exception) {
                    QoSLogger.logException(
                        this@NotificationsActivity,
                        "Could not update dynamodb household.",
                        exception
                    )
                }

                override fun onCompleted() {
                    AWSAppSyncUtil.getCreatedAppsyncClient()?.also {
                        AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                            this@NotificationsActivity,
                            it,
                            household
                        )
                    }
                }
            })
        }
    }

    /**
     * Computes the age from year and month fields only; the day of the month is ignored. Example:
     * if the years differ by 3 and today's month index 2 meets birth month 10, months becomes -8
     * plus 12, which is 4, and years drops to 2, giving 2 years 4 months.
     */
    private fun setDOBText(dobDate: Date, child: Child) {
        val dob = Calendar.getInstance()
        dob.time = dobDate
        var today = Calendar.getInstance()
        var yearsOld = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        var monthsOld = today.get(Calendar.MONTH) - dob.get(Calendar.MONTH)
        if (monthsOld < 0) {
            monthsOld += 12
            // birthday month not reached yet this year
            if (yearsOld > 0) {
                yearsOld--
            }
        }

        // A birth date in the future shows 0 months instead of a negative age.
        if (dobDate.time > today.time.time) {
            textViewChildAge?.text = getString(
                R.string.months_old, 0
            )
        } else {
            // Under one year, only months are shown.
            if (yearsOld != 0) {
                textViewChildAge?.text = getString(
                    R.string.years_and_months_old, yearsOld, monthsOld
                )
            } else {
                textViewChildAge?.text = getString(
                    R.string.months_old, monthsOld
                )
            }
        }
    }

    private fun setViewdata(list: List<Child>) {
        textViewChildName?.let {
            it.text = list[position].name!!
        }
        setDOBText(Config.getStandardLocalTimeFromUTCString(list[position].dateOfBirth!!), list[position])
        // From Android O the sound belongs to the notification channel, so the label stays fixed
        // and tapping it opens the channel settings instead of a picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textViewAlarmSignal?.text = "Standard"
        } else {
            textViewAlarmSignal?.text = list[position].alarmSignalName
        }
    }

    private fun setClickListner(list: List<Child>) {
        textViewAlarmSignal?.setOnClickListener(this)
        imageViewBack?.setOnClickListener(this)
        imageViewDeleteChild?.setOnClickListener(this)
        // These lambdas read position at click time, but index the list captured when getViewId
        // ran.
        btnEditChild?.setOnClickListener {
            openEditChildDialog(list[position])
        }
        btnDeleteChild?.setOnClickListener {
            // Deletion is blocked while any household holds a P2-type device assigned to this
            // child; in that case an error dialog opens instead of the confirm dialog.
            if (MySingleton
                    .usrConfigInfo!!.households.any { household ->
                        household.deviceList.any {
                            list[position].devicesAssigned.contains(it.id) &&
                                    it.type == DeviceType.P2
                        }
                    }
            ) {
                val dialog = CustomDialog()
                dialog.setErrorTitle(
                    getString(R.string.delete) + " " +
                            list[position].name
                )
                dialog.setErrorMessage(
                    this.getString(
                        R.string.to_delete_child_unregister_device_first,
                        list[position].name, "GROW"
                    )
                )
                dialog.setConfirmButtonText(this.getString(R.string.ok_label))
                dialog.show(this.supportFragmentManager, "deleteGrowFirst")
            } else {
                openDeleteChildDialog(list[position])
            }
        }
        imageAddUnits?.setOnClickListener {
            movetoAddUnit(position)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result other than the add-unit one is treated as a ringtone pick. The chosen
        // sound is stored on the child in memory and saved later by onBackPressed.
        if (resultCode == Activity.RESULT_OK && requestCode != 329) {
            val list =
                MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
            val uri = data!!.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {

                list[position].alarmSignalUri = uri.toString()
                list[position].alarmSignalName = RingtoneManager.getRingtone(this, uri).getTitle(
                    this
                )
                textViewAlarmSignal?.text = list[position].alarmSignalName

            } else {
                // When no URI comes back, the child loses its stored URI and returns to the
                // standard label.
                list[position].alarmSignalUri = null
                list[position].alarmSignalName = "Standard"
                textViewAlarmSignal?.text = list[position].alarmSignalName
            }
        } else if (329 == requestCode && resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the add-unit screen also closes this one and reports the cancel to this
            // screen's caller.
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        } else {
            // All remaining results, such as a completed add-unit, reload the unit list.
            viewAdapterKidUnits!!.notifyDataSetChanged()
        }

    }

    @SuppressLint("InflateParams")
    fun openAlarmSignalDialog(position: Int, list: List<Child>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later this opens the system settings for this app's notification
            // channel, and no result is awaited.
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, Config.Companion.NOTIFICATION_CHANNEL_ID)
            }
            startActivity(intent)
        } else {
            // On older systems the ringtone picker's result comes back through onActivityResult
            // with the child index as request code.
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone")
            // No current URI is passed, so the picker opens without a preselected tone.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, null as Uri?)
            startActivityForResult(intent, position)
        }
    }

    /**
     * The month arrives 1-based, as the month - 1 passed to Calendar.set shows. For example, month
     * 3 becomes Calendar index 2, and the label shows -03-.
     */
    override fun onDateSelect(year: Int, month: Int, day: Int) {
        Toast.makeText(
            applicationContext,
            "Date: $year-$month-$day", Toast.LENGTH_SHORT
        ).show()
        val updatedDOB =
            "$year-" +
                    "${month.toString().padStart(2, '0')}-" +
                    "${day.toString().padStart(2, '0')}"
        val calendar = Calendar.getInstance()
        // Fields not set here keep the current time of day, so newDOB carries the time at which
        // the date was picked.
        calendar.set(year, month - 1, day)
        newDOB = calendar.time
        editTextDateBirth?.text = updatedDOB
    }

    /**
     * Wraps the button with PushDownAnim, which also routes its clicks to onClick, then plays a
     * bounce on the dialog's ll container and a slide-down on the title.
     */
    fun makeMeShake(view: View, button: Button, textView: TextView) {
        PushDownAnim.setPushDownAnimTo(button)
            .setScale(0.9f)
            .setOnClickListener(this)
        val linearLayout = view.findViewById<LinearLayout>(R.id.ll)
        val animShake = AnimationUtils.loadAnimation(this.applicationContext, R.anim.bounce_animation)
        val slideDownAnimation = AnimationUtils.loadAnimation(this.applicationContext, R.anim.slide_down_animation)
        linearLayout.startAnimation(animShake)
        textView.startAnimation(slideDownAnimation)
    }

}

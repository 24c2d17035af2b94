/*
 * Records a child's weight and/or height for a chosen date and saves each measurement as a growth
 * user event. onCreate looks up the child by an intent position in the first household's active
 * child list and wires the date picker, height dialog, weight field and unit spinner. These write
 * the activity fields selectDate, selectedHeight and weightMetricSystemSelected, which also drive
 * whether the save button is enabled. On save, every present measurement becomes a UserEventRoom
 * wrapping a Gson-serialized GrowthEvent, and the list is handed to
 * UserEventsUtil.logNewOrUpdateUserEvent, whose completion or failure closes the screen.
 */
package garlatec.parvel2app.activity

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import garlatec.parvel2app.Config
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.GrowthType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.GrowthEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragmentMaterial
import garlatec.parvel2app.utility.MaterialDateSelectedListener
import garlatec.parvel2app.utils.MetricSystem
import garlatec.parvel2app.utils.SetGrowthMeasurementDialogCallback
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

class AddModifyGrowthValueActivity : AppCompatActivity() {
    lateinit var recordDateText: TextView
    lateinit var heightSelectTv: TextView
    lateinit var weightEditText: EditText
    private lateinit var weightSpinner: Spinner
    /**
     * Spinner position of the weight unit: 0 is kg, and any other position is treated as pounds
     * when saving.
     */
    var weightMetricSystemSelected: Int = 0;

    private var enteredWeight: Float? = null
    /**
     * Height in SI units as returned by the height dialog; it stays null until set, and while set
     * it keeps the save button enabled when the weight field is cleared.
     */
    var selectedHeight: Float? = null;

    /**
     * Month names follow the device's default locale because no locale is passed.
     */
    val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("d MMMM yyyy")

    lateinit var child: Child
    lateinit var saveAddBtn: Button

    val tag: String = "AddModGrowthActivity"

    /**
     * Enabling and disabling also restyle the button, so the tint and text colour always mirror
     * its state.
     */
    fun enableSaveAddButton() {
        saveAddBtn.isEnabled = true
        saveAddBtn.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorButton))
        saveAddBtn.setTextColor(getColor(R.color.colorWhite))
    }

    fun disableSaveAddButton() {
        saveAddBtn.isEnabled = false
        saveAddBtn.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorAccent))
        saveAddBtn.setTextColor(getColor(R.color.whiteTransparent))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView((R.layout.activity_add_growth_event))

        // The result is set to OK at the start, so every way of closing the screen, including the
        // exit icon, reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK)

        if (!intent.hasExtra(ConstantValue.POSIOTION)) {
            throw Exception("Missing child position in intent!")
        }

        val childPosition: Int = intent.getIntExtra(ConstantValue.POSIOTION, -1)

        // Without user configuration there is no household to read, so the login screen is opened
        // and setup stops before any view is wired.
        if (MySingleton.usrConfigInfo == null) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // The position must be a valid index into the first household's active child list, or the
        // lookup throws.
        val household: Household = MySingleton.usrConfigInfo!!.households.first()
        child = household.activeChildList[childPosition]

        findViewById<ImageView>(R.id.iv_exit).setOnClickListener {
            finish()
        }

        recordDateText = findViewById(R.id.recordDateTv)
        recordDateText.setOnClickListener(dateSelectClickListener)
        findViewById<ImageView>(R.id.startTimeImg).setOnClickListener(dateSelectClickListener)

        heightSelectTv = findViewById(R.id.heightSelectTv)
        // The text and the icon open the same dialog, and its result arrives in
        // valueDialogCallback.
        heightSelectTv.setOnClickListener {
            UIHelper.showSetChildHeightDialog(this, valueDialogCallback)
        }

        findViewById<ImageView>(R.id.heightSelectImg).setOnClickListener {
            UIHelper.showSetChildHeightDialog(this, valueDialogCallback)
        }

        weightEditText = findViewById(R.id.weight_et)
        weightEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Typing a weight enables saving only once a date is chosen. Clearing it disables
            // saving only when no height is set, so clearing the weight while a height is set
            // leaves the button enabled.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.isNotEmpty() && selectDate != null) {
                    enableSaveAddButton()
                } else if ((s == null || s.isEmpty()) && selectedHeight == null) {
                    disableSaveAddButton()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // The order of this list must match weightMetricSystemSelected's meaning: position 0 is kg
        // and position 1 is lbs.
        weightSpinner = findViewById(R.id.weight_spinner)
        weightSpinner.adapter = ArrayAdapter(
            this,
            R.layout.measurement_type_row,
            listOf("kg", "lbs")
        )
        weightSpinner.onItemSelectedListener = spinnerItemSelectedListener

        saveAddBtn = findViewById(R.id.btn_ok)
        saveAddBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // A comma is read as the decimal separator, as a locale's keyboard may type it.
                val weightText = weightEditText.text.toString().replace(',', '.')
                // An empty weight passes this check so that a height-only save works; "72,5"
                // becomes "72.5" and parses, while "abc" shows an error and aborts.
                if (weightText.isNotEmpty() && weightText.toFloatOrNull() == null) {
                    weightEditText.error = getString(R.string.invalid_information_entered, GrowthType.Weight.name.lowercase())
                    return
                }
                // The button is disabled before the asynchronous save so that further taps are
                // ignored while it runs.
                saveAddBtn.isEnabled = false
                UIHelper.startProgressAnimationButton(this@AddModifyGrowthValueActivity, saveAddBtn)

                val events: MutableList<UserEventRoom> = mutableListOf<UserEventRoom>()

                // This tests the raw field, but the value stored below comes from the
                // comma-normalized weightText.
                if (weightEditText.text != null && weightEditText.text.isNotEmpty()) {
                    // Weight is stored in kilograms; any other spinner selection means pounds
                    val weightSiUnit: Float
                    if (weightMetricSystemSelected != 0) {
                        // A spinner value other than 0 means the typed number is pounds, so it is
                        // converted to kilograms first.
                        weightSiUnit = MetricSystem.getKilosFromPound(weightText.toFloat())
                    } else {
                        weightSiUnit = weightText.toFloat()
                    }

                    // The event's timestamp is the user-picked measurement date, and it needs
                    // selectDate to be non-null.
                    val dateTimeString: String = Config.getStandardTimeUTCString(selectDate!!)
                    val weightEventObj = GrowthEvent(dateTimeString, GrowthType.Weight.name, weightSiUnit)
                    val eventObjJson: String = Gson().toJson(weightEventObj)

                    // Each measurement gets its own random id, and its creation time below is the
                    // current time rather than the picked date.
                    val userEventId: String = UUID.randomUUID().toString()
                    val createDateTimeString: String = Config.getStandardTimeUTCString()
                    val userEvent = UserEventRoom(userEventId, createDateTimeString,
                        child.id!!, UserEventType.GROWTH.name, eventObjJson, null, false, false)
                    events.add(userEvent)
                }

                // Height is already in SI units from the dialog, so unlike weight it needs no
                // conversion.
                if (selectedHeight != null) {
                    val dateTimeString: String = Config.getStandardTimeUTCString(selectDate!!)
                    val heightEventObj = GrowthEvent(dateTimeString, GrowthType.Length.name, selectedHeight)
                    val eventObjJson: String = Gson().toJson(heightEventObj)

                    val userEventId: String = UUID.randomUUID().toString()
                    val createDateTimeString: String = Config.getStandardTimeUTCString()
                    val userEvent = UserEventRoom(userEventId, createDateTimeString,
                        child.id!!, UserEventType.GROWTH.name, eventObjJson, null, false, false)
                    events.add(userEvent)
                }

                // The list holds one event per entered measurement. Both outcomes finish the
                // activity; a failure is only logged, and the result stays RESULT_OK.
                UserEventsUtil.logNewOrUpdateUserEvent(this@AddModifyGrowthValueActivity, events, household, object : AWSDynamoDBAsyncUpdateCallback {
                    override fun onCompleted() {
                        finish()
                    }

                    override fun onFailure(exception: Exception) {
                        Log.e(tag, "Could not save new userEvents!", exception)
                        finish()
                    }
                })
            }
        })

    }

    /**
     * The picked measurement date: null until chosen, and passed back to the picker as its
     * starting selection.
     */
    var selectDate: Date? = null;
    val dateSelectedListener: MaterialDateSelectedListener = object : MaterialDateSelectedListener {
        override fun onDateSelected(date: Date) {
            recordDateText.text = dateTimeFormat.format(date)
            selectDate = date;
            // A date alone does not enable saving; at least one measurement must already be
            // present.
            if (selectedHeight != null || weightEditText.text.isNotEmpty()) {
                enableSaveAddButton()
            }
        }
    }

    val dateSelectClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // The soft keyboard is hidden from whichever view has focus before the picker opens.
            // Each null check skips the hide when there is no window, focus or token.
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            val window = window
            if (window != null) {
                if (window.currentFocus != null) {
                    if (window.currentFocus!!.windowToken != null) {
                        Log.v(tag, "Hiding soft input!")
                        inputMethodManager.hideSoftInputFromWindow(window.currentFocus!!.windowToken, 0)
                    }
                }
            }

            DatePickerFragmentMaterial.showMaterialDatePicker(this@AddModifyGrowthValueActivity, dateSelectedListener, selectDate)
        }
    }

    val valueDialogCallback: SetGrowthMeasurementDialogCallback = object : SetGrowthMeasurementDialogCallback {
        override fun onGrowthMeasurementSet(
            siUnitValue: Float,
            preferredMetric: MetricSystem.Companion.LocaleMetric,
            growthType: GrowthType
        ) {
            // Only Length is handled; any other growth type returned by the dialog is ignored.
            when (growthType) {
                GrowthType.Length -> {
                    selectedHeight = siUnitValue
                    if (selectDate != null) {
                        enableSaveAddButton()
                    }

                    // Imperial US heights show the formatter's string as it is, while every other
                    // metric is formatted as SI with the centimetre suffix appended.
                    if (preferredMetric == MetricSystem.Companion.LocaleMetric.IMPERIAL_US) {
                        heightSelectTv.text = MetricSystem.getLocaleMetricHeightString(preferredMetric, siUnitValue)
                    } else {
                        heightSelectTv.text = "${MetricSystem.getLocaleMetricHeightString(MetricSystem.Companion.LocaleMetric.SI, siUnitValue)} " +
                                this@AddModifyGrowthValueActivity.getString(R.string.centimeter_short)
                    }
                }
                else -> {}
            }
        }

    }

    private val spinnerItemSelectedListener: AdapterView.OnItemSelectedListener = object :
        AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Only the position is stored, and conversion happens at save time, so switching units
            // after typing reinterprets the typed number rather than converting it.
            if (weightMetricSystemSelected != position) {
                weightMetricSystemSelected = position
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

}

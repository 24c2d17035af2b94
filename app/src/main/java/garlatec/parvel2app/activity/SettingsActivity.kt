/*
 * Shows the settings screen for a signed-in user: the household's children in a list, the account
 * status and a button that opens a separate home app. Adding a child runs through shared fields:
 * openAddChildDialog binds the name, date and gender views, onDateSelect fills newDOB, and onClick
 * on btn_ok builds the Child and saves the household through CacheUtil. Once the save finishes,
 * either path swaps the dialog for a confirmation whose button refreshes the list. The activity
 * reports RESULT_OK unless startLoginActivity switches it to RESULT_CANCELED, which also happens
 * when NotificationsActivity returns cancelled.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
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
import com.amazonaws.mobile.auth.core.IdentityManager
import com.thekhaeng.pushdownanim.PushDownAnim
import java.util.Calendar
import java.util.Date
import java.util.Locale
import garlatec.parvel2app.Config
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.adapter.NotificationKidAdapter
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Gender
import garlatec.parvel2app.listener.OnDateSelectListner
import garlatec.parvel2app.listener.OnNotificationKidClickListner
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.settings.LoggedInSettingsFragment
import garlatec.parvel2app.settings.ManageAccountFragment
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragment
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.HandheldUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

/**
 * Acts as the click listener for its own views and dialog buttons, the row listener for the kid
 * adapter, the date listener for the picker and the callback target for both settings fragments.
 */
@Suppress("NAME_SHADOWING")
class SettingsActivity : AppCompatActivity(), View.OnClickListener,
    OnNotificationKidClickListner, OnDateSelectListner, LoggedInSettingsFragment.OnFragmentInteractionListener,
    ManageAccountFragment.OnFragmentInteractionListener {

    private val tag = SettingsActivity::class.java.simpleName

    private var textViewKids: TextView? = null
    private var textViewAccounts: TextView? = null

    private var imageViewExit: ImageView? = null

    private var recyclerViewKid: RecyclerView? = null
    private var viewManagerKid: RecyclerView.LayoutManager? = null
    private var viewAdapterKid: NotificationKidAdapter? = null

    private var imageViewAddChild: RelativeLayout? = null

    private var editTextName: EditText? = null
    private var editTextDateBirth: EditText? = null
    /**
     * Null until onDateSelect stores a picked date; while null, the OK button in the add dialog
     * does nothing.
     */
    private var newDOB: Date? = null
    /**
     * Holds whichever dialog opened last; openAddedChildDialog overwrites it, so the btn_ok_
     * branch dismisses the confirmation dialog, not the add dialog.
     */
    private var alertDialog: AlertDialog? = null

    private var genderSpinner: Spinner? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Already logged out if (null)
        if (MySingleton.usrConfigInfo == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Sets the default result so that leaving through the exit icon reports success;
        // startLoginActivity replaces it with RESULT_CANCELED.
        setResult(RESULT_OK, Intent())
        // Must run after the null check above, because getViewId dereferences
        // MySingleton.usrConfigInfo with !!.
        getViewId()
        val imageButton = findViewById<RelativeLayout>(R.id.start_parvel_home_layout)
        imageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The !! on the launch intent relies on this check; getLaunchIntentForPackage
                // returns null when the package has no launchable activity.
                if (HandheldUtil.isHomeAppInstalled(this@SettingsActivity)) {
                    val launchIntent =
                        packageManager.getLaunchIntentForPackage("garlatec.parvel2monitor")
                    startActivity(launchIntent!!)
                    finish()
                } else {
                    UIHelper.showInstallHomeAppDialog(this@SettingsActivity)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Redraws every kid row on each return to the screen, so edits made in
        // NotificationsActivity show up.
        viewAdapterKid?.notifyDataSetChanged()
    }

    /**
     * Dispatches by view id; a null view or an id not listed here is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_exit // finish the activity without changes
            -> finish()
            R.id.iv_add_household_member // open dialog to add new child
            -> openAddChildDialog()
            R.id.btn_ok // submit new entered data
            -> {
                // Leaves the dialog open and saves nothing while no birth date has been picked.
                if (editTextName?.text == null || newDOB == null) return

                // Initialize child with edittext data
                val newChild = Child()
                val usrConfigInfo = MySingleton.usrConfigInfo!!
                // Only the first household gets the child; first() throws NoSuchElementException
                // if the list is empty.
                val currentHousehold = usrConfigInfo.households.first()
                val calendar = Calendar.getInstance()
                newChild.name = editTextName?.text.toString().trim()
                newChild.dateOfBirth = Config.getStandardTimeUTCString(newDOB!!)
                newChild.firstTime = true
                // Position 0 is the boy entry from the list built in openAddChildDialog, so it
                // maps to MALE; any other position, or a null spinner, maps to FEMALE.
                if (genderSpinner?.selectedItemPosition == 0)
                    newChild.gender = Gender.MALE.name
                else
                    newChild.gender = Gender.FEMALE.name

                // Update household with new child
                val childList = ArrayList(currentHousehold.activeChildList)
                childList.add(newChild)
                currentHousehold.childList = childList
                // Stamps the household with the current time as a standard UTC string, set before
                // the save below.
                currentHousehold.entryTimestamp =
                    Config.getStandardTimeUTCString(calendar.time)

                // Both callbacks end the same way, closing the add dialog and showing the
                // confirmation with the name read again from the still-bound editTextName.
                CacheUtil.updateHousehold(this, currentHousehold,
                    object : AWSDynamoDBAsyncUpdateCallback {
                        override fun onFailure(e: Exception) {
                            QoSLogger.logException(
                                this@SettingsActivity,
                                "Could not update dynamodb household.",
                                e
                            )

                            // inform the user that the child was added
                            // but the household update was unsuccessful
                            alertDialog?.dismiss()
                            openAddedChildDialog(editTextName?.text.toString().trim())
                        }

                        override fun onCompleted() {
                            // The AppSync notice is sent only when a client has already been
                            // created; otherwise it is skipped.
                            AWSAppSyncUtil.createdAppsyncClient?.let { appsyncClient ->
                                // Inform AppSync that the household has been updated
                                AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                                    this@SettingsActivity,
                                    appsyncClient, currentHousehold
                                )
                            }

                            // exit the dialog
                            alertDialog?.dismiss()
                            openAddedChildDialog(editTextName?.text.toString().trim())
                        }
                    })
            }
            R.id.btn_ok_ // exit dialog
            -> {
                alertDialog?.dismiss()
                // Refreshes the list once the confirmation closes, so the new child's row appears.
                viewAdapterKid!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * A method to display dialog to add new child
     * Layout [add_child.xml]
     */
    @SuppressLint("InflateParams")
    fun openAddChildDialog() {
        val factory = LayoutInflater.from(this)
        val view = factory.inflate(R.layout.add_child, null)
        // Sets the width as 250 raw pixels through LinearLayout.LayoutParams, with height wrapping
        // the content.
        val params = LinearLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.layoutParams = params
        alertDialog = AlertDialog.Builder(this).create()
        alertDialog!!.setView(view)
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Rebinds the shared fields to this dialog's views; onClick on btn_ok reads them later.
        editTextName = view.findViewById(R.id.et_name)
        editTextDateBirth = view.findViewById(R.id.et_birth_date)

        genderSpinner = view.findViewById(R.id.gender_spinner)
        genderSpinner?.adapter = ArrayAdapter(this, R.layout.measurement_type_row,
            listOf(getString(R.string.boy), getString(R.string.girl)))

        alertDialog!!.show()
        val btnOk = view.findViewById<Button>(R.id.btn_ok)
        val textViewAddKid = view.findViewById<TextView>(R.id.tv_add_child)
        makeMeShake(view, btnOk, textViewAddKid)
        // PushDownAnim in makeMeShake also sets this listener, so both calls send the click to
        // onClick.
        btnOk.setOnClickListener(this)
        // Tapping the birth date field opens the date picker; the date reaches newDOB only through
        // onDateSelect.
        editTextDateBirth?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showDatePickerDialog(view)
            }
        })
    }

    /**
     * A method to display dialog to confirm that a new child was added
     * Layout [child_added.xml]
     */
    @SuppressLint("SetTextI18n", "InflateParams")
    fun openAddedChildDialog(kidName: String) {
        val factory = LayoutInflater.from(this)
        val view = factory.inflate(R.layout.child_added, null)
        // Same setup as the add dialog, with a width of 120 raw pixels.
        val params = LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.layoutParams = params
        alertDialog = AlertDialog.Builder(this).create()
        alertDialog!!.setView(view)
        val textViewTitle = view.findViewById<TextView>(R.id.tv_add_child)
        // Builds the title as the kid name, a space, then the added string upper-cased with
        // Locale.ROOT, so the case change does not depend on the device locale.
        textViewTitle.text = "$kidName ${
            getString(R.string.added).uppercase(
                Locale.ROOT
            )
        }"

        val textViewMsg = view.findViewById<TextView>(R.id.tv_msg)
        // Fills the message's format argument with the kid name.
        textViewMsg.text = resources.getString(R.string.fill_out_more_information_in_settings, kidName)
        alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.show()
        val btnOk = view.findViewById<Button>(R.id.btn_ok_)
        makeMeShake(view, btnOk, textViewTitle)
        btnOk.setOnClickListener(this)
        // Redraws the list behind the confirmation so the new child is already visible.
        viewAdapterKid!!.notifyDataSetChanged()
    }

    /**
     * A callback method to receive Date from Calendar dialog
     */
    override fun onDateSelect(year: Int, month: Int, dayOfMonth: Int) {
        // The toast shows the same zero-padded text that is written into the date field below.
        Toast.makeText(
            applicationContext,
            "Date: $year-${
                month.toString().padStart(2, '0')
            }-${
                dayOfMonth.toString().padStart(2, '0')
            }",
            Toast.LENGTH_SHORT
        ).show()
        // Pads month and day to two digits, so month 3 and day 7 become "03" and "07"; the month
        // is taken as 1-based.
        val newDate = "$year-${
            month.toString().padStart(2, '0')
        }-${
            dayOfMonth.toString().padStart(2, '0')
        }"

        val calendar = Calendar.getInstance()
        // Calendar months start at 0, so month 3 becomes index 2; the time of day stays at the
        // current time from getInstance.
        calendar.set(year, month - 1, dayOfMonth)
        newDOB = calendar.time
        editTextDateBirth?.setText(newDate)
    }

    /**
     * A method to start calendar Dialog
     */
    fun showDatePickerDialog(v: View) {
        // Gives the fragment this activity, which implements OnDateSelectListner, and the picked
        // date comes back through onDateSelect.
        val picker = DatePickerFragment(this)
        picker.show(supportFragmentManager, "datePicker")
    }

    /**
     * Make cirtain views to make shake!
     */
    fun makeMeShake(view: View, btn: Button, textView: TextView) {
        // Shrinks the button to 90% while pressed and routes its clicks to onClick.
        PushDownAnim.setPushDownAnimTo(btn).setScale(0.9f)
            .setOnClickListener(this)
        // Both dialog layouts must contain a LinearLayout with id ll, or startAnimation below
        // throws on a null view.
        val _linearLayout = view.findViewById<LinearLayout>(R.id.ll)
        val bounceAnimation = AnimationUtils.loadAnimation(
            applicationContext, R.anim.bounce_animation
        )
        val slideDownAnim = AnimationUtils.loadAnimation(
            applicationContext, R.anim.slide_down_animation
        )
        _linearLayout.startAnimation(bounceAnimation)
        textView.startAnimation(slideDownAnim)
    }

    /**
     * Associate XML code to java
     */
    private fun getViewId() {
        // Binds the activity's views, then wires listeners and the kid list before showing account
        // status.
        imageViewExit = findViewById(R.id.iv_exit)
        recyclerViewKid = findViewById(R.id.rv_kids)
        imageViewAddChild = findViewById(R.id.iv_add_household_member)

        setClickListner()
        createRecyclerViewKids()


        val loginCreateAccountTextView = findViewById<TextView>(R.id.loginCreateAccount)
        val loggedInOfflineTextView = findViewById<TextView>(R.id.loggedInOffline)

        val usrConfigInfo = MySingleton.usrConfigInfo!!
        val cognitoSub = usrConfigInfo.userInfo.cognitoSub

        // A user whose cognitoSub equals this sentinel gets the login or create-account link
        // instead of the signed-in section.
        if (cognitoSub == "TEMP_CONGNITO_SUBID") {
            loggedInOfflineTextView.visibility = View.GONE
            loginCreateAccountTextView.visibility = View.VISIBLE
            loginCreateAccountTextView.setOnClickListener { startLoginActivity() }
        } else {
            // A null default identity manager marks the session as offline, and the offline label
            // is shown.
            val identityProvider = IdentityManager.getDefaultIdentityManager()

            if (identityProvider == null) {
                loggedInOfflineTextView.visibility = View.VISIBLE
            } else {
                loggedInOfflineTextView.visibility = View.GONE
            }
            loginCreateAccountTextView.visibility = View.GONE

            val loggedInAsTextView = findViewById<TextView>(R.id.loggedInAs)
            loggedInAsTextView.visibility = View.VISIBLE
            val usrConfigInfo = MySingleton.usrConfigInfo!!
            // The !! throws if a registered user's config has no email.
            val email = usrConfigInfo.userInfo.email!!
            loggedInAsTextView.text = email

            val userLoggedInSection = findViewById<LinearLayout>(R.id.userLoggedInSection)
            userLoggedInSection.visibility = View.VISIBLE
        }
    }

    /**
     * Called by a settings fragment after the email changes, so the label matches without
     * reloading the config.
     */
    override fun emailChanged(newEmail: String) {
        val loggedInAsTextView = findViewById<TextView>(R.id.loggedInAs)
        loggedInAsTextView.text = newEmail
    }

    /**
     * Switches the result to RESULT_CANCELED and closes; the login link, the fragment callback and
     * onActivityResult all lead here.
     */
    override fun startLoginActivity() {
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    private fun setClickListner() {
        // Safe calls skip any view that findViewById did not bind.
        imageViewExit?.setOnClickListener(this)
        textViewAccounts?.setOnClickListener(this)
        textViewKids?.setOnClickListener(this)

        imageViewAddChild?.setOnClickListener(this)
    }

    private fun createRecyclerViewKids() {
        recyclerViewKid?.setHasFixedSize(true)
        viewManagerKid = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerViewKid?.layoutManager = viewManagerKid
        // The adapter receives this activity as its context and as its row click listener.
        viewAdapterKid = NotificationKidAdapter(this, this)
        recyclerViewKid?.adapter = viewAdapterKid
    }

    /*
    * open the notifications of the kid in the clicked row
    */
    override fun onNotificationKidRowClickListner(positon: Int) {
        // Passes the clicked row's position on unchanged.
        movetoNotificationsActivity(positon)
    }

    /*
   * start NotificationsActivity for the kid at the given position
   */
    private fun movetoNotificationsActivity(positon: Int) {
        val intent = Intent(this, NotificationsActivity::class.java)
        // The position goes as an extra under the ConstantValue.POSIOTION key.
        intent.putExtra(ConstantValue.POSIOTION, positon)
        // Request code 329 is the one matched in onActivityResult.
        startActivityForResult(intent, 329)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 329) {
            // A result code of 0 is RESULT_CANCELED, so a cancelled NotificationsActivity also
            // closes this activity with RESULT_CANCELED.
            if (resultCode == 0) {
                startLoginActivity()
            }
        }
    }
}

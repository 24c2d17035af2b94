/*
 * Collects a child's name and birth date, then adds that child to the first household in the
 * stored user config and saves it. Tapping the date field hides the keyboard and opens a
 * DatePickerFragment, which calls back into onDateSelect to set childDOB and the label. The
 * confirm button only proceeds once there is a non-blank name and a childDOB. It then saves the
 * household through CacheUtil, publishes it over the realtime client when one exists, and opens
 * MainActivity. The host must be an AddChildActivity, and it is finished when MainActivity starts.
 */
package garlatec.parvel2app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.thekhaeng.pushdownanim.PushDownAnim
import io.ably.lib.realtime.AblyRealtime
import java.util.Calendar
import java.util.Date
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.listener.OnDateSelectListner
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragment
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

class ParvelIntroAddChildLogin : Fragment(),
    OnDateSelectListner {

    private lateinit var relativeLayoutMain: RelativeLayout
    private lateinit var textViewMessage: TextView
    lateinit var editTextName: EditText
    private lateinit var editTextDateBirth: TextView
    lateinit var addChildButton: Button

    private lateinit var addChildActivity: AddChildActivity

    /**
     * Stays null until onDateSelect runs, so it gates submission in the button's click handler.
     */
    var childDOB: Date? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_parvel_intro_add_child_login, container, false)

        // Find view by id.
        relativeLayoutMain = view.findViewById(R.id.rl_main)
        textViewMessage = view.findViewById(R.id.tv_msg)

        addChildButton = view.findViewById<Button>(R.id.btn_ok)
        PushDownAnim
            .setPushDownAnimTo(addChildButton)
            .setScale(0.9f).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // editTextName is assigned further down in onCreateView, but this only runs on
                    // a click after the view exists. An empty name or a missing date returns
                    // without any message.
                    if(editTextName.text.isNullOrBlank() || (childDOB == null)) {
                        return
                    }
                    MySingleton.setTutorial(true)
                    // The clicked view is the button, and it is never re-enabled here because both
                    // update callbacks leave this screen. This keeps a second tap from adding the
                    // child twice.
                    view!!.isEnabled = false
                    UIHelper.startProgressAnimationButton(requireContext(), addChildButton)

                    // We have DOB.
                    val child: Child = Child()
                    // Needs a loaded config with at least one household: !! throws on null and
                    // first() throws on an empty list.
                    val usrConfigInfo = MySingleton.getUsrConfigInfo()!!
                    val household = usrConfigInfo.households.first()

                    val calendar = Calendar.getInstance()
                    child.name = editTextName.text.toString().trim()
                    child.dateOfBirth = Config.getStandardTimeUTCString(childDOB!!)
                    child.firstTime = true

                    // Clone and edit household object.
                    val childArrayList = ArrayList<Child>(household.childList)
                    childArrayList.add(child)
                    household.childList = childArrayList
                    household.entryTimestamp = Config.getStandardTimeUTCString(calendar.time)

                    // Send firebase analytics first child of the user added.
                    MySingleton.getFirebaseAnalytics().logEvent("first_child_added", MySingleton.getAttributionSource()?.bundle);

                    // Update dynamodb
                    CacheUtil.updateHousehold(requireContext(), household, object : AWSDynamoDBAsyncUpdateCallback {
                        // A failed save is logged, but the user still moves on to MainActivity, so
                        // both paths end the same way.
                        override fun onFailure(exception: Exception) {
                            QoSLogger.logException(requireContext(), "Could not update dynamodb household.", exception)
                            startMainActivity()
                        }

                        override fun onCompleted() {
                            // Send new household with first child update through app sync.
                            var appSyncClient: AblyRealtime? = AWSAppSyncUtil.getCreatedAppsyncClient()
                            if (appSyncClient != null) {
                                AWSAppSyncUtil.sendAppsyncHouseholdUpdated(requireContext(), appSyncClient, household)
                            }
                            // Start main activity after register first child.
                            startMainActivity()
                        }
                    })
                }
            })

        editTextName = view.findViewById(R.id.et_name)
        editTextDateBirth = view.findViewById<TextView>(R.id.et_birth_date)
        editTextDateBirth.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Hide the keyboard, then show the date picker.
                var imm: InputMethodManager = (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager;
                // The keyboard is hidden only when the host window has a focused view with a
                // window token; otherwise the picker opens directly.
                if (addChildActivity.window != null && addChildActivity.window.currentFocus != null &&
                    addChildActivity.window.currentFocus!!.windowToken != null) {
                    Log.v(tag, "Hiding soft input!")
                    imm.hideSoftInputFromWindow(addChildActivity.window.currentFocus!!.windowToken, 0);
                }
                // This fragment is passed as the OnDateSelectListner, so the picked date comes
                // back through onDateSelect.
                DatePickerFragment(this@ParvelIntroAddChildLogin).show(addChildActivity.supportFragmentManager, "datePicker")
            }
        })
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not an AddChildActivity. The stored reference supplies
        // the window, the fragment manager and finish().
        addChildActivity = context as AddChildActivity
    }

    /**
     * Month arrives 1-based: for month 3 and day 7 the label ends in "-03-07", and Calendar
     * receives month index 2. Only the date fields are set, so childDOB keeps the current time of
     * day.
     */
    override fun onDateSelect(year: Int, month: Int, day: Int) {
        val birthDateString: String = year.toString() + "-" +
                month.toString().padStart(2, '0') + "-" + day.toString().padStart(2, '0')
        val calendar = Calendar.getInstance()
        calendar.set(year, month - 1, day)
        childDOB = calendar.time
        editTextDateBirth.text = birthDateString
    }

    fun startMainActivity() {
        // Start main activity.
        val intent = Intent(context, MainActivity::class.java)
        startActivity(intent)
        addChildActivity.finish()
    }
}

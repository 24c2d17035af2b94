/*
 * Shows the sleep-session history of one child from the user's first household, with a spinner to
 * switch child, a button to add a session and a settings shortcut. Data comes from two sources.
 * Cached user events are fetched through UserEventsUtil, and the active sleep sessions come from
 * the bound service that MainActivity holds. SleepHistoryUtil merges the two into list rows. The
 * list can only load once onAttach has stored the MainActivity and its service is bound. Each
 * child switch, each return from the edit screen and each return from settings reloads the list.
 */
package garlatec.parvel2app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.tooltip.Tooltip

import org.joda.time.DateTime

import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.AddModifySleepSessionEventActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.activity.SettingsActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.model.HeaderListAdapter
import garlatec.parvel2app.model.SleepSessionListItem
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.singleton.MySingleton.Companion.selectedChildPosition
import garlatec.parvel2app.utils.SleepHistoryUtil
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback

class HomeFragment : Fragment() {
    /**
     * Request code for the add/edit sleep-session screen; onActivityResult matches it to reload
     * the list when that screen returns.
     */
    private val UPDATE_SLEEP_SESSION_RESULT = 363

    /**
     * Registered on MainActivity in onAttach so that a service binding after the view exists still
     * triggers the first load. The view check matters because reloadEvents touches lateinit views
     * that are only set in onCreateView.
     */
    private val sleepSessionServiceBoundCallback = object : SleepSessionServiceBoundCallback {
        override fun onServiceBound() {
            if (getMBoundService() != null && view != null) {
                reloadEvents()
            }
        }
    }
    private var settingsMgr: SettingsManager? = null
    private lateinit var child: Child
    private var mainActivity: MainActivity? = null
    private lateinit var listView: WrapContentListView
    private lateinit var spinner: Spinner
    private lateinit var spinnerDropdownImg: ImageView
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var fab: ExtendedFloatingActionButton

    /**
     * Null until onAttach has run and MainActivity has a bound service; every caller checks for
     * null before loading.
     */
    fun getMBoundService(): SleepSessionServiceCallback? {
        return mainActivity?.mBoundService
    }

    private val listViewOnEventClickListener = object : OnItemClickListener {
        override fun onItemClick(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Rows that are not SleepSessionListItem are ignored, so any other row type the
            // adapter returns opens nothing.
            if (parent != null && parent.getItemAtPosition(position) is SleepSessionListItem) {
                val listItem = parent.getItemAtPosition(position) as SleepSessionListItem
                val intent = Intent(context, AddModifySleepSessionEventActivity::class.java)
                intent.putExtra(ConstantValue.POSIOTION, selectedChildPosition)
                // A row with an event id is a stored session and is edited by id. A row without
                // one is the ongoing session from the service, so the edit screen is told to edit
                // that instead.
                if (listItem.eventId != null) {
                    intent.putExtra(ConstantValue.USER_EVENT_ID, listItem.eventId)
                } else {
                    intent.putExtra(ConstantValue.EDIT_ONGOING_SLEEP_SESSION, true)
                }
                startActivityForResult(
                    intent,
                    UPDATE_SLEEP_SESSION_RESULT
                )
            }
        }
    }

    private fun showToolTipMsg(strMsg: String, anchorView: View?) {
        // The drawable is required to exist; the `!!` throws if the resource lookup returns null.
        val shapeUp = AppCompatResources.getDrawable(requireContext(), R.mipmap.shape_up)
        val wrappedDrawable = DrawableCompat.wrap(shapeUp!!)
        DrawableCompat.setTint(wrappedDrawable, resources.getColor(R.color.colorButton, requireContext().theme))
        Tooltip.Builder(anchorView)
            .setText(strMsg)
            .setCancelable(true)
            .setTextAppearance(R.style.tooltip_text_appearance)
            .setPadding(40)
            .setBackgroundColor(resources.getColor(R.color.colorButton, requireContext().theme))
            .setCornerRadius(20f)
            .setArrowEnabled(false)
            .show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        // Without user config no view is created, and none of the lateinit views below are set.
        val households = MySingleton.usrConfigInfo?.households ?: return null
        // Only the first household is used here; first() throws if the household list is empty.
        val firstHouseHold = households.first()

        // Fall back to the first child when the stored position is out of range
        if (!firstHouseHold.activeChildList.indices.contains(selectedChildPosition)) {
            selectedChildPosition = 0
        }

        // An empty child list sends the user to login and leaves the view uncreated.
        if (!firstHouseHold.activeChildList.indices.contains(0)) {
            mainActivity?.gotoLogin()
            return null
        }
        // Set before the spinner is wired so that the listener and reloadEvents both see a valid
        // child.
        child =
            firstHouseHold.activeChildList[selectedChildPosition]

        listView = view.findViewById<View>(R.id.list) as WrapContentListView
        spinner = view.findViewById(R.id.name_spinner)
        spinnerDropdownImg = view.findViewById(R.id.spinnerDropdownImg)
        loadingLayout = view.findViewById(R.id.loadingLayout)
        spinner.adapter = ArrayAdapter(
            requireContext(),
            R.layout.child_name_row,
            firstHouseHold.activeChildList.map { it.name }
        )
        spinner.onItemSelectedListener = spinnerItemSelectedListener
        // With zero or one child the dropdown arrow is hidden. Otherwise tapping the arrow opens
        // the spinner.
        if (firstHouseHold.activeChildList.size <= 1) {
            spinnerDropdownImg.visibility = View.GONE
        } else {
            spinnerDropdownImg.visibility = View.VISIBLE
            spinnerDropdownImg.setOnClickListener {
                spinner.performClick()
            }
        }
        // Selecting the stored position equals selectedChildPosition, so the listener does not
        // reload here.
        spinner.setSelection(selectedChildPosition)
        fab = view.findViewById(R.id.extended_fab)
        fab.setOnClickListener {
            val intent =
                Intent(requireContext(), AddModifySleepSessionEventActivity::class.java)
            intent.putExtra(ConstantValue.POSIOTION, selectedChildPosition)
            startActivityForResult(
                intent,
                UPDATE_SLEEP_SESSION_RESULT
            )
        }
        // Settings is launched with request code 329, the same value onActivityResult checks.
        val ivSettingsIcon: ImageView = view.findViewById(R.id.iv_settings_icon);
        ivSettingsIcon.setOnClickListener {
            val intent =
                Intent(requireContext(), SettingsActivity::class.java)
            startActivityForResult(
                intent,
                329
            )
        }

        // If the service is already bound the list loads now; otherwise
        // sleepSessionServiceBoundCallback loads it once binding completes.
        if (getMBoundService() != null) {
            reloadEvents()
        }
        return view
    }

    private val spinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?, view: View?, position: Int,
            id: Long
        ) {
            // Re-selecting the current child, including the initial setSelection, causes no
            // reload.
            if (selectedChildPosition != position) {
                // Positions index a list flattened across all households, while the spinner
                // entries come from the first household only.
                val childList =
                    MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
                if (childList.indices.contains(position)) {
                    selectedChildPosition = position
                    child = childList[position]
                    reloadEvents()
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 329) { // returning from the settings screen
            // A result code of 0 from settings sends the user back to login.
            if (resultCode == 0) {
                mainActivity!!.gotoLogin()
            } else {
                val households = MySingleton.usrConfigInfo!!.households
                val firstHouseHold = households.first()

                // If settings left no active children, the user is sent to add one and
                // MainActivity is closed.
                if (firstHouseHold.activeChildList.isNullOrEmpty()) {
                    startActivity(Intent(context, AddChildActivity::class.java))
                    mainActivity?.finish()
                    return
                }

                // Resets to the first child and rebuilds the spinner the same way as onCreateView,
                // since the child list may have changed.
                selectedChildPosition = 0
                child =
                    firstHouseHold.activeChildList[selectedChildPosition]
                spinner.adapter = ArrayAdapter(
                    requireContext(),
                    R.layout.child_name_row,
                    firstHouseHold.activeChildList.map { it.name })
                spinner.onItemSelectedListener = spinnerItemSelectedListener
                if (firstHouseHold.activeChildList.size <= 1) {
                    spinnerDropdownImg.visibility = View.GONE
                } else {
                    spinnerDropdownImg.visibility = View.VISIBLE
                    spinnerDropdownImg.setOnClickListener {
                        spinner.performClick()
                    }
                }
                spinner.setSelection(selectedChildPosition)
                reloadEvents()
            }
        } else if (requestCode == UPDATE_SLEEP_SESSION_RESULT) { // Edited or added sleep session record
            if(getMBoundService() != null){
                reloadEvents()
            }
        }
    }

    /**
     * Shows the loading overlay, fetches cached events from today's midnight onward, then rebuilds
     * the list adapter and intro layout on success.
     */
    fun reloadEvents() {
        loadingLayout.visibility = View.VISIBLE
        var dateTime = DateTime.now()
        // For example, 14:35 today becomes 00:00 today; its string form is the last argument to
        // the fetch.
        dateTime = dateTime.withTime(0, 0, 0, 0)
        // Captured so the callback can tell whether the user switched child while the fetch was
        // running.
        val requestedChild = child

        UserEventsUtil.getCachedUserEvents(
            requireContext(),
            child,
            object : AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>> {
                override fun onSuccessful(result: List<UserEventRoom>?) {
                    // Only SLEEP_SESSION events are kept; a null result becomes an empty list.
                    val sleepEvents =
                        result?.filter { it.userEventType == UserEventType.SLEEP_SESSION.name }
                            ?: listOf()
                    // Results are dropped if the fragment is detached, the service is gone, or the
                    // child changed. For example, if child A's fetch finishes after the user picks
                    // B, requestedChild is A and child is B, so nothing is shown. In those cases
                    // the loading overlay also stays visible.
                    if (context != null && getMBoundService() != null && requestedChild === child) {
                        // Active sessions from the service, narrowed to this child; singleOrNull
                        // below yields null for zero sessions or for more than one.
                        val userEvent =
                            getMBoundService()!!.getActiveSleepSessions(MySingleton.usrConfigInfo!!)
                                .filter { it.childId == child.id }
                        // minusDays(-1) moves one day forward, so 00:00 today becomes 00:00
                        // tomorrow.
                        val listViewItems = SleepHistoryUtil.getSleepHistoryListViewItems(
                            requireContext(),
                            child,
                            sleepEvents,
                            userEvent.singleOrNull(),
                            dateTime.minusDays(-1),
                            0,
                            true
                        )
                        listView.divider = null
                        listView.adapter =
                            HeaderListAdapter(
                                requireContext(),
                                listViewItems
                            )
                        // Set after every rebuild together with the new adapter.
                        listView.onItemClickListener =
                            listViewOnEventClickListener
                        loadingLayout.visibility = View.GONE
                        var introLayout = view?.findViewById<LinearLayout>(R.id.introLayout)
                        // The intro layout appears only when there are neither stored sleep events
                        // nor an active session for this child.
                        if (sleepEvents.isEmpty() && userEvent.isEmpty()) {
                            introLayout?.visibility = View.VISIBLE
                        } else {
                            introLayout?.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(exception: Exception) {
                    Log.e(
                        tag,
                        "Could not fetch the list view content",
                        exception
                    )
                    // The view check keeps a failure that arrives after the view is gone from
                    // touching the overlay.
                    if (view != null) {
                        loadingLayout.visibility = View.GONE
                    }
                }
            },
            dateTime.toString()
        )
    }

    /**
     * Creates the settings manager once and ties this fragment to MainActivity. The `as` cast
     * throws if the host is any other activity. It also registers the bound-service callback
     * before onCreateView can run.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (settingsMgr == null) {
            settingsMgr = SettingsManager(Config.getSharedPreferences(context))
        }
        mainActivity = context as MainActivity
        mainActivity?.serviceBoundCallback = sleepSessionServiceBoundCallback
        // The home fragment is recorded as the latest active one unless the activity is still
        // starting.
        if (mainActivity != null && !mainActivity!!.isActivityStarting && settingsMgr != null) {
            settingsMgr!!.setLatestFragmentIdActive(R.id.homeFragment)
        }
        // Without user config the user is sent to login and MainActivity finishes.
        if (MySingleton.usrConfigInfo == null) {
            startActivity(Intent(mainActivity, LoginActivity::class.java))
            mainActivity?.finish()
        }
    }
}

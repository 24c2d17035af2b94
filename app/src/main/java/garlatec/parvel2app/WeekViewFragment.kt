/*
 * Shows a child's sleep sessions both as a scrollable week chart and as a weekly list, with tabs
 * picking the week and a toggle switching between the two views. Setup needs the host
 * MainActivity's bound sleep session service. It runs in onCreateView when the service is already
 * bound, otherwise through the bound callback registered in onAttach. Either way it fills the
 * child spinner, configures the chart, builds week tabs and loads recent cached events into
 * loadedCalendarEvents, which the month listener filters per month and extends backwards as older
 * months are reached. The selected child position lives in MySingleton and is shared with the
 * spinner and the edit screen.
 */
package garlatec.parvel2app

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import java.text.DecimalFormat
import java.util.Calendar

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Months
import org.joda.time.Weeks
import org.joda.time.format.DateTimeFormat

import garlatec.parvel2app.activity.AddModifySleepSessionEventActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.model.HeaderListAdapter
import garlatec.parvel2app.model.SleepLogItemTypeHelper
import garlatec.parvel2app.model.SleepSessionListItem
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.SleepHistoryUtil
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [WeekViewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WeekViewFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach and the only source for mBoundService.
     */
    private var mainActivity: MainActivity? = null

    internal lateinit var mWeekView: WeekView
    private lateinit var listView: ListView
    private lateinit var singelEventList: ListView
    internal lateinit var loadingLayout: RelativeLayout
    internal lateinit var spinner: Spinner
    internal lateinit var spinnerDropdownImg: ImageView
    internal lateinit var child: Child
    private lateinit var chartViewLayout: LinearLayout
    private lateinit var listViewLayout: LinearLayout
    /**
     * Sleep session events appended by every load and emptied by initializeWeekViewFromStart; the
     * month listener serves all chart months from this list.
     */
    internal val loadedCalendarEvents: MutableList<WeekViewEvent> = ArrayList()
    /**
     * Start of the oldest month loaded so far; null until the first load result arrives, which
     * keeps the month listener from loading further back.
     */
    internal var fetchedMonthYear: DateTime? = null
    /**
     * Counts reloads from the start; results of a load begun before the latest reload are dropped.
     */
    private var loadGeneration = 0

    private lateinit var toggleGroup: MaterialButtonToggleGroup
    private lateinit var tabSelection: TabLayout
    /**
     * Tag of the selected tab, i.e. how many weeks back from the current week the list shows.
     */
    private var selected_week = 0

    /**
     * Request code that ties the edit activity launched from the lists to onActivityResult.
     */
    private val UPDATE_SLEEP_SESSION_RESULT = 363
    /**
     * Pads to at least two digits, so hour 7 and minute 5 format as "07:05".
     */
    private val timeFormatter = DecimalFormat("#00")

    /**
     * Read afresh on each access; null before onAttach or while the activity has no bound service.
     */
    val mBoundService: SleepSessionServiceCallback?
        get() = mainActivity?.mBoundService

    private var settingsMgr: SettingsManager? = null

    internal val spinnerItemSelectedListener: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selecting the already selected position does nothing, so the setSelection call
                // during setup does not trigger a reload.
                if (MySingleton.selectedChildPosition != position) {
                    // The position is checked against the active children of all households
                    // flattened in order; positions outside that list are ignored.
                    if (MySingleton.usrConfigInfo!!.households
                            .flatMap { household -> household.activeChildList }
                            .withIndex()
                            .any { it.index == position }) {
                        MySingleton.selectedChildPosition = position
                        child = MySingleton.usrConfigInfo!!.households
                            .flatMap { household -> household.activeChildList }.withIndex()
                            .single { it.index == position }.value
                        reloadEvents()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

    private val sleepSessionServiceBoundCallback = object : SleepSessionServiceBoundCallback {

        // Repeats the onCreateView setup for the case where the service binds after the view
        // exists; the context check skips it once the fragment is detached.
        override fun onServiceBound() {
            if (mBoundService != null && context != null) {
                val firstHousehold = MySingleton.usrConfigInfo!!.households.first()

                spinner.adapter = ArrayAdapter(
                    requireContext(), R.layout.child_name_row,
                    firstHousehold.activeChildList.map { it.name })
                spinner.onItemSelectedListener = spinnerItemSelectedListener
                spinner.setSelection(MySingleton.selectedChildPosition)
                // With one child or none the dropdown arrow is hidden; otherwise tapping the arrow
                // opens the spinner.
                if (firstHousehold.activeChildList.size <= 1) {
                    spinnerDropdownImg.visibility = View.GONE
                } else {
                    spinnerDropdownImg.visibility = View.VISIBLE
                    spinnerDropdownImg.setOnClickListener { spinner.performClick() }
                }
                initializeWeekView(requireContext())
                initializeTabs(requireContext())
                initializeWeekViewFromStart(mBoundService!!)
            }
        }
    }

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
        val view = inflater.inflate(R.layout.fragment_week_view, container, false)
        // Resets an out-of-range selection to 0, e.g. position 3 with two children becomes 0; the
        // first household must then have at least one active child or the index lookup throws.
        child = MySingleton.usrConfigInfo!!.households.first().activeChildList.let { childList ->
            if (!childList.withIndex().any { it.index == MySingleton.selectedChildPosition })
                MySingleton.selectedChildPosition = 0
            return@let childList[MySingleton.selectedChildPosition]
        }

        singelEventList = view.findViewById<View>(R.id.singleEventList) as ListView
        mWeekView = view.findViewById<View>(R.id.weekView) as WeekView
        loadingLayout = view.findViewById<View>(R.id.loadingLayout) as RelativeLayout

        tabSelection = view.findViewById(R.id.tabLayout)
        chartViewLayout = view.findViewById(R.id.chartLayout)
        listViewLayout = view.findViewById(R.id.listLayout)
        toggleGroup = view.findViewById(R.id.toggleGroup)
        listView = view.findViewById<View>(R.id.list) as ListView
        spinner = view.findViewById<View>(R.id.name_spinner) as Spinner
        spinnerDropdownImg = view.findViewById(R.id.spinnerDropdownImg)

        // Runs setup only when the service is already bound; otherwise
        // sleepSessionServiceBoundCallback does it later.
        if (mBoundService != null && context != null) {
            spinner.adapter = ArrayAdapter(
                requireContext(), R.layout.child_name_row,
                MySingleton.usrConfigInfo!!.households.first().activeChildList
                    .map { ch -> ch.name })

            spinner.onItemSelectedListener = spinnerItemSelectedListener
            val firstHousehold = MySingleton.usrConfigInfo!!.households.first()

            if (firstHousehold.activeChildList.size <= 1) {
                spinnerDropdownImg.visibility = View.GONE
            } else {
                spinnerDropdownImg.visibility = View.VISIBLE
                spinnerDropdownImg.setOnClickListener { spinner.performClick() }
            }
            spinner.setSelection(MySingleton.selectedChildPosition)
            initializeWeekView(requireContext())
            initializeTabs(requireContext())
            initializeWeekViewFromStart(mBoundService!!)
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Created once per fragment instance and kept across reattachment.
        if (settingsMgr == null)
            settingsMgr = SettingsManager(Config.getSharedPreferences(context))

        // The host must be MainActivity; any other host makes this cast throw.
        mainActivity = context as MainActivity
        // Without a loaded configuration the user is sent to login and the host is finished, so
        // the bound callback is never registered.
        if (MySingleton.usrConfigInfo == null) {
            startActivity(Intent(mainActivity, LoginActivity::class.java))
            mainActivity?.finish()
            return
        }
        mainActivity?.serviceBoundCallback = sleepSessionServiceBoundCallback
    }

    /**
     * Needs mWeekView from onCreateView; called from both setup paths.
     */
    internal fun initializeWeekView(ctx: Context) {
        val resources = this.resources
        val density = resources.displayMetrics.density

        mWeekView.setMinEventHeight(15)
        mWeekView.setMonthChangeListener(mMonthChangeListener)

        mWeekView.setMaxDate(Calendar.getInstance())
        // Converts dp to pixels with rounding: at density 2 this is 30 * 2 + 0.5 = 60.5.
        mWeekView.setHeaderHeight((30 * density + 0.5f))
        mWeekView.setTypeface(
            Typeface.createFromAsset(
                ctx.assets,
                "fonts/sf_pro_display_regular.ttf"
            )
        )
        mWeekView.setTextSize((10 * density + 0.5f))
        mWeekView.setHeaderColumnTextColor(ctx.getColor(R.color.colorWhite))
        mWeekView.setInflateXMLForWeekDayFormatting(true)
        mWeekView.setHeaderRowBackgroundColor(ctx.getColor(R.color.colorAppBackground))
        mWeekView.setDateTimeInterpreter(object : DateTimeInterpreter {

            override fun getFormattedTimeOfDay(hour: Int, minutes: Int): String {
                return "${timeFormatter.format(hour)}:${timeFormatter.format(minutes)}"
            }

            override fun getFormattedWeekDayTitle(date: Calendar): String {
                return "Test"
            }
        })
        mWeekView.setHeaderColumnPadding((1 * density + 0.5f))
        mWeekView.setMHeaderColumnWidth((43 * density + 0.5f))
        mWeekView.setDayBackgroundColor(ctx.getColor(R.color.colorAppBackground))
        mWeekView.setDayScheduleBackgroundColor(ctx.getColor(R.color.colorAppBackground))
        mWeekView.setHourColumnBackgroundColor(ctx.getColor(R.color.colorAppBackground))

        mWeekView.setTodayColumnBackgroundColor(ctx.getColor(R.color.colorAppBackground))
        mWeekView.setHourSeparatorColor(ctx.getColor(R.color.colorAccent))
        mWeekView.setShowNowLine(true)
        mWeekView.setNowLineThickness(5f)
        mWeekView.setJumpHours(2)
        mWeekView.setHourHeight(15)
        mWeekView.setSpaceBelowAllDayEvents(15)


        mWeekView.setNowLineColor(ctx.getColor(R.color.sleepSessionActive))
        val mWeekAppDrawable =
            AppCompatResources.getDrawable(ctx, R.mipmap.shape_right)
        // Wrapping lets the tint apply to this drawable; the non-null assertion throws if the
        // resource cannot be loaded.
        val wrappedRight: Drawable = DrawableCompat.wrap(mWeekAppDrawable!!)
        DrawableCompat.setTint(
            wrappedRight,
            this.resources.getColor(R.color.sleepSessionActive, ctx.theme)
        )
        mWeekView.setTodayIndicatorDrawable(wrappedRight)
        mWeekView.setEventClickListener(eventClickListener)
    }

    private val eventClickListener = object : WeekView.EventClickListener {

        override fun onEventClick(event: WeekViewEvent, eventRect: RectF) {
            showEventInfo(event)
        }
    }


    internal fun initializeTabs(ctx: Context) {
        // Asynchronous; when the result arrives the fragment's view may already be gone, which the
        // first check handles.
        UserEventsUtil.getFirstCachedUserEventDate(ctx, child, object : AWSDynamoDBAsyncFetchCallback<String> {

            override fun onSuccessful(eventDate: String?) {
                if (this@WeekViewFragment.view?.findViewById<TabLayout>(R.id.tabLayout) == null)
                    return

                var dateEnd = DateTime.now()
                val parser = Config.TIMESTAMP_PARSER
                // -1 when no cached event exists
                val weeks = if ((eventDate != null)) {
                    val dayOfFirstEvent = parser.parseDateTime(eventDate)
                    // Counts whole weeks only, so a first event 10 days ago gives 1.
                    Weeks.weeksBetween(dayOfFirstEvent, dateEnd).weeks
                } else {
                    -1
                }


                val formatter = DateTimeFormat.forPattern("MMM d")
                var firstEventDate = dateEnd.minusDays(6)
                if (weeks >= 0) {
                    // Builds weeks + 1 tabs, newest first, each seven days; with weeks = 1 and
                    // today Mar 20, tab 0 reads "Mar 14 - " plus the today string and tab 1 reads
                    // "Mar 7 - Mar 13".
                    for (i in 0..weeks) {
                        val wk = tabSelection.newTab()
                        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(wk)
                        // The tag is the weeks-back offset later passed to updateListWeekSelected.
                        wk.tag = i
                        if (i == 0)
                            wk.text = firstEventDate.toString(formatter) + " - " + getString(R.string.today)
                        else
                            wk.text = firstEventDate.toString(formatter) + " - " + dateEnd.toString(formatter)
                        dateEnd = firstEventDate.minusDays(1)
                        firstEventDate = firstEventDate.minusDays(7)
                    }
                }
                // With no cached event there is just one tab, for the current seven days.
                if (weeks == -1) {
                    val wk = tabSelection.newTab()
                    requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(wk)
                    wk.tag = 0
                    wk.text = firstEventDate.toString(formatter) + " - " + getString(R.string.today)
                }
            }

            override fun onFailure(exception: Exception) {
                Log.e(tag, "Could not fetch first userEvent date!", exception)
            }
        })

        tabSelection.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabSelected(p0: TabLayout.Tab?) {
                if(p0 != null){
                    // Tabs without an Int tag do not change the list.
                    if (p0.tag != null && p0.tag is Int) {
                        selected_week = p0.tag as Int
                        updateListWeekSelected(selected_week)
                    }
                }
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {

            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {

            }

        })
        toggleGroup.addOnButtonCheckedListener(object: MaterialButtonToggleGroup.OnButtonCheckedListener{
            override fun onButtonChecked(
                group: MaterialButtonToggleGroup?,
                checkedId: Int,
                isChecked: Boolean
            ) {
                // Only check events switch views; uncheck events fall through both branches.
                if(checkedId==R.id.btnChartView && isChecked){
                    chartViewLayout.visibility = View.VISIBLE
                    listViewLayout.visibility = View.GONE
                }else if(checkedId==R.id.btnListView && isChecked){
                    chartViewLayout.visibility = View.GONE
                    listViewLayout.visibility = View.VISIBLE
                    // Switching to the list loads the week of the currently selected tab.
                    updateListWeekSelected(selected_week)
                }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code for this request reloads, whether the edit was saved or not.
        if ((requestCode == UPDATE_SLEEP_SESSION_RESULT)) {
            if (mBoundService != null) reloadEvents()
        }
    }

    fun reloadEvents() {
        // The overlay stays up until the chart load result hides it; the list is refreshed only
        // while it is showing.
        loadingLayout.visibility = View.VISIBLE
        initializeWeekViewFromStart(mBoundService!!)
        if (listViewLayout.visibility == View.VISIBLE) {
            updateListWeekSelected(selected_week)
        }
    }

    private fun updateListWeekSelected(position: Int) {
        // Called from the tab listener, the toggle listener and reloadEvents, so it must cope with
        // the service or context being gone.
        if ((mBoundService == null || context == null))
            return

        var dateStart: DateTime
        var dateEnd = DateTime.now()
        val now = DateTime.now()

        // The range ends at the midnight after today minus position weeks and starts 7 days before
        // today's midnight minus position weeks; on Mar 10, position 0 covers Mar 3 00:00 to Mar
        // 11 00:00, position 1 covers Feb 24 to Mar 4.
        dateEnd = dateEnd.minusDays(-1)
        dateEnd = dateEnd.withTime(0, 0, 0, 0)

        dateStart = now.withTime(0, 0, 0, 0)
        dateStart = dateStart.minusDays(position * 7 + 7)
        dateEnd = dateEnd.minusDays(position *7)

        UserEventsUtil.getCachedUserEvents(requireContext(), child, object : AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>> {

            override fun onSuccessful(userEvents: List<UserEventRoom>?) {

                // Keeps only sleep session events; a null result is treated as an empty list.
                val childsSleepData: List<UserEventRoom> = if (userEvents != null) {
                    userEvents.filter { it.userEventType == UserEventType.SLEEP_SESSION.name }
                } else {
                    emptyList()
                }
                if (mBoundService != null && context != null) {
                    val ongoingSleepSessionEvents = mBoundService!!.getActiveSleepSessions(
                        MySingleton.usrConfigInfo!!)

                    val ongoingChildSleepSessionEvents = ongoingSleepSessionEvents
                        .filter { s -> s.childId == child.id }

                    val listData = SleepHistoryUtil.getSleepHistoryListViewItems(
                        requireContext(),
                        child,
                        childsSleepData,
                        ongoingChildSleepSessionEvents.singleOrNull(),
                        dateEnd,
                        6
                    )
                    listView.divider = null
                    listView.adapter = HeaderListAdapter(requireContext(), listData)
                    listView.onItemClickListener = listViewOnEventClickListener
                }
            }

            override fun onFailure(exception: Exception) {
                Log.e(tag,"Could not fetch the list view content for week:" +position,exception)
            }
        },dateStart.toString(),dateEnd.toString())
    }

    internal val mMonthChangeListener: MonthLoader.MonthChangeListener =
        object : MonthLoader.MonthChangeListener {

            // Called by WeekView for each month it shows; it answers from loaded events at once
            // and may start a background load for earlier data.
            override fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent> {
                if (fetchedMonthYear != null && mBoundService != null) {
                    val monthSwiped = DateTime(newYear, newMonth, 1, 0, 0, DateTimeZone.UTC)

                    // Load the month before the swiped one when the swiped month reaches the start of the fetched range
                    if (monthSwiped.compareTo(fetchedMonthYear) <= 0 && Months.monthsBetween(
                            monthSwiped,
                            fetchedMonthYear
                        ).months <= 1
                    ) {
                        loadWeekViewEventsForTheInterval(
                            mBoundService!!, monthSwiped.minusMonths(1),
                            fetchedMonthYear
                        )
                    }
                }
                // Calendar.MONTH is zero-based while newMonth is one-based, so a March event has
                // MONTH 2 and matches newMonth 3.
                return loadedCalendarEvents.filter { event ->
                    event.startTime.get(Calendar.MONTH) + 1 == newMonth
                            && event.startTime.get(Calendar.YEAR) == newYear
                }.toMutableList()
            }
        }

    private fun loadWeekViewEventsForTheInterval(
        mBoundService: SleepSessionServiceCallback,
        fromDateTime: DateTime, toDateTime: DateTime? = null) {

        // A null end is passed on as null, as the initial load from initializeWeekViewFromStart
        // does.
        val toDateString = toDateTime?.toString()
        // Captured now and compared on the UI thread, so results of a load started before a later
        // reload are dropped.
        val requestGeneration = loadGeneration
        val ongoingSleepSessionEvents =
            mBoundService.getActiveSleepSessions(MySingleton.usrConfigInfo!!)

        // Only the first ongoing session for this child is passed on.
        val ongoingChildSleepSession = ongoingSleepSessionEvents
            .filter { s -> s.childId == child.id }
            .firstOrNull()

        UserEventsUtil.getCachedUserEventsAsWeekViewEvents(
            requireContext(), child,
            ongoingChildSleepSession,
            object : AWSDynamoDBAsyncFetchCallback<List<WeekViewEvent>> {

                override fun onSuccessful(result: List<WeekViewEvent>?) {
                    if (result != null) {
                        // Results are applied on the UI thread; fetchedMonthYear advances only on
                        // a non-null result from the current generation.
                        ThreadUtils.runOnUiThread {
                        if (requestGeneration != loadGeneration) return@runOnUiThread
                        fetchedMonthYear = fromDateTime

                        // Updates UI with results
                        if (result.isNotEmpty() && context != null) {
                            // Appended rather than replaced, so each backward load extends the
                            // list the month listener filters.
                            loadedCalendarEvents.addAll(result
                                .filter { it.parvelEventType == UserEventType.SLEEP_SESSION.name }
                            )
                            mWeekView.notifyDataSetChanged()
                            // The details panel shows the last element of the list after this
                            // batch is added.
                            showEventInfo(loadedCalendarEvents.last())

                        }

                        loadingLayout.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(exception: Exception) {
                    Log.e(tag,"Could not load week view events from room database!",exception)
                }
            }, fromDateTime.toString(), toDateString
        )
    }

    private val listViewOnEventClickListener = object: AdapterView.OnItemClickListener {

        override fun onItemClick(
            adapterView: AdapterView<*>?,
            view: View?,
            position: Int,
            l: Long
        ) {
            // Rows that are not SleepSessionListItem, such as headers, do not open the editor.
            if (adapterView == null || adapterView.getItemAtPosition(position) !is SleepSessionListItem)
                return

            val sleepSessionItem = adapterView.getItemAtPosition(position) as SleepSessionListItem
            val intent = Intent(context, AddModifySleepSessionEventActivity::class.java)

            intent.putExtra(ConstantValue.POSIOTION, MySingleton.selectedChildPosition)
            // An item without an event id is the ongoing session, so the editor gets the
            // ongoing-session flag instead of an event id.
            if (sleepSessionItem.eventId != null)
                intent.putExtra(ConstantValue.USER_EVENT_ID, sleepSessionItem.eventId)
            else
                intent.putExtra(ConstantValue.EDIT_ONGOING_SLEEP_SESSION, true)

            startActivityForResult(intent, UPDATE_SLEEP_SESSION_RESULT)
        }

    }

    internal fun showEventInfo(event: WeekViewEvent) {
        // The session type is recovered from the event's color; a null type means nothing is
        // shown.
        val userEventType = SleepLogItemTypeHelper.getItemTypeByColor(
            event.color, requireContext())

        if (event.startDate != null && userEventType != null
            && event.parvelEventType == UserEventType.SLEEP_SESSION.name) {
            // The event's JSON payload is parsed into a SleepSessionEvent for the list item.
            val sleepSessionData = Gson().fromJson(
                event.parvelEventData,
                SleepSessionEvent::class.java)

            val sleepListItem = if (event.endDate == null) {
                SleepSessionListItem(
                    event.parvelEventId, requireContext(), child,
                    event.startDate!!, null, userEventType, sleepSessionData
                )
            } else {
                SleepSessionListItem(
                    event.parvelEventId, requireContext(), child,
                    event.startDate!!, event.endDate, userEventType, sleepSessionData
                )
            }
            singelEventList.divider = null
            singelEventList.adapter = HeaderListAdapter(
                requireContext(), listOf(sleepListItem))
            singelEventList.onItemClickListener = listViewOnEventClickListener
        }
    }

    internal fun initializeWeekViewFromStart(mBoundService: SleepSessionServiceCallback) {
        // Incremented before clearing so every load still pending is discarded when its result
        // arrives.
        loadGeneration++
        loadedCalendarEvents.clear()
        // On May 20 UTC this becomes May 1 and then Mar 1, so March, April and May are loaded with
        // no end date.
        var fromDateTime = DateTime(DateTimeZone.UTC).withTimeAtStartOfDay()
        fromDateTime = fromDateTime.withDate(fromDateTime.year, fromDateTime.monthOfYear, 1)
        //Preload the current monthYear and previous month year => Load data for the last two month
        fromDateTime = fromDateTime.minusMonths(2)
        loadWeekViewEventsForTheInterval(mBoundService, fromDateTime)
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
         * @return A new instance of fragment WeekViewFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            WeekViewFragment().apply {
                // Read back in onCreate into param1 and param2.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}

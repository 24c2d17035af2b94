/*
 * Lets the user create or edit one child's sleep session by choosing start and end times, adding
 * wake-up events, sleep attributes and notes, and showing a timeline of the session that is
 * fetched asynchronously. onCreate chooses one of three modes from the intent: a new session, a
 * stored event loaded through UserEventsUtil, or the ongoing session read from the bound
 * SleepSessionService. Loaded values are replayed through the same picker listeners that user
 * input goes through, so the same validation and timeline refresh apply. Every change to the times
 * or to the wake-up list ends in updateSleepTimeline. The timeLineUpdateStarted flag lets only one
 * fetch run at a time, and timelineEventFetchCallback clears that flag and fills in the list and
 * the total duration.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.mobile.auth.core.IdentityManager
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.google.android.material.button.MaterialButtonToggleGroup

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

import org.joda.time.DateTime
import org.joda.time.Interval

import garlatec.parvel2app.Config
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.SleepSessionDataContainer
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEventAttribute
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.model.sleeptimeline.EventDeleteCallback
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimeLineListAdapter
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineWakeupEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.SensorDataRequest
import garlatec.parvel2app.utils.SleepHistoryUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import garlatec.parvel2app.utils.TimeDurationUtil
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class AddModifySleepSessionEventActivity : AppCompatActivity() {
    /**
     * Log tag used by both fetch callbacks when a load fails.
     */
    val tag = "AddSleepSessAct"
    lateinit var startTimeText: TextView
    lateinit var endTimeText: TextView
    lateinit var endTimeImage: ImageView
    lateinit var startTimeImage: ImageView
    lateinit var customNotes: EditText
    lateinit var windowTitle: TextView
    lateinit var saveAddBtn: Button
    lateinit var loadingProgressLayout: RelativeLayout
    private lateinit var sleepHistoryMissingBtn: RelativeLayout
    /**
     * Display format for the start and end text views. It is only ever used to format, never to
     * parse, so the Date fields stay the source of truth.
     */
    val dateTimeFormat = SimpleDateFormat("d MMMM, yyyy HH:mm");
    lateinit var child: Child
    /**
     * Null means no start has been accepted yet. The start listener also resets it to null when a
     * start would fall after the end.
     */
    var startTime: Date? = null
    /**
     * Stays null for an ongoing session, whose upper bound is taken as the current time wherever a
     * bound is needed.
     */
    var endTime: Date? = null
    /**
     * Non-null only after a stored event has loaded. updateSleepTimeline uses this to tell the
     * edit-past-session mode apart from a new session.
     */
    var userEventRoom: UserEventRoom? = null
    /**
     * Wake-up entries shown on the timeline and passed to every timeline fetch. It is filtered in
     * place by clearWakeupEventsOutsideInterval whenever the session bounds change.
     */
    var wakeupEvents: MutableList<SleepSessionTimelineWakeupEvent> = mutableListOf()
    var sleepSession: SleepSessionDataContainer? = null
    var isEditingOngoingSleepSession: Boolean = false
    /**
     * Becomes true after the first successful timeline fetch. From then on, changes show the
     * loading overlay and request the full timeline instead of the one without alerts.
     */
    private var fullSleepSessionTimelineLoaded: Boolean = false
    /**
     * Guard held while a timeline fetch is in flight. An update requested meanwhile is dropped,
     * not queued.
     */
    private var timeLineUpdateStarted: Boolean = false
    /**
     * Accepts only a non-null start that is not later than now. For example, a start of 23:00 with
     * an end of 22:00 fails checkProperSessionStartEnd and is rejected, while a start with no end
     * yet is kept and triggers no timeline refresh.
     */
    private val startTimeListener: SlideDateTimeListener = object : SlideDateTimeListener() {
        override fun onDateTimeSet(date: Date?) {
            val currentTime = Calendar.getInstance()
            if (date != null && date.compareTo(currentTime.time) <= 0) {
                startTimeText.text = dateTimeFormat.format(date)
                startTime = date
                // In ongoing mode the start is accepted even when checkProperSessionStartEnd
                // fails, because there is no end to compare against.
                if (checkProperSessionStartEnd() || isEditingOngoingSleepSession) {
                    //Already set endtime
                    if (endTime != null || isEditingOngoingSleepSession) {
                        // An ongoing session has no end time, so wake-ups are trimmed against the
                        // current time instead of endTime.
                        if (isEditingOngoingSleepSession) clearWakeupEventsOutsideInterval(currentTime.time) else clearWakeupEventsOutsideInterval()
                        if (fullSleepSessionTimelineLoaded) loadingProgressLayout.visibility =
                            View.VISIBLE
                        updateSleepTimeline(fullSleepSessionTimelineLoaded)
                    }
                } else {
                    // The rejected value is discarded so later checks treat the start as unset.
                    // The text view keeps the rejected date.
                    startTime = null
                    showIncorrectDurationMessage()
                }
            } else {
                val dialog = CustomDialog()
                dialog.setErrorTitle(getString(R.string.invalid_sleep_session_duration))
                dialog.setErrorMessage(getString(R.string.start_time_sleep_session_cannot_be_future_time))
                dialog.setConfirmButtonText(getString(R.string.ok))
                dialog.show(supportFragmentManager, "wakeup_outside_interval")
            }
        }

        override fun onDateTimeCancel() {
        }
    }
    /**
     * Has no future-time check of its own. The end picker caps its choices at the moment it was
     * opened.
     */
    private val endTimeListener: SlideDateTimeListener = object : SlideDateTimeListener() {
        override fun onDateTimeSet(date: Date?) {
            if (date != null) {
                endTimeText.text = dateTimeFormat.format(date)
                endTime = date
                // A valid end trims wake-ups that now fall past it before the timeline is rebuilt.
                if (checkProperSessionStartEnd()) {
                    clearWakeupEventsOutsideInterval()
                    if (fullSleepSessionTimelineLoaded) loadingProgressLayout.visibility =
                        View.VISIBLE
                    updateSleepTimeline(fullSleepSessionTimelineLoaded)
                } else {
                    endTime = null
                    showIncorrectDurationMessage()
                }
            }
        }

        override fun onDateTimeCancel() {

        }
    }
    /**
     * Adds a wake-up only if it falls inside the session, which Joda's Interval treats as
     * including the start and excluding the end. The first branch covers sessions with both bounds
     * set; the second covers an ongoing session bounded by now.
     */
    private val wakeUpTimeSelectedListener: SlideDateTimeListener = object : SlideDateTimeListener() {
        override fun onDateTimeSet(date: Date?) {
            if (date != null && startTime != null && endTime != null) {
                if (Interval(DateTime(startTime!!), DateTime(endTime!!)).contains(DateTime(date))) {
                    // Each new entry gets a random UUID as its id, which is what the delete
                    // callback later matches on.
                    wakeupEvents.add( SleepSessionTimelineWakeupEvent(this@AddModifySleepSessionEventActivity,
                        UUID.randomUUID().toString(),date,child.id!!, wakeUpEventDeletedListener, true))
                    if (fullSleepSessionTimelineLoaded) loadingProgressLayout.visibility =
                            View.VISIBLE
                    updateSleepTimeline(fullSleepSessionTimelineLoaded)
                } else {
                    val dialog = CustomDialog()
                    dialog.setErrorTitle(getString(R.string.wake_up_event_could_not_be_added))
                    dialog.setErrorMessage(getString(R.string.the_wake_event_you_tried_to_add_is_outside_sleep_session_length))
                    dialog.setConfirmButtonText(getString(R.string.ok))
                    dialog.show(supportFragmentManager, "wakeup_outside_interval")
                }
            } else if (date != null && isEditingOngoingSleepSession && sleepSession != null ){
                // In this branch startTime has already been filled from the ongoing session by
                // initializeValuesFromOngoingSleepSession.
                if (Interval(DateTime(startTime!!), DateTime.now()).contains(DateTime(date))) {
                    wakeupEvents.add( SleepSessionTimelineWakeupEvent(this@AddModifySleepSessionEventActivity,
                            UUID.randomUUID().toString(),date,child.id!!, wakeUpEventDeletedListener, true))
                        if (fullSleepSessionTimelineLoaded) loadingProgressLayout.visibility =
                                View.VISIBLE
                    updateSleepTimeline(fullSleepSessionTimelineLoaded)
                } else {
                    val dialog = CustomDialog()
                    dialog.setErrorTitle(getString(R.string.wake_up_event_could_not_be_added))
                    dialog.setErrorMessage(getString(R.string.the_wake_event_you_tried_to_add_is_outside_sleep_session_length))
                    dialog.setConfirmButtonText(getString(R.string.ok))
                    dialog.show(supportFragmentManager, "wakeup_outside_interval")
                }
            }
        }

        override fun onDateTimeCancel() {

        }
    }
    /**
     * Removes the wake-up whose id matches and rebuilds the timeline. If no entry matches, or more
     * than one does, singleOrNull gives null and nothing changes.
     */
    private val wakeUpEventDeletedListener: EventDeleteCallback = object : EventDeleteCallback {
        override fun onEventDelete(eventId: String) {
            val deletedEvent = wakeupEvents.filter { it.eventId == eventId }.singleOrNull()
            if (deletedEvent != null) {
                wakeupEvents.remove(deletedEvent)
                if (fullSleepSessionTimelineLoaded) loadingProgressLayout.visibility =
                        View.VISIBLE
                updateSleepTimeline(fullSleepSessionTimelineLoaded)
            }
        }

    }
    /**
     * Binder of SleepSessionService, set while the connection is up and cleared when the service
     * disconnects.
     */
    var mBoundService: SleepSessionServiceCallback? = null
    //ServiceConnection for loading the values of the ongoing sleep session
    private val mConnection: ServiceConnection = object : ServiceConnection {
        @SuppressLint("SetTextI18n")
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            // Only one active session for this child is expected. If there is none, or several,
            // singleOrNull gives null and the activity closes.
            mBoundService = (service as SleepSessionServiceCallback)
            val allSleepSessions = mBoundService!!.getActiveSleepSessions(MySingleton.usrConfigInfo!!)
            val selectedSleepSession = allSleepSessions.singleOrNull { it.childId == child.id}
            if (selectedSleepSession != null) initializeValuesFromOngoingSleepSession(selectedSleepSession) else finish()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBoundService = null
        }
    }
    /**
     * Replays the ongoing session through the start and wake-up listeners, then copies its
     * attributes and comment. isEditingOngoingSleepSession is already true here, so the start
     * listener takes its ongoing path.
     */
    private fun initializeValuesFromOngoingSleepSession(sleepSession: SleepSession) {
        // Stored before the replay, so the updateSleepTimeline calls made inside it already have a
        // session to fetch for.
        this.sleepSession = sleepSession
        startTimeListener.onDateTimeSet(sleepSession.startTime)
        if (sleepSession.eventData.sleepEvents != null) {
            // Keeps only WAKE_UP events with a start time that parses to a moment between the
            // session start and now. Stored times are UTC strings that are converted to local
            // dates before use.
            for (alreadyExistingEvent in sleepSession.eventData.sleepEvents!!.filter{ it.eventType == SleepSessionUserEventType.WAKE_UP.name && it.startTime != null && Interval(
                    DateTime(startTime!!), DateTime.now()).contains(Config.TIMESTAMP_PARSER.parseDateTime(it.startTime))}) {
                wakeUpTimeSelectedListener.onDateTimeSet(Config.getStandardLocalTimeFromUTCString(alreadyExistingEvent.startTime!!))
            }
        }
        if (sleepSession.eventData.attributes != null) updateSelectedAttributes(sleepSession.eventData.attributes!!)
        customNotes.setText(sleepSession.eventData.comment)
        if (sleepSession.eventData.sleepEvents!=null) {
            // Every stored WAKE_UP event inside the session becomes a timeline entry with a fresh random id; the
            // delete callback matches on that id, not on anything stored in the event.
            wakeupEvents = sleepSession.eventData.sleepEvents!!.filter{ it.eventType == SleepSessionUserEventType.WAKE_UP.name && it.startTime != null && Interval(
                    DateTime(startTime!!), DateTime.now()).contains(Config.TIMESTAMP_PARSER.parseDateTime(it.startTime))}.map {
                SleepSessionTimelineWakeupEvent(this@AddModifySleepSessionEventActivity, UUID.randomUUID().toString(),
                        Config.getStandardLocalTimeFromUTCString(it.startTime!!), child.id!!, wakeUpEventDeletedListener, true)}.toMutableList()
        }
        // Explicitly asks for the full timeline. If a fetch started during the replay is still
        // running, the guard in updateSleepTimeline makes this call return at once.
        loadingProgressLayout.visibility = View.VISIBLE
        updateSleepTimeline(true)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sleep_session)
        // The result is set to OK up front, so every path that calls finish, including the back
        // button, reports OK to the caller.
        setResult(Activity.RESULT_OK, Intent())
        // The child position extra is mandatory. hasExtra is checked first, so the -1 default
        // below is never used.
        if (!intent.hasExtra(ConstantValue.POSIOTION)) throw Exception("Missing child position in intent!")
        val position = intent.getIntExtra(ConstantValue.POSIOTION, -1)
        //User config missing, cannot proceed
        if (MySingleton.usrConfigInfo == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // Only the first household is used, and position indexes its active children. A position
        // out of range throws here.
        val household: Household = MySingleton.usrConfigInfo!!.households.first()
        child = household.activeChildList.get(position)

        // Opens the start picker capped at the current time. It starts from the current start time
        // if one is set, otherwise from now.
        val startTimeClickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {

                val maxDateTimeCustomSleepSession = Date()
                val initialDateTimeCustomSleepSession: Date =
                        when (startTime) {
                            null -> {
                                // If startsleep is null set next slide to current time
                                maxDateTimeCustomSleepSession
                            }
                            else -> {
                                // set next slide time to set start sleep time
                                startTime as Date
                            }
                        }
                SlideDateTimePicker.Builder(supportFragmentManager)
                        .setListener(startTimeListener)
                        .setInitialDate(initialDateTimeCustomSleepSession)
                        .setMaxDate(maxDateTimeCustomSleepSession)
                        .setIs24HourTime(true)
                        .setTheme(1)
                        .build()
                        .show()
            }
        }
        loadingProgressLayout = findViewById(R.id.loadingLayout)
        customNotes = findViewById(R.id.custom_notes_et)
        startTimeText = findViewById(R.id.startTime)
        startTimeText.setOnClickListener(startTimeClickListener)
        startTimeImage = findViewById(R.id.startTimeImg)
        startTimeImage.setOnClickListener(startTimeClickListener)
        endTimeText = findViewById(R.id.endTime)
        // Same picker as for the start, fed into endTimeListener and also capped at the moment of
        // opening.
        val endTimeClickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {

                val maxDateTimeCustomSleepSession = Date()
                val initialDateTimeCustomSleepSession: Date =
                        when (endTime) {
                            null -> {
                                // If endTime is null set next slide to current time
                                maxDateTimeCustomSleepSession
                            }
                            else -> {
                                // set next slide time to set end sleep time
                                endTime as Date
                            }
                        }
                SlideDateTimePicker.Builder(supportFragmentManager)
                        .setListener(endTimeListener)
                        .setInitialDate(initialDateTimeCustomSleepSession)
                        .setMaxDate(maxDateTimeCustomSleepSession)
                        .setIs24HourTime(true)
                        .setTheme(1)
                        .build()
                        .show()
            }

        }
        endTimeText.setOnClickListener(endTimeClickListener)
        endTimeImage = findViewById(R.id.endTimeImg)
        endTimeImage.setOnClickListener(endTimeClickListener)
        windowTitle = findViewById(R.id.tv_title)
        val backBtn = findViewById<ImageView>(R.id.iv_exit)
        backBtn.setOnClickListener { finish() }
        saveAddBtn = findViewById(R.id.btn_ok)
        // The activity and household are handed over at construction time.
        saveAddBtn.setOnClickListener(object : SaveClickListener(this, household) {})

        sleepHistoryMissingBtn = findViewById(R.id.sleep_alert_history_missing_btn)
        sleepHistoryMissingBtn.setOnClickListener {
            val dialog = CustomDialog()
            dialog.setErrorTitle(getString(R.string.sleep_history_not_recorded))
            dialog.setErrorMessage(getString(R.string.start_sleep_session_with_devices_to_see_history))
            dialog.setConfirmButtonText(getString(R.string.ok))
            dialog.show(supportFragmentManager, "sleep_history_missing")
        }
        val wakeBtn = findViewById<RelativeLayout>(R.id.add_wakeup_btn)
        val wakeText = findViewById<TextView>(R.id.wake_up_heading_tv)
        wakeText.text = getString(R.string.did_child_wake_up,child.name)
        val addWakeupButton = findViewById<TextView>(R.id.add_wakeup_tv)
        addWakeupButton.text =  getString(R.string.add_child_woke_up_event,child.name)

        // The wake-up picker is capped at the session end, or at the current time for an ongoing
        // session. It only opens once both a start and that bound exist.
        wakeBtn.setOnClickListener {
            var dateTimeForDynamicSleepSession = endTime
            if (isEditingOngoingSleepSession && sleepSession != null) {
                dateTimeForDynamicSleepSession = Calendar.getInstance().time
            }
            if (startTime != null && dateTimeForDynamicSleepSession != null)
                SlideDateTimePicker.Builder(supportFragmentManager)
                        .setListener(wakeUpTimeSelectedListener)
                        .setInitialDate(dateTimeForDynamicSleepSession)
                        .setMaxDate(dateTimeForDynamicSleepSession) // Just current date for ongoing
                        .setIs24HourTime(true)
                        .setTheme(1)
                        .build()
                        .show()
        }
        //Load event if it's set in intent
        if (intent.hasExtra(ConstantValue.USER_EVENT_ID)) {
            UserEventsUtil.getEvents( this,
                    listOf(intent.getStringExtra(ConstantValue.USER_EVENT_ID)),userEventLoadedCallback)
            val btnDelete = findViewById<ImageView>(R.id.btn_delete)
            btnDelete.visibility = View.VISIBLE
            // The delete button is only shown and wired when an existing event is being edited.
            btnDelete.setOnClickListener(object : DeleteClickListener(this, household) {})
        } else if (intent.hasExtra(ConstantValue.EDIT_ONGOING_SLEEP_SESSION) && intent.getBooleanExtra(ConstantValue.EDIT_ONGOING_SLEEP_SESSION, false) ) {
            //Prepare window for ongoing sleep session editing
            isEditingOngoingSleepSession = true
            endTimeImage.visibility = View.GONE
            sleepHistoryMissingBtn.visibility = View.GONE

            endTimeText.text = getString(R.string.sleep_session_ongoing)
            // An empty listener replaces the end picker, so an ongoing session cannot be given an
            // end time here.
            endTimeText.setOnClickListener { }

            this.saveAddBtn.setText(getString(R.string.save))
            this.windowTitle.setText(getString(R.string.view_modify_sleep_session))
            // Values arrive later through mConnection once the service binds.
            doBindService()
        }

    }
    /**
     * Fills the screen from the stored event. Start is replayed before end, so the start listener
     * sees no end and skips the refresh, and the end listener then validates the pair and starts
     * the first timeline fetch.
     */
    private val userEventLoadedCallback = object :  AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>> {
        override fun onSuccessful(result: List<UserEventRoom>?) {
            if (result !=null && result.isNotEmpty()) {
                // single() throws if the lookup returns more than one event for the id.
                userEventRoom = result.single()
                val parsedEvent = userEventRoom!!.eventParsed(SleepSessionEvent::class.java)!!
                val startTime = Config.getStandardLocalTimeFromUTCString(parsedEvent.startTime)
                // A stored session is expected to have an end time; the !! throws if it is
                // missing.
                val endTime = Config.getStandardLocalTimeFromUTCString(parsedEvent.endTime!!)
                startTimeListener.onDateTimeSet(startTime)
                endTimeListener.onDateTimeSet(endTime)
                if (parsedEvent.sleepEvents != null) {
                    // Only WAKE_UP events inside the loaded start and end are replayed. Each one
                    // goes through wakeUpTimeSelectedListener, so it gets a fresh id and the
                    // delete callback.
                    for (alreadyExistingEvent in parsedEvent.sleepEvents!!.filter{it.eventType == SleepSessionUserEventType.WAKE_UP.name
                            && it.startTime != null
                            && Interval(DateTime(this@AddModifySleepSessionEventActivity.startTime!!), DateTime(this@AddModifySleepSessionEventActivity.endTime!!)).contains(Config.TIMESTAMP_PARSER.parseDateTime(it.startTime))}) {
                        wakeUpTimeSelectedListener.onDateTimeSet(Config.getStandardLocalTimeFromUTCString(alreadyExistingEvent.startTime!!))
                    }

                }
                if (parsedEvent.attributes != null) updateSelectedAttributes(parsedEvent.attributes!!)
                // Starts the separate sensor-data load for the session's devices, if the event
                // carries one.
                loadSleepSession(parsedEvent)
                customNotes.setText(parsedEvent.comment)
                saveAddBtn.setText(getString(R.string.save))
                windowTitle.setText(getString(R.string.view_modify_sleep_session))
            }
        }

        // A failed load is only logged. The screen stays in new-session mode with empty fields.
        override fun onFailure(exception: Exception) {
            Log.e(tag,"Could not load sleepEvents!",exception)
        }

    }
    /**
     * Maps each stored attribute name onto a toggle button, sleep location in one group and how
     * the child woke in the other. Names that match no case are ignored.
     */
    private fun updateSelectedAttributes(attributes: List<String>) {
                for (attribute in attributes) {
            val selectSpaceToggleGroup = findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup)
            val selectWakeUpToggleGroup = findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup1)
            when (attribute) {
                SleepSessionEventAttribute.LOCATION_CRIB.name -> {
                    selectSpaceToggleGroup.check(R.id.crib_selected_btn)
                }
                SleepSessionEventAttribute.LOCATION_COSLEEP.name -> {
                    selectSpaceToggleGroup.check(R.id.bed_selected_btn)
                }
                SleepSessionEventAttribute.LOCATION_STROLLER.name -> {
                    selectSpaceToggleGroup.check(R.id.stroller_selected_btn)
                }
                SleepSessionEventAttribute.SLEEP_WOKE_UP_ITSELF.name -> {
                    selectWakeUpToggleGroup.check(R.id.natural_wakeup_selected_btn)
                }
                SleepSessionEventAttribute.SLEEP_PARENT_WOKE_UP.name -> {
                    selectWakeUpToggleGroup.check(R.id.parent_wakeup_selected_btn)
                }
            }
        }

    }

    /**
     * Loads sensor data only when the event has a measurement window and a device list. The window
     * is clamped to the event's own bounds, so measurements from 20:00 to 07:30 with an event from
     * 20:30 to 07:00 are requested from 20:30 to 07:00.
     */
    fun loadSleepSession(sleepSessionEvent: SleepSessionEvent) {
        if (sleepSessionEvent.measureSessionStartTime != null && sleepSessionEvent.measureSessionEndTime != null && sleepSessionEvent.sleepDevices != null) {
            loadingProgressLayout.visibility = View.VISIBLE
            // Recorded measurements exist, so the hint saying history was not recorded is hidden.
            sleepHistoryMissingBtn.visibility = View.GONE
            var measureSessionStartTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEvent.measureSessionStartTime!!)
            var measureSessionEndTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEvent.measureSessionEndTime!!)

            val eventStartTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEvent.startTime)
            val eventEndTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEvent.endTime!!)

            if(measureSessionStartTime < eventStartTime){
                measureSessionStartTime = eventStartTime
            }
            if(measureSessionEndTime > eventEndTime){
                measureSessionEndTime = eventEndTime
            }


            // Device ids are resolved against every household's device list. Ids with no match
            // produce no request and are dropped by mapNotNull.
            val sensorDataRequests = sleepSessionEvent.sleepDevices!!.mapNotNull { device -> MySingleton.usrConfigInfo?.households?.flatMap { it.deviceList }?.find{
                it.id == device}?.run {SensorDataRequest(this,
                    Config.getStandardTimeUTCString(measureSessionStartTime) ,
                    Config.getStandardTimeUTCString(measureSessionEndTime))}}
            // Sends all requests in one execute call. The results go to SleepSessionLoadCallback
            // together with the event's start and end.
            AWSDynamoUtils.Companion.AsyncDynamoDBSensorDataFetcherConverter(SleepSessionLoadCallback(this,eventStartTime,eventEndTime,sleepSessionEvent),
                eventStartTime).execute(sensorDataRequests)
        }
    }
    /**
     * Returns false only when both times are set and the end is strictly before the start. Equal
     * times, or either time unset, count as valid.
     */
    fun checkProperSessionStartEnd(): Boolean {
        if (startTime != null && endTime != null) {
            if (endTime!!.before(startTime)) {
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }
    /**
     * Shared error dialog used when either listener rejects a time because it would make the
     * duration negative.
     */
    fun showIncorrectDurationMessage() {
        val dialog = CustomDialog()
        dialog.setErrorTitle(getString(R.string.invalid_sleep_session_duration))
        dialog.setErrorMessage(getString(R.string.duration_of_sleep_session_cannot_be_negative))
        dialog.setConfirmButtonText(getString(R.string.ok))
        dialog.show(supportFragmentManager, "wakeup_outside_interval")
    }
    /**
     * Keeps only wake-ups from the start (inclusive) up to the given bound or endTime (exclusive).
     * With a start of 22:00 and an end of 06:00, wake-ups at 23:15 and 06:00 become just 23:15. If
     * the start or the bound is missing, the list is left unchanged.
     */
    private fun clearWakeupEventsOutsideInterval(customComparisonDate: Date? = null) {
        val dateToComp = if (customComparisonDate != null) customComparisonDate else endTime
        if (startTime != null && dateToComp != null) {
            wakeupEvents = wakeupEvents.filter { Interval(DateTime(startTime!!), DateTime(dateToComp)).contains(
                    DateTime(it.eventTime!!)) }.toMutableList()
        }
    }
    /**
     * BIND_AUTO_CREATE starts the service if needed. The ongoing session is read in
     * onServiceConnected, not here.
     */
    private fun doBindService() {
        val intent = Intent(this, SleepSessionService::class.java)
        bindService(
            intent,
            mConnection,
            Context.BIND_AUTO_CREATE
        )

    }
    /**
     * The service is unbound only if it was bound for ongoing session editing.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isEditingOngoingSleepSession) {
            unbindService(mConnection)
        }

    }
    /**
     * Hides the list, the total and the wake-up controls, and reuses the offline text view as a
     * white italic tap-to-expand hint. The icon's listener is reassigned on each call, so
     * collapseTimeline and expandTimeline toggle back and forth.
     */
    private fun collapseTimeline() {
        val killAppImageView = findViewById<ImageView>(R.id.expandTimelineImg)
        killAppImageView.setOnClickListener {
            killAppImageView.setImageResource(R.drawable.ic_expand_less)
            expandTimeline()
        }
        killAppImageView.visibility = View.VISIBLE
        val notAvailableOffline = findViewById<TextView>(R.id.not_available_in_offline_mode_tv)
        notAvailableOffline.visibility = View.VISIBLE
        notAvailableOffline.setText(getString(R.string.tap_to_expand))
        // Tapping anywhere on the timeline container also expands it. expandTimeline does not
        // remove this listener.
        findViewById<RelativeLayout>(R.id.sessionTimeline).setOnClickListener{expandTimeline()}
        notAvailableOffline.setTextColor(getColor(R.color.colorWhite))
        notAvailableOffline.setTypeface(null, Typeface.ITALIC)
        val list = findViewById<ListView>(R.id.list)
        list.visibility = View.GONE
        val textSum = findViewById<TextView>(R.id.sleepTotalDurationTxt)
            textSum.visibility = View.GONE
        val wakeBtn = findViewById<RelativeLayout>(R.id.add_wakeup_btn)
        val wakeText = findViewById<TextView>(R.id.wake_up_heading_tv)
            wakeText.visibility = View.GONE
        wakeBtn.visibility = View.GONE
    }
    /**
     * Undoes collapseTimeline by hiding the hint and showing the list, the total and the wake-up
     * controls, then rewires the icon to collapse again.
     */
    private fun expandTimeline() {
        val killAppImageView = findViewById<ImageView>(R.id.expandTimelineImg)
        killAppImageView.setOnClickListener {
            killAppImageView.setImageResource(R.drawable.ic_expand_more)
            collapseTimeline()
        }
        val notAvailableOffline = findViewById<TextView>(R.id.not_available_in_offline_mode_tv)
        notAvailableOffline.visibility = View.GONE
        val list = findViewById<ListView>(R.id.list)
        list.visibility = View.VISIBLE
        val textSum = findViewById<TextView>(R.id.sleepTotalDurationTxt)
        textSum.visibility = View.VISIBLE
        val wakeBtn = findViewById<RelativeLayout>(R.id.add_wakeup_btn)
        val wakeText = findViewById<TextView>(R.id.wake_up_heading_tv)
        wakeText.visibility = View.VISIBLE
        wakeBtn.visibility = View.VISIBLE
    }
    /**
     * Rebuilds the timeline unless a fetch is already running. When
     * IdentityManager.getDefaultIdentityManager() returns null, it shows the offline notice
     * instead and hides the duration and wake-up controls.
     */
    fun updateSleepTimeline(loadFullTimeline: Boolean) {
        if (timeLineUpdateStarted) return
        if (IdentityManager.getDefaultIdentityManager() == null) {
            loadingProgressLayout.visibility = View.GONE
            val notAvailableOffline = findViewById<TextView>(R.id.not_available_in_offline_mode_tv)
            notAvailableOffline.visibility = View.VISIBLE
            val parentLinearLayout =  findViewById<RelativeLayout>(R.id.sessionTimeline)
            parentLinearLayout.visibility = View.VISIBLE
            val textSum = findViewById<TextView>(R.id.sleepTotalDurationTxt)
            textSum.visibility = View.GONE
            val wakeBtn = findViewById<RelativeLayout>(R.id.add_wakeup_btn)
            val wakeText = findViewById<TextView>(R.id.wake_up_heading_tv)
            wakeText.visibility = View.GONE
            wakeBtn.visibility = View.GONE

        } else {
            // Collapsing happens only before the first successful load, and only when a stored or
            // ongoing session is being edited. A new session keeps its timeline open.
            if (!fullSleepSessionTimelineLoaded && (userEventRoom != null || isEditingOngoingSleepSession))
                //Make timeline collapsible if editing past or ongoing sleep session
                collapseTimeline()
            val finalSleepSession = sleepSession
            // For a new or stored session, the full timeline with alerts needs session data and a
            // completed earlier load; otherwise the lighter variant that takes the start, end and
            // session directly is used.
            if (startTime != null && !isEditingOngoingSleepSession) {
                timeLineUpdateStarted = true
                if (finalSleepSession != null  && loadFullTimeline) {
                    SleepHistoryUtil.getSleepTimelineItems(this, finalSleepSession,
                        timelineEventFetchCallback, wakeupEvents, startTime, endTime)
                } else SleepHistoryUtil.getSleepTimelineItemsWithoutAlerts(this, startTime!!, endTime,
                        finalSleepSession, timelineEventFetchCallback, wakeupEvents)
            } else if (isEditingOngoingSleepSession && finalSleepSession != null) {
                timeLineUpdateStarted = true
                    SleepHistoryUtil.getSleepTimelineItems(this,finalSleepSession,
                            timelineEventFetchCallback, wakeupEvents,startTime)
            }
        }
    }
    /**
     * Clears the in-flight guard first, so the next change can fetch again. A null result leaves
     * the loading overlay and the list as they were.
     */
    private val timelineEventFetchCallback = object : AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>> {
        override fun onSuccessful(result: ArrayList<SleepSessionTimelineEvent>?) {
            timeLineUpdateStarted = false
            if (result !=null) {
                loadingProgressLayout.visibility = View.GONE
                val sessionListview = findViewById<ListView>(R.id.list)
                sessionListview.adapter = SleepSessionTimeLineListAdapter(this@AddModifySleepSessionEventActivity, result)
                sessionListview.divider = null
                sessionListview.isNestedScrollingEnabled = false
                // For an ongoing session the duration runs up to now.
                val curEndTime = if (endTime != null) endTime else Calendar.getInstance().time
                // Paused time is taken off the total. For example, 22:00 to 06:00 is 28800 s, and
                // 900000 ms of pause removes 900 s, leaving 27900 s.
                val totalDuration = SleepHistoryUtil.getSleepDurationSeconds(startTime, curEndTime!!).run {
                    if (sleepSession != null) {
                        return@run this - (SleepSessionUtil.getSleepSessionPausedDurationMillis(sleepSession!!,
                                startTime, endTime) / 1000).toInt()
                    }
                    return@run this
                }
                val durationString = TimeDurationUtil.getDurationString(this@AddModifySleepSessionEventActivity, totalDuration.toLong())
                val textSumCount = findViewById<TextView>(R.id.sleepTotalDurationTxt)
                textSumCount.text = durationString
                val parentLinearLayout =  findViewById<RelativeLayout>(R.id.sessionTimeline)
                parentLinearLayout.visibility = View.VISIBLE
                // Marks the first full load done, which switches later refreshes to the overlay
                // and to the full timeline.
                fullSleepSessionTimelineLoaded = true

            }
        }

        // Resets the guard and hides the overlay so the user can retry by changing a value. The
        // error is only logged.
        override fun onFailure(exception: Exception) {
            timeLineUpdateStarted = false
            loadingProgressLayout.visibility = View.GONE
            Log.e(tag,"Could not update sleep session timeline: ${exception.message}",exception)
        }

    }
}

/*
 * Validates the chosen start and end times and gathers the checked location and wake-up toggle
 * buttons into attribute names. It then saves the sleep session in one of two ways. A finished
 * session is serialised with Gson into a SleepSessionEvent and written through UserEventsUtil,
 * either into the activity's existing UserEventRoom or into a new row stored back on the activity;
 * SleepSessionSaveCallback receives the outcome. An ongoing session is updated in place on
 * activity.sleepSession and handed to the bound service. The save button is disabled and animated
 * first, so every path that stays on screen re-enables it and stops the animation.
 */
package garlatec.parvel2app.activity

import android.view.View
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.gson.Gson
import java.util.Calendar
import java.util.UUID
import kotlin.jvm.internal.Ref
import garlatec.parvel2app.Config
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEventAttribute
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.ToastUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.UserEventsUtil

internal open class SaveClickListener(
        val activity: AddModifySleepSessionEventActivity,
        val household: Household) : View.OnClickListener {
    override fun onClick(view: View) {
        // disable save button
        activity.saveAddBtn.isEnabled = false
        // start progress bar
        UIHelper.startProgressAnimationButton(activity, activity.saveAddBtn)
        // Times are checked before anything is built. When both times are set, they must pass
        // checkProperSessionStartEnd. When either is missing, saving is only allowed for an
        // ongoing session; for example, an ongoing session with a start but no end passes. Each
        // rejection restores the button before returning.
        activity.let {
            if (it.startTime != null && it.endTime != null) {
                if (!it.checkProperSessionStartEnd()) {
                    it.showIncorrectDurationMessage()
                    // enable save button
                    it.saveAddBtn.isEnabled = true
                    // stop progress bar
                    UIHelper.stopProgressAnimationButton(it.saveAddBtn)
                    return@onClick
                }
            } else if (!it.isEditingOngoingSleepSession) {
                it.showIncorrectDurationMessage()
                // enable save button
                it.saveAddBtn.isEnabled = true
                // stop progress bar
                UIHelper.stopProgressAnimationButton(it.saveAddBtn)
                return@onClick
            }
        }
        // collect selected sleep location and wake-up attributes
        val attributes = ArrayList<String>()
        // Each checked button in the first group maps to one location attribute, and ids not
        // listed in the when are ignored. For example, with crib and stroller checked the list is
        // [LOCATION_CRIB, LOCATION_STROLLER].
        val toggleGroup = activity.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup)
        for (id in toggleGroup.checkedButtonIds) {
            when (id) {
                R.id.crib_selected_btn ->
                    attributes.add(SleepSessionEventAttribute.LOCATION_CRIB.name)
                R.id.bed_selected_btn ->
                    attributes.add(SleepSessionEventAttribute.LOCATION_COSLEEP.name)
                R.id.stroller_selected_btn ->
                    attributes.add(SleepSessionEventAttribute.LOCATION_STROLLER.name)
            }
        }
        // Wake-up attributes are appended after the locations, so the list keeps the group order.
        val toggleGroup1 = activity.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup1)
        for (id in toggleGroup1.checkedButtonIds) {
            when (id) {
                R.id.natural_wakeup_selected_btn -> attributes.add(SleepSessionEventAttribute.SLEEP_WOKE_UP_ITSELF.name)
                R.id.parent_wakeup_selected_btn -> attributes.add(SleepSessionEventAttribute.SLEEP_PARENT_WOKE_UP.name)
            }
        }
        // Analytics only: this fires whenever wake-up events exist, before either save path runs.
        if (activity.wakeupEvents.isNotEmpty()) {
            MySingleton.firebaseAnalytics.logEvent(
                    "wake_up_added_sleep_session",
                    MySingleton.attributionSource?.bundle)
        }
        // Computed before the branch but used only by the finished-session path, both for the
        // event and for the row's start time.
        val eventStartTimeString = Config.getStandardTimeUTCString(activity.startTime!!)
        if (!activity.isEditingOngoingSleepSession) {
            // collect wake-up events
            val sleepSessionEvents = ArrayList<SleepSessionUserEvent>()
            // Wake-ups are rebuilt from the activity's list on every save. Each becomes a WAKE_UP
            // entry with a UTC start time and no end.
            for (wakeupEvent in activity.wakeupEvents) {
                val eventStartTime = wakeupEvent.eventTime
                val eventStartTimeReadable = Config.getStandardTimeUTCString(eventStartTime!!)
                val sleepSessionEventType = SleepSessionUserEventType.WAKE_UP.name
                val sleepSessionEvent = SleepSessionUserEvent(
                        eventStartTimeReadable,
                        null,
                        sleepSessionEventType)
                sleepSessionEvents.add(sleepSessionEvent)
            }
            val eventEndTimeString = Config.getStandardTimeUTCString(activity.endTime!!)
            // Gson returns null here when there is no existing row or its eventData is null. That
            // selects a brand-new event below.
            val tmpSleepSessionEvent = Gson().fromJson(activity.userEventRoom?.eventData, SleepSessionEvent::class.java)
            val sleepSessionEvent: SleepSessionEvent
            sleepSessionEvent = if (tmpSleepSessionEvent == null) {
                // create sleep session event
                SleepSessionEvent(eventStartTimeString, eventEndTimeString, null, null,
                        attributes, activity.customNotes.text.toString(), sleepSessionEvents)
            } else { // old one can have event data --> paused, woke up
                // For an existing row, the measurement start and end and the sleepDevices are
                // carried over from the stored JSON. Times, attributes, comment and wake-ups are
                // replaced, and any stored pause or wake-up entries are not kept.
                SleepSessionEvent(eventStartTimeString, eventEndTimeString,
                        tmpSleepSessionEvent.measureSessionStartTime, tmpSleepSessionEvent.measureSessionEndTime,
                        attributes, activity.customNotes.text.toString(), sleepSessionEvents,
                        tmpSleepSessionEvent.sleepDevices)
            }
            // Handed to SleepSessionSaveCallback. It is true only when a new row is created below.
            val isNewSleepSession = Ref.BooleanRef()
            isNewSleepSession.element = false
            val jsonEventData = Gson().toJson(sleepSessionEvent)
            // Updating keeps the same row and id. It clears isSynchronized so the change is sent
            // again, and stamps a new entry time.
            if (activity.userEventRoom != null) {
                activity.userEventRoom!!.apply {
                    entryTimeStamp = Config.getStandardTimeUTCString()
                    isSynchronized = false
                    eventStartTime = eventStartTimeString
                    eventData = jsonEventData
                }
                MySingleton.firebaseAnalytics.logEvent(
                        "old_sleep_session_updated",
                        MySingleton.attributionSource?.bundle)
            } else {
                MySingleton.firebaseAnalytics.logEvent(
                        "custom_sleep_session_created",
                        MySingleton.attributionSource?.bundle)
                isNewSleepSession.element = true
                // A new row gets a random UUID and the selected child's id. It is stored on the
                // activity so the save call below and any later save use it.
                val userEvent = UserEventRoom(UUID.randomUUID().toString(),
                        Config.getStandardTimeUTCString(),
                        activity.child.id!!,
                        UserEventType.SLEEP_SESSION.toString(),
                        jsonEventData,
                        eventStartTimeString,
                        false,
                        false)
                activity.userEventRoom = userEvent
            }
            // Analytics only, logged when the notes field is not empty.
            if (!sleepSessionEvent.comment.isNullOrEmpty()) {
                MySingleton.firebaseAnalytics.logEvent(
                        "custom_note_added_sleep_session",
                        MySingleton.attributionSource?.bundle)
            }
            // save sleep session in room and synchronise with aws
            UserEventsUtil.logNewOrUpdateUserEvent(activity,
                    activity.userEventRoom!!, household,
                    SleepSessionSaveCallback(activity, isNewSleepSession))
        } else {
            // ongoing session: update attributes, comment, sleep events and start time
            if (activity.sleepSession != null && activity.isEditingOngoingSleepSession) {
                // 1. get pause events
                val tmpSleepSessionEvents: List<SleepSessionUserEvent>
                // Only pauses that have already started are kept: events are filtered to
                // SLEEP_SESSION_PAUSED entries whose UTC start, converted to local time, is at or
                // before now. For example, at 12:00 the list [PAUSED 10:00, WAKE_UP 10:30, PAUSED
                // tomorrow] keeps only the 10:00 pause. Old WAKE_UP entries are dropped, and the
                // activity's current wake-ups are appended next.
                if (activity.sleepSession!!.eventData.sleepEvents != null) {
                    val startTimeLimit = Calendar.getInstance().time
                    tmpSleepSessionEvents = ArrayList(activity.sleepSession!!.eventData.sleepEvents!!
                            .filter { (it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name)
                                    && Config.getStandardLocalTimeFromUTCString(it.startTime!!) <= startTimeLimit })
                } else {
                    tmpSleepSessionEvents = ArrayList()
                }
                // 2. get current woke up events
                val sleepSessionEvents = ArrayList(tmpSleepSessionEvents)
                for (wakeupEvent in activity.wakeupEvents) {
                    val eventStartTime = wakeupEvent.eventTime
                    val eventStartTimeReadable = Config.getStandardTimeUTCString(eventStartTime!!)
                    val sleepSessionEventType = SleepSessionUserEventType.WAKE_UP.name
                    val sleepSessionEvent = SleepSessionUserEvent(
                            eventStartTimeReadable,
                            null,
                            sleepSessionEventType)
                    sleepSessionEvents.add(sleepSessionEvent)
                }
                // 3. update attributes, comment, sleep events, measurement start and start time
                activity.sleepSession!!.eventData.attributes = attributes
                activity.sleepSession!!.eventData.comment = activity.customNotes.text.toString()
                if (activity.sleepSession!!.eventData.comment != null
                        && !activity.sleepSession!!.eventData.comment.isNullOrEmpty()) {
                    MySingleton.firebaseAnalytics.logEvent(
                            "custom_note_added_sleep_session",
                            MySingleton.attributionSource?.bundle)
                }
                activity.sleepSession!!.eventData.sleepEvents = sleepSessionEvents
                // set measurement session start time
                if (activity.sleepSession!!.eventData.measureSessionStartTime == null) {
                    // The session's original start is saved as the measurement start only when
                    // none is set. This happens before startTime is overwritten with the edited
                    // value, so later edits keep the first start.
                    activity.sleepSession!!.eventData.measureSessionStartTime =
                             Config.getStandardTimeUTCString(activity.sleepSession!!.startTime)
                }
                activity.sleepSession!!.startTime = activity.startTime!!
                // update service
                if (activity.mBoundService != null) {
                    // The edited session is handed over and the screen closed only when a service
                    // is bound. Without one, or without a sleepSession, nothing is saved, and the
                    // button is re-enabled and its animation stopped below.
                    activity.mBoundService!!.synchronizeSleepSession(activity.sleepSession!! as SleepSession)
                    ToastUtil.showToastMessage(activity, activity.getString(R.string.sleep_session_updated))
                    MySingleton.firebaseAnalytics.logEvent("ongoing_sleep_session_updated",
                            MySingleton.attributionSource?.bundle)
                    activity.finish()
                    return
                }
            }
            // enable save button
            activity.saveAddBtn.isEnabled = true
            // stop progress bar
            UIHelper.stopProgressAnimationButton(activity.saveAddBtn)
        }
    }
}

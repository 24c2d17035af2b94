/*
 * Turns stored and live sleep-session data into display items: day-grouped list entries for a
 * sleep history and a newest-first timeline for a single session. getSleepTimelineItems starts an
 * AsyncTask whose background step adds an end event, then the output of
 * getSleepSessionNotificationEvents, then a start event, and hands the list to the callback on the
 * main thread. getSleepSessionNotificationEvents groups alarms into five-minute bins and turns
 * each bin into alert events. For each bin after the first, it also adds a summary event built
 * from the previous bin's motion and sound bar entries. It then adds pause, resume and wake-up
 * events and sorts everything by time, newest first. The session's alarm and bar-entry lists are
 * read inside synchronized blocks, and only the filtered copies are used after that.
 */
package garlatec.parvel2app.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat
import garlatec.parvel2app.Config
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.SensorDataType
import garlatec.parvel2app.dataobjects.SleepSessionDataContainer
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.model.HeaderListItem
import garlatec.parvel2app.model.Item
import garlatec.parvel2app.model.SleepLogItemType
import garlatec.parvel2app.model.SleepLogListItem
import garlatec.parvel2app.model.SleepSessionListItem
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEndEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineInformationalEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineNotificationEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelinePauseEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineResumeEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineStartEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineWakeupEvent
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback

/**
 * Only companion functions are declared here, with no instance state, so callers use them as
 * SleepHistoryUtil.name(...).
 */
class SleepHistoryUtil {
    companion object {
        private val tag = "SleepHistUtil"

        /**
         * Adds up to two parts: the active session's elapsed seconds until now, and the closed
         * start-to-end interval when both bounds are given. With all defaults it returns 0.
         * Example: an active session that started 600 s ago plus a closed interval of 5400 s gives
         * 6000. Seconds.secondsBetween truncates partial seconds and is negative if the end comes
         * before the start.
         */
        fun getSleepDurationSeconds(sleepSessionStartTime : Date? = null, sleepSessionEndTime : Date? = null, activeSleepSession: SleepSession? = null) : Int {
            val sleepDurationsInSeconds = mutableListOf<Int>()
            activeSleepSession?.let {
                val ongoingStartTimeJoda = DateTime(it.startTime)
                // Now is read on each call, so the ongoing part grows between calls.
                val nowTimeJoda = DateTime()
                val durationOngoingSession = Seconds.secondsBetween(ongoingStartTimeJoda, nowTimeJoda)
                sleepDurationsInSeconds.add(durationOngoingSession.seconds)
            }

            // Both bounds are required; if either is null, the closed interval adds nothing.
            if(sleepSessionStartTime != null && sleepSessionEndTime != null) {
                val sessionStartTimeJoda = DateTime(sleepSessionStartTime)
                val sessionEndTimeJoda = DateTime(sleepSessionEndTime)
                val duration = Seconds.secondsBetween(sessionStartTimeJoda, sessionEndTimeJoda)
                sleepDurationsInSeconds.add(duration.seconds)
            }

            return sleepDurationsInSeconds.sum()
        }

        /**
         * Walks backward one day at a time, starting the day before toDateExclusive. Each day gets
         * a header, then the active session if it started that day, then an optional past-events
         * header, then that day's log entries in ascending start order. The range 0..numberOfDays
         * is inclusive, so numberOfDays = 2 with toDateExclusive on day D covers D-1, D-2 and D-3.
         */
        fun getSleepHistoryListViewItems(context: Context, child: Child, sleepLogEntries: List<UserEventRoom>, activeSleepSession: SleepSession?, toDateExclusive: DateTime, numberOfDays : Int, showOngoingHistoricHeader: Boolean = false) : List<Item> {
            val now = DateTime.now()

            // The time of day is carried along, but only year, month and day are ever compared.
            var fromDateInclusive = toDateExclusive.minusDays(1)
            val dateFormat = DateTimeFormat.forPattern("EEE MMMM d, yyyy")

            val returnListViewItems : MutableList<Item> = mutableListOf()

            for(i in 0..numberOfDays) {
                // With showOngoingHistoricHeader set, every day gets the same ongoing header in
                // place of a date header, plus a past-events header after the active item.
                if(!showOngoingHistoricHeader) {
                    // Matches on calendar fields in DateTime's default zone. The day equal to now
                    // is labelled with the today string instead of a date.
                    if(fromDateInclusive.year == now.year && fromDateInclusive.monthOfYear == now.monthOfYear && fromDateInclusive.dayOfMonth == now.dayOfMonth) {
                        returnListViewItems.add(HeaderListItem(context.getString(R.string.today)))
                    } else {
                        val formattedDateString = fromDateInclusive.toString(dateFormat)
                        // Uppercases only the first character of the locale-formatted text and
                        // keeps the rest as produced.
                        val listHeaderDateString = "${formattedDateString[0].toUpperCase()}${formattedDateString.substring(1)}"
                        returnListViewItems.add(HeaderListItem(listHeaderDateString))
                    }
                } else {
                    returnListViewItems.add(HeaderListItem(context.getString(R.string.sleep_session_ongoing)))
                }

                activeSleepSession?.let {
                    val ongoingStartTimeJoda = DateTime(it.startTime)
                    // The active session appears only under the day its start time falls on.
                    if(ongoingStartTimeJoda.year == fromDateInclusive.year && ongoingStartTimeJoda.monthOfYear == fromDateInclusive.monthOfYear && ongoingStartTimeJoda.dayOfMonth == fromDateInclusive.dayOfMonth) {
                        // A stopped, unpaused session is shown as finished. Otherwise it is shown
                        // as ongoing with no end. The id is null because this item does not come
                        // from the log.
                        val ongoingListItem = if(it.stopTime != null && !it.sleepSessionPaused) {
                            SleepSessionListItem(null, context, child, it.startTime, it.stopTime, SleepLogItemType.SLEEP_SESSION, it.eventData)
                        } else {
                            SleepSessionListItem(null, context, child, it.startTime, null, SleepLogItemType.ONGOING_SLEEP_SESSION, it.eventData)
                        }
                        returnListViewItems.add(ongoingListItem)
                    }
                }

                if(showOngoingHistoricHeader) {
                    returnListViewItems.add(HeaderListItem(context.getString(R.string.past_events)))
                }

                // Each entry is parsed again for every day in the loop. An entry whose event data
                // parses to null throws here because of the !! operator.
                sleepLogEntries.filter {
                    val sleepSessionEventData = it.eventParsed(SleepSessionEvent::class.java)!!
                    val sessionStartTimeJoda = Config.TIMESTAMP_PARSER.parseDateTime(sleepSessionEventData.startTime)
                    (sessionStartTimeJoda.year == fromDateInclusive.year && sessionStartTimeJoda.monthOfYear == fromDateInclusive.monthOfYear && sessionStartTimeJoda.dayOfMonth == fromDateInclusive.dayOfMonth)
                }.sortedBy { it.eventStartTime }.forEach {
                    val sleepSessionEventData = it.eventParsed(SleepSessionEvent::class.java)!!

                    val sessionStartTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEventData.startTime)
                    // A null endTime throws, so every log entry must be a closed session.
                    val sessionEndTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEventData.endTime!!)
                    // The raw eventData is decoded again with Gson, and that separate object is
                    // passed to the item.
                    val eventData = Gson().fromJson(it.eventData, SleepSessionEvent::class.java)
                    returnListViewItems.add(SleepSessionListItem(it.eventId, context, child, sessionStartTime, sessionEndTime, SleepLogItemType.SLEEP_SESSION, eventData))
                }

                // Steps one day back for the next header.
                fromDateInclusive = fromDateInclusive.minusDays(1)
            }

            return returnListViewItems
        }

        /**
         * Runs synchronously, with no alarm processing. It builds a newest-first list: an end
         * event (from sleepSessionEndTime, else from the container, else none), then the wake-ups,
         * then the start event. It calls onSuccessful on the calling thread and never calls
         * onFailure.
         */
        fun getSleepTimelineItemsWithoutAlerts(context: Context, sleepSessionStartTime: Date, sleepSessionEndTime: Date?, sleepSession: SleepSessionDataContainer? = null, awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>>, wakeUpEvents: List<SleepSessionTimelineWakeupEvent>) {
            val timelineItems = mutableListOf<SleepSessionTimelineEvent>()

            if(sleepSessionEndTime != null) {
                val finalSessionEndTimeEvent: SleepSessionTimelineEvent = SleepSessionTimelineEndEvent(context, sleepSessionEndTime)
                timelineItems.add(finalSessionEndTimeEvent)
            } else if(sleepSession != null) {
                val finalSessionEndTimeEvent: SleepSessionTimelineEvent = SleepSessionTimelineEndEvent(context, sleepSession)
                timelineItems.add(finalSessionEndTimeEvent)
            }

            // Wake-ups are sorted newest first so they match the list's order between end and
            // start.
            timelineItems.addAll(wakeUpEvents.sortedByDescending { it.eventTime })

            val initialSessionStartTimeEvent: SleepSessionTimelineEvent = SleepSessionTimelineStartEvent(sleepSessionStartTime)
            timelineItems.add(initialSessionStartTimeEvent)

            awsDynamoDBAsyncFetchCallback.onSuccessful(ArrayList(timelineItems))
        }

        /**
         * Each call creates and runs a new AsyncTask, so the result reaches the callback later on
         * the main thread, not before this returns.
         */
        fun getSleepTimelineItems(context: Context, sleepSession: SleepSessionDataContainer?, awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>>, wakeUpEvents: List<SleepSessionTimelineWakeupEvent>? = null, newStartTime: Date? = null, newEndTime: Date? = null) {
            AsyncTimelineListViewItemGenerator(context, sleepSession, awsDynamoDBAsyncFetchCallback, wakeUpEvents, newStartTime, newEndTime).execute()
        }

        /**
         * The end bound is newEndTime or stopTime for a stopped, unpaused session; in every other
         * case it is Config's current local time. Alarms are binned up to that bound. Pause/resume
         * pairs and wake-ups follow, and the combined list is returned sorted by eventTime, newest
         * first.
         */
        fun getSleepSessionNotificationEvents(context: Context, sleepSession: SleepSessionDataContainer, wakeUpEvents: List<SleepSessionTimelineWakeupEvent>?, newStartTime: Date? = null, newEndTime: Date? = null): List<SleepSessionTimelineEvent> {
            // The resulting bound is a java.util.Date and is also passed to
            // includePausedEventInTimeline.
            val sessionEndTimeJoda = if (sleepSession.stopTime != null && !sleepSession.sleepSessionPaused) {
                if(newEndTime != null) {
                    newEndTime // Override with the new end time provided
                } else {
                    sleepSession.stopTime!!
                }
            } else Config.getStandardLocalTime()

            // The capacity of 50 is only a sizing hint; the list still grows past it.
            val timelineNotificationEvents = ArrayList<SleepSessionTimelineEvent>(50)

            if(sleepSession.alarmList.isNotEmpty()) {
                // Matching alarms are copied while holding alarmList's monitor. All later bin
                // filtering uses only this copy.
                val alarmsFilteredSynchronized = synchronized(sleepSession.alarmList) {
                    // Window rules: with no newStartTime, keep alarms at or after the session
                    // start. With only newStartTime, keep alarms from it. With both, keep alarms
                    // in the half-open range [newStartTime, newEndTime). A newEndTime without
                    // newStartTime is not applied here.
                    val alarmsFiltered = if(newStartTime == null) {
                        sleepSession.alarmList.filter{ it.timestamp >= sleepSession.startTime }.toMutableList()
                    } else if(newEndTime == null) {
                        sleepSession.alarmList.filter { it.timestamp >= newStartTime }.toMutableList()
                    } else {
                        sleepSession.alarmList.filter { it.timestamp >= newStartTime && it.timestamp < newEndTime }.toMutableList()
                    }


                    if(alarmsFiltered.size > 1) {
                        alarmsFiltered.sortByDescending { it.timestamp }
                    }

                    alarmsFiltered
                }


                // Bins start at newStartTime or at the session start. Because the loop runs while
                // the bin start is at or before the end bound, the last bin may reach past it.
                // Example: start 22:00:00 and end 22:12:00 give bins at 22:00, 22:05 and 22:10,
                // and 22:15 stops the loop.
                var binStartTime = newStartTime?.time ?: sleepSession.startTime.time
                // Alarms are grouped into bins of this size in ms
                val intervalWindowMS = 1000L*60*5 // 5 minutes
                var binEndTime = binStartTime + intervalWindowMS
                // The summary events of a bin are built from the bar entries of the bin before it
                var previousBinStartTime = binStartTime

                while(binStartTime <= sessionEndTimeJoda.time) {
                    // Motion alarms in the half-open bin are ordered newest first. One event is
                    // placed at the newest alarm's time, with a count when there is more than one.
                    val motionsAlarms = alarmsFilteredSynchronized.filter { it.alarmSensorType == SensorDataType.MOTION && it.timestamp.time >= binStartTime && it.timestamp.time < binEndTime }.sortedByDescending { it.timestamp }
                    val motionAlertsEvents = ArrayList<SleepSessionTimelineEvent>(5)
                    if(motionsAlarms.isNotEmpty()) {
                        val motionsAlarmsSize = motionsAlarms.size

                        if(motionsAlarmsSize > 1) {
                            val motionMultipleAlertEvent = SleepSessionTimelineNotificationEvent(motionsAlarms.first().timestamp, context.getString(R.string.number_of_motion_alerts, motionsAlarmsSize))
                            motionAlertsEvents.add(motionMultipleAlertEvent)
                        } else {
                            val motionSingleAlertEvent = SleepSessionTimelineNotificationEvent(motionsAlarms.first().timestamp, context.getString(R.string.motion_detected))
                            motionAlertsEvents.add(motionSingleAlertEvent)
                        }
                    }

                    // Same rule for sound alarms: one event per bin, at the newest alarm's time.
                    val soundAlarms = alarmsFilteredSynchronized.filter { it.alarmSensorType == SensorDataType.AUDIO && it.timestamp.time >= binStartTime && it.timestamp.time < binEndTime }.sortedByDescending { it.timestamp }
                    val audioAlertsEvents = ArrayList<SleepSessionTimelineEvent>(5)
                    if(soundAlarms.isNotEmpty()) {
                        val soundAlarmsSize = soundAlarms.size

                        if(soundAlarmsSize > 1) {
                            val audioMultipleAlertEvent = SleepSessionTimelineNotificationEvent(soundAlarms.first().timestamp, context.getString(R.string.number_of_sound_alerts, soundAlarmsSize))
                            audioAlertsEvents.add(audioMultipleAlertEvent)
                        } else {
                            val audioSingleAlertEvent = SleepSessionTimelineNotificationEvent(soundAlarms.first().timestamp, context.getString(R.string.sound_detected))
                            audioAlertsEvents.add(audioSingleAlertEvent)
                        }
                    }


                    // decimal format
                    val df = DecimalFormat("#0")

                    // Because the list is newest first, last() is the oldest alarm and first() the
                    // newest. So recentTemperature below holds the oldest alarm's rounded value
                    // and oldestTemperature the newest's.
                    val temperatureAlarms = alarmsFilteredSynchronized.filter { it.alarmSensorType == SensorDataType.TEMPERATURE && it.timestamp.time >= binStartTime && it.timestamp.time < binEndTime }.sortedByDescending { it.timestamp }
                    val temperatureAlertsEvents = ArrayList<SleepSessionTimelineEvent>(5)
                    if(temperatureAlarms.isNotEmpty()) {
                        val temperatureAlarmsSize = temperatureAlarms.size

                        if(temperatureAlarmsSize > 1) {
                            // Math.round of the value gives a long. A null value throws because of
                            // the !! operator.
                            val recentTemperature = df.format(Math.round(temperatureAlarms.last().value!!))
                            val oldestTemperature = df.format(Math.round(temperatureAlarms.first().value!!))
                            // When the two end values differ, each event counts the alarms that
                            // round to that value and sits at the oldest such alarm. Values in
                            // between are not counted. Example: rounded values 24, 23, 22 (newest
                            // first) give one event for 22 and one for 24; the 23 alarm appears in
                            // neither.
                            if(recentTemperature != oldestTemperature) {
                                val recentTemperatureAlarms = temperatureAlarms.filter { df.format(Math.round(it.value!!)) == recentTemperature }
                                val oldestTemperatureAlarms = temperatureAlarms.filter { df.format(Math.round(it.value!!)) == oldestTemperature }

                                val temperatureSingleAlertEvent1 = SleepSessionTimelineNotificationEvent(recentTemperatureAlarms.last().timestamp, context.getString(R.string.number_of_alerts_last_temperature, recentTemperatureAlarms.size, recentTemperature))
                                temperatureAlertsEvents.add(temperatureSingleAlertEvent1)

                                val temperatureSingleAlertEvent2 = SleepSessionTimelineNotificationEvent(oldestTemperatureAlarms.last().timestamp, context.getString(R.string.number_of_alerts_last_temperature, oldestTemperatureAlarms.size, oldestTemperature))
                                temperatureAlertsEvents.add(temperatureSingleAlertEvent2)
                            } else {
                                // All alarms round to the same value: one event at the oldest
                                // alarm's time, with the total count.
                                val temperatureMultipleAlertEvent = SleepSessionTimelineNotificationEvent(temperatureAlarms.last().timestamp, context.getString(R.string.number_of_alerts_last_temperature, temperatureAlarmsSize, oldestTemperature))
                                temperatureAlertsEvents.add(temperatureMultipleAlertEvent)
                            }
                        } else {
                            // A single alarm is reported with its own rounded temperature and
                            // timestamp.
                            val temperatureString = df.format(Math.round(temperatureAlarms.first().value!!))
                            val temperatureSingleAlertEvent = SleepSessionTimelineNotificationEvent(temperatureAlarms.first().timestamp, context.getString(R.string.temperature_at, temperatureString))
                            temperatureAlertsEvents.add(temperatureSingleAlertEvent)
                        }
                    }

                    // BIN INTERVAL SUMMARY EVENTS (SHARED STATES):
                    val allIntervalEvents = ArrayList<SleepSessionTimelineEvent>(15)

                    allIntervalEvents.addAll(motionAlertsEvents)
                    allIntervalEvents.addAll(audioAlertsEvents)
                    allIntervalEvents.addAll(temperatureAlertsEvents)

                    // Summaries are made only for bins after the first that have at least one
                    // alert. They describe the previous bin's bar entries, not this bin's.
                    if(previousBinStartTime != binStartTime && allIntervalEvents.isNotEmpty()) {
                        allIntervalEvents.sortByDescending { it.eventTime }
                        // After the descending sort, first() is the newest alert of this bin
                        // across all three sensor types.
                        val lastAlertEvent = allIntervalEvents.first()

                        if(lastAlertEvent.eventTime != null) {
                            val intervalBetweenEventsEndTime = lastAlertEvent.eventTime!!

                            // Minutes between the bin start and its most recent alert
                            val binIntervalMinutes = (intervalBetweenEventsEndTime.time - binStartTime) / 60000

                            // To make sure these will always be equal or more than 1
                            val binIntervalMinutesNormalized = if (binIntervalMinutes == 0L) {
                                1L
                            } else {
                                binIntervalMinutes
                            }

                            // Bar entries are placed in seconds since the session start
                            val intervalBetweenEventsStartTimeJoda = ((previousBinStartTime - sleepSession.startTime.time) / 1000).toFloat()
                            val intervalBetweenEventsEndTimeJodaSecondsDiff = ((binStartTime - sleepSession.startTime.time) / 1000).toFloat()

                            // Both the motion and sound lists are read while holding the motion
                            // list's monitor.
                            val (intervalMotionBarEntries, intervalSoundBarEntries) = synchronized(sleepSession.motionBarEntries) {
                                Pair(sleepSession.motionBarEntries.filter { it.x >= intervalBetweenEventsStartTimeJoda && it.x < intervalBetweenEventsEndTimeJodaSecondsDiff },
                                        sleepSession.soundBarEntries.filter { it.x >= intervalBetweenEventsStartTimeJoda && it.x < intervalBetweenEventsEndTimeJodaSecondsDiff })
                            }

                            // Integer division gives the sound rate per minute. The flag is set
                            // above 5. Example: 18 entries over a normalized 3 minutes gives 6, so
                            // it is set.
                            val tooManySoundAreas = (0 > intervalSoundBarEntries.size / binIntervalMinutesNormalized || 5 < intervalSoundBarEntries.size / binIntervalMinutesNormalized)

                            // Motion areas per minute: 0 to 5 are few, 6 and 7 are some, anything else is many
                            val motionAreasPerMinute = intervalMotionBarEntries.size / binIntervalMinutesNormalized
                            // When tooFewMotionAreas is false, the rate is at least 6, so
                            // tooManyMotionAreas then holds only above 7. Example: 16 entries over
                            // 2 minutes gives 8 and the many branch; 13 over 2 gives 6 and the
                            // some branch.
                            val tooFewMotionAreas = (0 <= motionAreasPerMinute && 5 >= motionAreasPerMinute)
                            val tooManyMotionAreas = (5 > motionAreasPerMinute || 7 < motionAreasPerMinute)

                            // Takes the first entry in list order from each window.
                            val firstSoundInInterval = intervalSoundBarEntries.firstOrNull()
                            val firstMotionInInterval = intervalMotionBarEntries.firstOrNull()
                            // The start is whichever first entry has the smaller x, with motion
                            // winning ties. It is turned back into a Date as x seconds × 1000 plus
                            // the session start, with fractional seconds dropped. With no entries
                            // at all, it is one millisecond before the bin start.
                            val intervalStartDate = if(firstMotionInInterval != null && (firstSoundInInterval == null || firstSoundInInterval.x >= firstMotionInInterval.x)) {
                                Date(firstMotionInInterval.x.toLong()*1000L + sleepSession.startTime.time)
                            } else if(firstSoundInInterval != null) {
                                Date(firstSoundInInterval.x.toLong()*1000L + sleepSession.startTime.time)
                            } else Date(binStartTime - 1)

                            // Motion wording is chosen by rate: above 7 is many, 6–7 is some, 0–5
                            // is few. Few is used only when the window holds motion entries. The
                            // sound qualifier is chosen in order: a rate above 5 gives "some
                            // sound", a rate above 1 gives "low sound", otherwise motion is
                            // reported alone.
                            if(sleepSession.motionBarEntries.size != 0) {
                                if(!tooFewMotionAreas) {
                                    if(tooManyMotionAreas) {
                                        if(tooManySoundAreas) {
                                            val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.some_sound_many_motions_detected))
                                            allIntervalEvents.add(sleepStateSummaryEvent)
                                        } else if(sleepSession.soundBarEntries.size != 0 && (intervalSoundBarEntries.size / binIntervalMinutesNormalized) > 1) {
                                            val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.many_motions_low_sound_detected))
                                            allIntervalEvents.add(sleepStateSummaryEvent)
                                        } else {
                                            val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.many_motions_detected))
                                            allIntervalEvents.add(sleepStateSummaryEvent)
                                        }
                                    } else {
                                        if(tooManySoundAreas) {
                                            val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.some_sound_and_motions_detected))
                                            allIntervalEvents.add(sleepStateSummaryEvent)
                                        } else if(sleepSession.soundBarEntries.size != 0 && (intervalSoundBarEntries.size / binIntervalMinutesNormalized) > 1) {
                                            val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.some_motions_low_sound_detected))
                                            allIntervalEvents.add(sleepStateSummaryEvent)
                                        } else {
                                            val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.some_motions_detected))
                                            allIntervalEvents.add(sleepStateSummaryEvent)
                                        }
                                    }
                                } else if(intervalMotionBarEntries.isNotEmpty()) {
                                    // Few motions
                                    if(tooManySoundAreas) {
                                        val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.some_sound_few_motions_detected))
                                        allIntervalEvents.add(sleepStateSummaryEvent)
                                    } else if((sleepSession.soundBarEntries.size != 0 && (intervalSoundBarEntries.size / binIntervalMinutesNormalized) > 1)) {
                                        // Not too many sound bars!
                                        val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.low_sound_few_motions_detected))
                                        allIntervalEvents.add(sleepStateSummaryEvent)
                                    } else {
                                        val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.few_motions_detected))
                                        allIntervalEvents.add(sleepStateSummaryEvent)
                                    }
                                }
                            }

                            // Sound-only summary, used when the window or the whole session has no
                            // motion entries. A rate of 2–5 per minute gives "low sound", above 5
                            // gives "some sound", and 0–1 adds nothing.
                            if((sleepSession.motionBarEntries.size == 0 || intervalMotionBarEntries.isEmpty()) && sleepSession.soundBarEntries.size != 0) {
                                if((intervalSoundBarEntries.size / binIntervalMinutesNormalized) > 1) {
                                    if(tooManySoundAreas) {
                                        val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.some_sound_detected))
                                        allIntervalEvents.add(sleepStateSummaryEvent)
                                    } else {
                                        val sleepStateSummaryEvent = SleepSessionTimelineInformationalEvent(intervalStartDate, context.getString(R.string.low_sound_detected))
                                        allIntervalEvents.add(sleepStateSummaryEvent)
                                    }
                                }
                            }
                        }
                    }

                    // Drops bin events earlier than the effective start. Every event must have a
                    // non-null eventTime here.
                    if(newStartTime != null) {
                        timelineNotificationEvents.addAll(allIntervalEvents.filter { it.eventTime!! >= newStartTime })
                    } else {
                        timelineNotificationEvents.addAll(allIntervalEvents.filter { it.eventTime!! >= sleepSession.startTime })
                    }

                    // Moves the window forward one bin; the current bin becomes the source window
                    // for the next summary.
                    previousBinStartTime = binStartTime
                    binStartTime = binEndTime
                    binEndTime += intervalWindowMS
                }
            }


            // Pause, resume and wake-up events are added only when the session has a non-null
            // sleepEvents list. If it is null, a caller-supplied wakeUpEvents list is also left
            // out.
            sleepSession.eventData.sleepEvents?.let {
                val pausedSleepEvents = it.filter {
                    // Keeps only closed pauses whose start lies inside the effective window; see
                    // includePausedEventInTimeline.
                    it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name && includePausedEventInTimeline(sleepSession.startTime, sessionEndTimeJoda, newStartTime, newEndTime, it)
                }

                pausedSleepEvents.forEach {
                    // Ids are random, so the same pause gets different ids on each call.
                    val sessionPauseId = UUID.randomUUID().toString()
                    val sessionPauseTime = Config.getStandardLocalTimeFromUTCString(it.startTime!!)
                    val timelinePauseEvent: SleepSessionTimelinePauseEvent = SleepSessionTimelinePauseEvent(context, sessionPauseId, sessionPauseTime)
                    timelineNotificationEvents.add(timelinePauseEvent)

                    val sessionResumeId = UUID.randomUUID().toString()
                    val sessionResumeTime = Config.getStandardLocalTimeFromUTCString(it.endTime!!)
                    // With newEndTime set, the resume is shown only if it comes strictly before
                    // that end. The pause itself is still shown.
                    if(newEndTime != null) {
                        if(newEndTime > sessionResumeTime) {
                            val timelineResumeEvent: SleepSessionTimelineResumeEvent = SleepSessionTimelineResumeEvent(context, sessionResumeId, sessionResumeTime)
                            timelineNotificationEvents.add(timelineResumeEvent)
                        }
                    } else {
                        val timelineResumeEvent: SleepSessionTimelineResumeEvent = SleepSessionTimelineResumeEvent(context, sessionResumeId, sessionResumeTime)
                        timelineNotificationEvents.add(timelineResumeEvent)
                    }
                }

                // With no wake-ups supplied, every WAKE_UP sleep event is converted without any
                // time filter. A supplied list is added as is.
                if(wakeUpEvents == null) {
                    val wakeUpEvents = it.filter { it.eventType == SleepSessionUserEventType.WAKE_UP.name }
                    wakeUpEvents.forEach {
                        val wakeUpId = UUID.randomUUID().toString()
                        val wakeUpTime = Config.getStandardLocalTimeFromUTCString(it.startTime!!)
                        val timelineWakeUpEvent: SleepSessionTimelineWakeupEvent = SleepSessionTimelineWakeupEvent(context, wakeUpId, wakeUpTime, sleepSession.childId)
                        timelineNotificationEvents.add(timelineWakeUpEvent)
                    }
                } else {
                    timelineNotificationEvents.addAll(wakeUpEvents)
                }
            }

            // One descending sort merges bin events, pauses, resumes and wake-ups into a single
            // newest-first order.
            if(timelineNotificationEvents.size > 1) {
                timelineNotificationEvents.sortByDescending { it.eventTime }
            }

            return timelineNotificationEvents
        }

        /**
         * Returns true only when the pause start lies in [start, end) and the pause has an
         * endTime. newStartTime and newEndTime override the session bounds. Example: a 22:00–23:00
         * window includes a closed pause starting at 22:59 but not one starting at 23:00. A null
         * startTime throws.
         */
        fun includePausedEventInTimeline(sleepSessionStartTime: Date, sleepSessionEndTime: Date, newStartTime: Date?, newEndTime: Date?, pausedEvent: SleepSessionUserEvent) : Boolean {
            val finalStartTime = if(newStartTime != null) {
                newStartTime
            } else {
                sleepSessionStartTime
            }

            val finalEndTime = if(newEndTime != null) {
                newEndTime
            } else {
                sleepSessionEndTime
            }

            val pausedStartTime = Config.getStandardLocalTimeFromUTCString(pausedEvent.startTime!!)

            return (pausedStartTime.time >= finalStartTime.time && pausedStartTime.time < finalEndTime.time) && pausedEvent.endTime != null
        }

        /**
         * Lists the items whose start falls on the same calendar day as calendarCurrentDate. An
         * active session comes first, as an ongoing item with no end, followed by matching log
         * sessions in list order.
         */
        fun getSleepLogViewItems(context: Context, child: Child, activeSleepSession: SleepSession?, calendarCurrentDate: Calendar) : List<Item> {
            val sleepLog : List<UserEventRoom> = listOf()

            val returnListViewItems : MutableList<Item> = mutableListOf()

            activeSleepSession?.let {
                // The calendar uses the default locale and time zone; only YEAR, MONTH and
                // DAY_OF_MONTH are compared.
                val activeSleepSessionCalendar = Calendar.getInstance(Locale.getDefault())
                activeSleepSessionCalendar.time = it.startTime

                if(activeSleepSessionCalendar.get(Calendar.YEAR) == calendarCurrentDate.get(Calendar.YEAR) && activeSleepSessionCalendar.get(Calendar.MONTH) == calendarCurrentDate.get(Calendar.MONTH) && activeSleepSessionCalendar.get(Calendar.DAY_OF_MONTH) == calendarCurrentDate.get(Calendar.DAY_OF_MONTH)) {
                    val sessionOngoingDashboardItem = SleepLogListItem(context, true, it.startTime, null, calendarCurrentDate)
                    returnListViewItems.add(sessionOngoingDashboardItem)
                }
            }

            // Each entry needs parseable event data with both startTime and endTime; a null in any
            // of them throws.
            sleepLog.forEach {
                val sleepSessionEventData = it.eventParsed(SleepSessionEvent::class.java)!!

                // Dashboard item
                val sessionStartTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEventData.startTime!!)
                val sessionEndTime = Config.getStandardLocalTimeFromUTCString(sleepSessionEventData.endTime!!)

                val sleepSessionCalendar = Calendar.getInstance(Locale.getDefault())
                sleepSessionCalendar.time = sessionStartTime
                if(sleepSessionCalendar.get(Calendar.YEAR) == calendarCurrentDate.get(Calendar.YEAR) && sleepSessionCalendar.get(Calendar.MONTH) == calendarCurrentDate.get(Calendar.MONTH) && sleepSessionCalendar.get(Calendar.DAY_OF_MONTH) == calendarCurrentDate.get(Calendar.DAY_OF_MONTH)) {
                    val sessionDashboardItem = SleepLogListItem(context, false, sessionStartTime, sessionEndTime, calendarCurrentDate)
                    returnListViewItems.add(sessionDashboardItem)
                }
            }

            return returnListViewItems
        }

        /**
         * Carries its inputs into a single background run. An AsyncTask instance can be executed
         * only once, so getSleepTimelineItems makes a new one for each call. caughtException is
         * set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground finishes.
         */
        private class AsyncTimelineListViewItemGenerator(private val context: Context, private val sleepSession: SleepSessionDataContainer?, private val awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>>, private val wakeUpEvents: List<SleepSessionTimelineWakeupEvent>? = null, private val newStartTime: Date? = null, private val newEndTime: Date? = null) : AsyncTask<Void, Void, ArrayList<SleepSessionTimelineEvent>?>() {
            private val tag = "AsyncDataFetcher"
            private var caughtException : Exception? = null

            /**
             * Order is end event, then the notification events (already newest first), then the
             * start event, so the list stays newest first. A null sleepSession yields an empty
             * list and a success. Any exception yields null and stores the exception.
             */
            override fun doInBackground(vararg params: Void?): ArrayList<SleepSessionTimelineEvent>? {
                try {
                    val timelineItems = ArrayList<SleepSessionTimelineEvent>()

                    sleepSession?.let {
                        if(newEndTime != null) {
                            // newEndTime, when given, replaces the container's own end for the end
                            // event.
                            val finalSessionEndTimeEvent: SleepSessionTimelineEvent = SleepSessionTimelineEndEvent(context, newEndTime)
                            timelineItems.add(finalSessionEndTimeEvent)
                        } else {
                            val finalSessionEndTimeEvent: SleepSessionTimelineEvent = SleepSessionTimelineEndEvent(context, it)
                            timelineItems.add(finalSessionEndTimeEvent)
                        }

                        val notificationEvents: List<SleepSessionTimelineEvent> = getSleepSessionNotificationEvents(context, it, wakeUpEvents, newStartTime, newEndTime)
                        timelineItems.addAll(notificationEvents)

                        if(newStartTime == null) {
                            val initialSessionStartTimeEvent: SleepSessionTimelineEvent = SleepSessionTimelineStartEvent(it.startTime)
                            timelineItems.add(initialSessionStartTimeEvent)
                        } else {
                            val initialSessionStartTimeEvent: SleepSessionTimelineEvent = SleepSessionTimelineStartEvent(newStartTime)
                            timelineItems.add(initialSessionStartTimeEvent)
                        }
                    }

                    return timelineItems
                } catch (e : Exception) {
                    caughtException = e
                    Log.e(tag, "Could not fetch sensor data from dynamoDB.", e)
                }

                return null
            }

            /**
             * Runs on the main thread. Sends the result, which may be empty, to onSuccessful, or
             * sends the stored exception to onFailure.
             */
            override fun onPostExecute(result: ArrayList<SleepSessionTimelineEvent>?) {
                super.onPostExecute(result)
                if(caughtException == null) {
                    awsDynamoDBAsyncFetchCallback.onSuccessful(result)
                } else {
                    awsDynamoDBAsyncFetchCallback.onFailure(caughtException!!)
                }
            }
        }
    }
}

/*
 * Keeps the service's in-memory sleep sessions in step with measure sessions received from the
 * backend, and draws the ongoing notification for them. startStopSleepSessionFromMeasureSession
 * parses the session's event JSON and sends it to the start or stop path. Starting adds a
 * SleepSession to the helper's active list, attaches the child's device monitors, fetches sensor
 * data and brings the service to the foreground. Stopping moves the container to the stopped list,
 * releases devices no other session uses and syncs user events. The helper's session lists,
 * monitors, SNS listeners and isRunningForeground flag are shared state changed in place, and
 * every notification uses SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID, so each one replaces
 * the last.
 */
package garlatec.parvel2app.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import org.joda.time.DateTime
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import garlatec.parvel2app.CloudMonitor
import garlatec.parvel2app.Config
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.SleepSessionBroadcastReceiver
import garlatec.parvel2app.SleepSessionCallback
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceHelper
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.SensorDataEntry
import garlatec.parvel2app.dataobjects.SleepSessionDataContainer
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import garlatec.parvel2app.utils.aws.AWSSNSUtil

/**
 * Holds no state of its own: every function lives in the companion object and works on the
 * SleepSessionServiceHelper or SleepSessionService passed in.
 */
class SleepSessionUtil {

    companion object {
        /**
         * Log tag used by the start path and by the sensor-data fetch callbacks below.
         */
        var tag: String = "sleepSessUtil"

        /**
         * Shared by every SleepSession built in startSleepSessionFromMeasureSession; its
         * requestReadRSSI body is empty, so RSSI read requests from those sessions do nothing.
         */
        private val onlineSleepSessCallback = object : SleepSessionCallback {
            override fun requestReadRSSI(sleepSession: SleepSession) {}
        }

        /**
         * Ends the child's active session once its measure session has ended remotely.
         * measureSession.endTime must be non-null, because the !! throws otherwise. Nothing
         * happens if the child has no active container or has more than one, since singleOrNull
         * returns null in both cases.
         */
        fun stopSleepSessionFromMeasureSession(measureSession: MeasureSession, sleepSessionServiceHelper: SleepSessionServiceHelper) {
            val activeSleepSessions = sleepSessionServiceHelper.activeSleepSessions
            val stoppedSleepSessions = sleepSessionServiceHelper.stoppedSleepSessions
            var sleepSessionContainer = activeSleepSessions
                    .filter { container -> container.childId == measureSession.childId }
                    .singleOrNull()
            if (sleepSessionContainer != null) {
                activeSleepSessions.remove(sleepSessionContainer)
                sleepSessionContainer.stopTime = Config.getStandardLocalTimeFromUTCString(measureSession.endTime!!)
                // Any earlier stopped entry for the same child is dropped before this one is
                // added, so the stopped list keeps only the newest container per child.
                stoppedSleepSessions.removeAll(stoppedSleepSessions.filter { sleepSessionDataContainer -> sleepSessionDataContainer.childId == measureSession.childId})
                stoppedSleepSessions.add(sleepSessionContainer)
                // Update the notifications:
                if (activeSleepSessions.size == 0 && sleepSessionServiceHelper.isRunningForeground) {
                    // Only the last session to stop takes the service out of the foreground; while
                    // other sessions still run, the notification is left unchanged here.
                    NotificationUtil.stopBackgroundServiceAndClearNotification(sleepSessionServiceHelper.service)
                    sleepSessionServiceHelper.isRunningForeground = false
                }
                // activityRef is optional, so the UI is told only when an activity is attached and
                // the child info is known.
                val child = sleepSessionContainer.latestChildInfo
                if (child != null) {
                    sleepSessionServiceHelper.service.activityRef?.stopSleepSessionUI(child)
                }
                // Freeing the unlinked devices to be used with other sleep sessions
                // later on
                val attachedDevices = sleepSessionContainer.getAttachedDevices()
                // A device attached to this session stays in use if any remaining active session
                // also has it attached; only the others are released. Example: this session holds
                // devices A and B and another active session holds B, so only A's monitors are
                // reset.
                val devicesNotUsed = attachedDevices.filter {
                    device -> !activeSleepSessions.any {
                        sleepContainer -> sleepContainer.isDeviceAttached(device)
                    }
                }
                for (device in devicesNotUsed) {
                    // More than one monitor can carry the same device id; each matching one is
                    // reset.
                    val correspondingMonitor = sleepSessionServiceHelper.deviceMonitors.filter { it.device.id == device.id }
                    for (monitor in correspondingMonitor) {
                        monitor.setSleepSessionStopped()
                        if (monitor is CloudMonitor) {
                            // With the start time cleared, the next session that attaches this
                            // CloudMonitor sets its own start time in
                            // startSleepSessionFromMeasureSession.
                            monitor.sleepSessionStartTime = null
                        }
                    }
                }
                // Update the remote data about the session information
                UserEventsUtil.migrateSynchronizeUserEvents(sleepSessionServiceHelper.service as Context,
                        sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.first())
            }
        }

        /**
         * Entry point for a measure session received from the backend. A null result matches none
         * of the branches below, so nothing changes.
         */
        fun startStopSleepSessionFromMeasureSession(result: MeasureSession?, sleepSessionServiceHelper: SleepSessionServiceHelper) {
            // Gson returns null for a null JSON string, so sleepSessionEventData and
            // latestSleepPause are null when the session carries no event data. latestSleepPause
            // is the paused event with the greatest startTime value.
            val sleepSessionEventData = Gson().fromJson(result?.sleepSessionEventData, SleepSessionEvent::class.java)
            val latestSleepPause = sleepSessionEventData?.sleepEvents?.
                    filter { it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name }?.
                    sortedByDescending { sleepSessionUserEvent -> sleepSessionUserEvent.startTime }?.firstOrNull()
            // Three cases:
            // A)
            // If the measureSession endTime is null or
            // the sleepSession paused is not null and there is no stopTime set for it
            // -> start or pause this sleep session
            if ((result != null && result.endTime == null) ||
                    (result?.endTime != null && latestSleepPause != null && latestSleepPause.endTime == null)) {
                // result is non-null in both clauses of the condition, so the !! holds. A session
                // that has an endTime but a pause still running is kept as a running, paused
                // session.
                SleepSessionUtil.startSleepSessionFromMeasureSession(result!!, sleepSessionServiceHelper)
                sleepSessionServiceHelper.snsListeners = AWSSNSUtil.getSNSListenersFromMeasureSession(result,
                        sleepSessionServiceHelper.snsListeners)
            }
            // B)
            // If the measureSession endTime is not null and
            // there is no paused event that is still running
            // -> stop it
            else if (result?.endTime != null &&
                    (latestSleepPause == null || latestSleepPause.endTime != null)) {
                // Only this child's listeners are removed before the stop; the other children's
                // listeners stay.
                sleepSessionServiceHelper.snsListeners = sleepSessionServiceHelper.snsListeners
                        .filter { it.childId != result.childId }
                SleepSessionUtil.stopSleepSessionFromMeasureSession(result, sleepSessionServiceHelper)
            }
            // C)
            // Else, if there is a measureSession -> just get the listeners for it
            else if (result != null) {
                sleepSessionServiceHelper.snsListeners = AWSSNSUtil.getSNSListenersFromMeasureSession(result,
                        sleepSessionServiceHelper.snsListeners)
            }
        }

        /**
         * Creates the child's SleepSession or refreshes it. latestUserConfigInfo must be set, and
         * single throws if the child is missing from the first household's activeChildList or
         * appears there twice.
         */
        fun startSleepSessionFromMeasureSession(measureSession: MeasureSession, sleepSessionServiceHelper: SleepSessionServiceHelper) {
            val activeSleepSessions = sleepSessionServiceHelper.activeSleepSessions
            val latestUserConfigInfo = sleepSessionServiceHelper.service.latestUserConfigInfo!!
            // Starting a sleep session
            val sleepingChild = latestUserConfigInfo.households.first().activeChildList.single { it.id == measureSession.childId }
            var sleepSessionEventData = Gson().fromJson(measureSession.sleepSessionEventData, SleepSessionEvent::class.java)
            val latestSleepPause = sleepSessionEventData?.sleepEvents?.
                    filter { it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name }?.
                    sortedByDescending { sleepSessionUserEvent -> sleepSessionUserEvent.startTime }?.firstOrNull()
            // The child is not in the sleeping mode
            if (!activeSleepSessions.any { it.childId == measureSession.childId }) {
                if (sleepSessionEventData == null) {
                    // With no event data, a minimal SleepSessionEvent that starts at the measure
                    // session's start time is built, so the session always has eventData for the
                    // pause calculations.
                    sleepSessionEventData = SleepSessionEvent(measureSession.startTime!!, null, measureSession.startTime!!, null, listOf(), "", listOf())
                }
                val sleepSession = SleepSession(sleepSessionServiceHelper.service,
                        Config.getStandardLocalTimeFromUTCString(measureSession.startTime!!), sleepingChild.id!!,
                        onlineSleepSessCallback, true, sleepSessionEventData)
                // Add a sleep session pause if ones is already present for this session:
                if (latestSleepPause != null && latestSleepPause.endTime == null && latestSleepPause.startTime != null) {
                    sleepSession.sleepSessionPaused = true
                    sleepSession.stopTime = Config.getStandardLocalTimeFromUTCString(latestSleepPause.startTime!!)
                }
                activeSleepSessions.add(sleepSession)
                Log.v(tag, "Added new sleep session to monitor for child:" + sleepingChild.name)
                // Monitors are matched by device id against the child's devicesAssigned. If none
                // match, the session still runs with no attached devices.
                val attachedMonitors = sleepSessionServiceHelper.deviceMonitors.filter { sleepingChild.devicesAssigned.contains(it.device.id) }
                if (attachedMonitors.isEmpty()) {
                    Log.v(tag, "No monitors available to attach to the sleep session!")
                }
                for (monitor in attachedMonitors) {
                    sleepSession.addAttachedDevice(monitor.device)
                    monitor.setSleepSessionStarted()
                    if (monitor is CloudMonitor) {
                        // if the cloudMonitor's sleep session start time is later than this session's start,
                        // reset the latest fetch time and move the start time back to this session's start
                        if (monitor.sleepSessionStartTime != null && (monitor.sleepSessionStartTime!!.time > sleepSession.startTime.time)) {
                            monitor.latestSensorDataFetchTime = null
                            monitor.sleepSessionStartTime = sleepSession.startTime
                        }
                        if (monitor.sleepSessionStartTime == null) {
                            monitor.sleepSessionStartTime = sleepSession.startTime
                        }
                    }
                }
                // finally start in a foreground service :)
                if (!sleepSessionServiceHelper.isRunningForeground) {
                    // Setting the flag here makes a later session, added while this one runs, take
                    // the multiple-sessions branch instead of calling startForeground again.
                    sleepSessionServiceHelper.isRunningForeground = true
                    SleepSessionUtil.startInForegroundSleepSession(sleepSessionServiceHelper.service, sleepSession)
                } else if (activeSleepSessions.size > 0) {
                    // With the service already in the foreground, the shared notification switches
                    // to the multiple-sessions layout.
                    SleepSessionUtil.showMultipleSleepSessionsNotification(sleepSessionServiceHelper.service, true)
                }
                // Notify the activity about the externally started sleep session
                if (sleepSessionServiceHelper.service.activityRef != null) {
                    sleepSessionServiceHelper.service.activityRef?.onExternalSleepSessionStarted((sleepingChild))
                }
                // Fetch the data for this child's sensor bar:
                val startSleepTimeUTCString = Config.getStandardTimeUTCString(sleepSession.startTime)
                val childDevices = sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.first().deviceList
                for (childDevice in childDevices.filter{sleepingChild.devicesAssigned.contains(it.id)}) {
                    val requestSca = SensorDataRequest(childDevice, startSleepTimeUTCString)
                    AWSDynamoUtils.Companion.AsyncDynamoDBSensorDataFetcher(object : AWSDynamoDBAsyncFetchCallback<List<SensorDataEntry>> {
                        override fun onSuccessful(result: List<SensorDataEntry>?) {
                            // A null or empty result leaves the bar unchanged. A failure is only
                            // logged, and the session runs on without the earlier data.
                            if (!result.isNullOrEmpty()) sleepSession.addExternalBarEntries(result)
                        }

                        override fun onFailure(exception: Exception) {
                            Log.e(tag, "Could not fetch sensorData from dynamoDB.")
                        }
                    }).execute(requestSca)
                }
            }
            // The child is in the sleeping mode -> just update its measureSession information
            else {
                // Refresh path: only the pause state, stopTime and eventData change. An update
                // whose event data is absent or could not be parsed is ignored.
                val sleepSession = activeSleepSessions.firstOrNull { it.childId == measureSession.childId }
                if (sleepSession != null) {
                    if (sleepSessionEventData != null) {
                        // add stuff from the latest paused sleep session !
                        if (latestSleepPause != null && latestSleepPause.endTime == null && latestSleepPause.startTime != null) {
                            sleepSession.sleepSessionPaused = true
                            sleepSession.stopTime = Config.getStandardLocalTimeFromUTCString(latestSleepPause.startTime!!)
                        } else {
                            // No running pause means the session has resumed, so stopTime is
                            // cleared and the duration counts again.
                            sleepSession.sleepSessionPaused = false
                            sleepSession.stopTime = null
                        }
                        sleepSession.eventData = sleepSessionEventData
                        sleepSessionServiceHelper.service.activityRef?.notifyRecyclerViewDataSetChanged()
                        // true is passed as externallyStarted, so a multiple-sessions notification
                        // shows the disconnect button.
                        updateSessionOrMultipleNotification(sleepSessionServiceHelper.service, activeSleepSessions, sleepSession, true)
                    }
                }
            }
        }

        /**
         * Returns the total paused milliseconds, optionally limited to a window given by
         * newStartTime and newEndTime. It sums the pauses that
         * SleepHistoryUtil.includePausedEventInTimeline accepts, with each end capped at
         * newEndTime. It then adds a latest pause that is still running, from its start up to now
         * or newEndTime, whichever comes first.
         */
        fun getSleepSessionPausedDurationMillis(sleepSession: SleepSessionDataContainer, newStartTime: Date? = null, newEndTime: Date? = null): Long {
            val currentTime = Calendar.getInstance().time
            // if the stop time is not null -> use that, else, create one
            val stopTime = if (sleepSession.stopTime != null) {
                sleepSession.stopTime!!
            } else currentTime
            var sumPausedTime: Long = 0
            val pausedEvents = sleepSession.eventData.sleepEvents?.filter {
                it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name && SleepHistoryUtil.includePausedEventInTimeline(sleepSession.startTime, stopTime, newStartTime, newEndTime, it)
            }
            if (!pausedEvents.isNullOrEmpty()) {
                for (pausedEvent in pausedEvents) {
                    val pausedEventEndDateTime = Config.TIMESTAMP_PARSER.parseDateTime(pausedEvent.endTime)
                    // Example: a pause from 10:00 to 10:15 with newEndTime 10:10 counts 10 minutes
                    // instead of 15. The pause start is not clipped to newStartTime here.
                    val pausedEventEndTime = if (newEndTime != null && pausedEventEndDateTime.millis > newEndTime.time)
                        newEndTime.time else pausedEventEndDateTime.millis
                    sumPausedTime += pausedEventEndTime - Config.TIMESTAMP_PARSER.parseDateTime(pausedEvent.startTime).millis
                }
            }
            val lastPausedEvent = sleepSession.eventData.sleepEvents?.
                    filter { it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name }?.
                    sortedByDescending { sleepSessionUserEvent -> sleepSessionUserEvent.startTime }?.firstOrNull()
            // because the last paused time is still running, we should count it in the total paused time
            if (lastPausedEvent != null && lastPausedEvent.endTime == null) {
                // Example: a running pause began at 11:00 and it is now 11:20 with no newEndTime,
                // so 20 minutes are added. If newEndTime is 10:50, the difference is negative and
                // coerceAtLeast turns it into 0.
                val nowMillis = DateTime.now().millis
                val endTime = if (newEndTime != null && newEndTime.time < nowMillis) newEndTime.time else nowMillis
                val startTime = Config.TIMESTAMP_PARSER.parseDateTime(lastPausedEvent.startTime).millis
                sumPausedTime += (endTime - startTime).coerceAtLeast(0)
            }
            return sumPausedTime
        }

        /**
         * Brings the service to the foreground with a notification for one session, and does
         * nothing when the session has no latestChildInfo. The stop button broadcasts STOP_SLEEP
         * to SleepSessionBroadcastReceiver, with the child as a Serializable extra.
         */
        fun startInForegroundSleepSession(service: SleepSessionService, sleepSession: SleepSession) {
            val child= sleepSession.latestChildInfo
            if (child != null) {
                val mChildInfoLayout = RemoteViews(service.packageName, R.layout.base_notification)
                val mChildInfoLayoutCollapsed = RemoteViews(service.packageName, R.layout.base_notification_collapsed)
                val localContext = service as Context
                val stopSleepIntent = Intent(localContext, SleepSessionBroadcastReceiver::class.java)
                stopSleepIntent.action = SleepSessionBroadcastReceiver.Events.STOP_SLEEP.name
                stopSleepIntent.putExtra("Child", child as Serializable)
                // A Chronometer shows elapsedRealtime minus base, which works out to now minus
                // start minus paused time. Example: a session started 60 minutes ago with 10
                // minutes paused gives base = elapsedRealtime − 50 min, so the timer reads 50:00.
                val base = SystemClock.elapsedRealtime() + sleepSession.startTime.time -
                        Config.getStandardLocalTime().time + getSleepSessionPausedDurationMillis(sleepSession)
                // The timer ticks only while the session is not paused; while paused it shows the
                // fixed value derived from base.
                mChildInfoLayout.setChronometer(R.id.cmTimer, base, null, !sleepSession.sleepSessionPaused)
                mChildInfoLayout.setTextViewText(R.id.notification_title, child.name)
                // The collapsed layout gets its timer and title only from API 26 up; below that it
                // is passed on without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChildInfoLayoutCollapsed.setChronometer(R.id.cmTimer, base, null, !sleepSession.sleepSessionPaused)
                    mChildInfoLayoutCollapsed.setTextViewText(R.id.notification_title, child.name)
                }
                // The disconnect button is wired only for externally started sessions and is
                // hidden for all others.
                if (sleepSession.externallyStarted) {
                    val disconnectIntent = Intent(localContext, SleepSessionBroadcastReceiver::class.java)
                    disconnectIntent.action = SleepSessionBroadcastReceiver.Events.DISCONNECT.name
                    mChildInfoLayout.setOnClickPendingIntent(R.id.disconnectSessionButton,
                            PendingIntent.getBroadcast(localContext, 34234, disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                } else {
                    mChildInfoLayout.setViewVisibility(R.id.disconnectSessionButton, View.GONE)
                }
                // Both PendingIntents use the same request code but different actions, so the
                // system keeps them as separate intents. FLAG_CANCEL_CURRENT replaces the earlier
                // stop intent, so the button carries the current child.
                mChildInfoLayout.setOnClickPendingIntent(R.id.endSessionButton,
                        PendingIntent.getBroadcast(localContext, 34234, stopSleepIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                // Uses the same notification id as the update methods, so their later notify calls
                // replace this foreground notification.
                service.startForeground(SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID, NotificationUtil.createBackgroundNotification(localContext, mChildInfoLayout, mChildInfoLayoutCollapsed, true))
            }
        }

        /**
         * While several sessions run, the multiple-sessions notification stays up (externallyStarted
         * as in showMultipleSleepSessionsNotification); otherwise the session's own is updated.
         */
        fun updateSessionOrMultipleNotification(service: SleepSessionService, activeSleepSessions: List<SleepSession>,
                                                 sleepSession: SleepSession, externallyStarted: Boolean) {
            if (activeSleepSessions.size > 1) {
                showMultipleSleepSessionsNotification(service, externallyStarted)
            } else {
                updateNotificationSleepSession(service, sleepSession)
            }
        }

        /**
         * Rebuilds the single-session notification with the same layouts, timer base and buttons
         * as startInForegroundSleepSession, but posts it through NotificationManager instead of
         * calling startForeground. Nothing is posted when latestChildInfo is null.
         */
        fun updateNotificationSleepSession(service: SleepSessionService, sleepSession: SleepSession) {
            val child= sleepSession.latestChildInfo
            if (child != null) {
                val mChildInfoLayout = RemoteViews(service.packageName, R.layout.base_notification)
                val mChildInfoLayoutCollapsed = RemoteViews(service.packageName, R.layout.base_notification_collapsed)
                val localContext = service as Context

                val stopSleepIntent = Intent(localContext, SleepSessionBroadcastReceiver::class.java)
                stopSleepIntent.action = SleepSessionBroadcastReceiver.Events.STOP_SLEEP.name
                stopSleepIntent.putExtra("Child", child as Serializable)
                // Recomputed on each update, so a resumed or newly paused session shows the
                // current paused total.
                val base = SystemClock.elapsedRealtime() + sleepSession.startTime.time -
                        Config.getStandardLocalTime().time + getSleepSessionPausedDurationMillis(sleepSession)
                mChildInfoLayout.setChronometer(R.id.cmTimer, base, null, !sleepSession.sleepSessionPaused)
                mChildInfoLayout.setTextViewText(R.id.notification_title, child.name)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChildInfoLayoutCollapsed.setChronometer(R.id.cmTimer, base, null, !sleepSession.sleepSessionPaused)
                    mChildInfoLayoutCollapsed.setTextViewText(R.id.notification_title, child.name)
                }

                if (sleepSession.externallyStarted) {
                    val disconnectIntent = Intent(localContext, SleepSessionBroadcastReceiver::class.java)
                    disconnectIntent.action = SleepSessionBroadcastReceiver.Events.DISCONNECT.name
                    mChildInfoLayout.setOnClickPendingIntent(R.id.disconnectSessionButton,
                            PendingIntent.getBroadcast(localContext, 34234, disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                } else {
                    mChildInfoLayout.setViewVisibility(R.id.disconnectSessionButton, View.GONE)
                }

                val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mChildInfoLayout.setOnClickPendingIntent(R.id.endSessionButton,
                        PendingIntent.getBroadcast(localContext, 34234, stopSleepIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                // Replace the existing notification with the same id
                notificationManager.notify(SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID,
                        NotificationUtil.createBackgroundNotification(localContext, mChildInfoLayout, mChildInfoLayoutCollapsed, true))
            }
        }

        /**
         * Posts a summary notification that names no child under the shared id, which replaces any
         * single-session notification. It has no running timer and no end-session intent.
         */
        fun showMultipleSleepSessionsNotification(service: SleepSessionService, externallyStarted: Boolean) {
            val mChildInfoLayout = RemoteViews(service.packageName, R.layout.multiple_children_notification)
            val mChildInfoLayoutCollapsed = RemoteViews(service.packageName, R.layout.base_notification_collapsed)
            mChildInfoLayout.setTextViewText(R.id.notification_title, "Multiple sessions running")
            mChildInfoLayoutCollapsed.setTextViewText(R.id.notification_title, "Multiple sessions running")
            // The collapsed view reuses the single-session layout, so its timer and separator are
            // hidden.
            mChildInfoLayoutCollapsed.setViewVisibility(R.id.cmTimer, View.GONE)
            mChildInfoLayoutCollapsed.setViewVisibility(R.id.separator, View.GONE)
            val localContext = service as Context
            // Disconnect is wired only when externallyStarted is true; both callers in this file
            // pass true.
            if (externallyStarted) {
                val disconnectIntent = Intent(localContext, SleepSessionBroadcastReceiver::class.java)
                disconnectIntent.action = SleepSessionBroadcastReceiver.Events.DISCONNECT.name
                mChildInfoLayout.setOnClickPendingIntent(R.id.disconnectSessionButton,
                        PendingIntent.getBroadcast(localContext, 34234, disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            } else {
                mChildInfoLayout.setViewVisibility(R.id.disconnectSessionButton, View.GONE)
            }
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID,
                    NotificationUtil.createBackgroundNotification(localContext, mChildInfoLayout, mChildInfoLayoutCollapsed))
        }

    }

}

/*
 * Ties children's sleep sessions to the monitors that watch their assigned devices, on behalf of
 * one SleepSessionService. Monitor events arrive through monitorCallback. Each one updates the
 * shared device status in MySingleton, is passed to the service's activity and to every active
 * session attached to the device, and some are published over Ably. Starting, pausing, resuming
 * and stopping sessions move them between the active and stopped lists, mark connected monitors as
 * in or out of session, write device records to DynamoDB and synchronize the session when an Ably
 * client is set. A main-looper handler runs delayed reachability checks that create P1 monitors
 * from scanned beacons, count discover rounds for missing devices and restart scanning.
 */
package garlatec.parvel2app

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import appsync.objects.AppSyncEvent

import beaconmanager.Beacon

import com.google.gson.Gson

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel

import java.util.ArrayList
import java.util.UUID

import kotlin.math.abs

import garlatec.parvel2app.dataobjects.AblyDataModel
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.FoundDevice
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.model.SNSListner
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.DeviceDump
import garlatec.parvel2app.utils.DeviceInfoCallback
import garlatec.parvel2app.utils.MeasureSessionUtil
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.WiFiUtils
import garlatec.parvel2app.utils.aws.AWSDeviceConnectionUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

/**
 * Most methods read service.latestUserConfigInfo with !!, so it must be loaded before sessions are
 * started or monitor events arrive, and many use only its first household.
 */
class SleepSessionServiceHelper(val service: SleepSessionService) {
    companion object{
        val DEFAULT_NOTIFICATION_ID = 2384;
        val TEMPERATURE_EXCEEDED_NOTIFICATION_ID = 9324;
        val DEVICE_UNREACHABLE_NOTIFICATION_ID = 2423;
        val AUDIO_STREAM_TIMEOUT_NOTIFICATION_ID = 2343;
        val SOUND_DETECTED_NOTIFICATION_ID = 3298;
        val MOVEMENT_DETECTED_NOTIFICATION_ID = 3234;
        val ALARM_TIMEOUT_NOTIFICATION_ID = 1224;
    }

    /**
     * Bound to the main looper, so every postDelayed block below runs on the main thread, one
     * after another with other main-thread work.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper());

    /**
     * While this is null, nothing is published over Ably and sessions are not synchronized online;
     * every publishing path checks it first.
     */
    var ablyClient : AblyRealtime? = null;

    var activityVideoPlayerCallback: ActivityVideoPlayerCallback? = null;

    var activityAntVideoPlayerCallback: ActivityVideoPlayerCallback? = null;

    var mapsActivityCallback: MapsActivityCallback? = null;

    /**
     * Only the latest id is kept, so a repeat is dropped only when it directly follows the
     * original; a duplicate arriving after another message is handled again.
     */
    var lastAblyMessageId: String? = null;

    /**
     * Decodes the message data as JSON into AblyDataModel and ignores messages sent by this
     * handset or repeating the last id. The rest are dispatched by event name. The name must equal
     * an AppSyncEvent constant, or valueOf throws IllegalArgumentException, and name and body must
     * be non-null.
     */
    val messageListener = Channel.MessageListener {
        if(it.data == null || it == null){
            return@MessageListener;
        }

        // Data that is not a String throws ClassCastException here.
        val data = it.data as String;
        val ablyDataSet = Gson().fromJson(data, AblyDataModel::class.java);

        // getDeviceUUID keeps a stored id once one exists, so this compares against a stable
        // per-install sender id.
        if(ablyDataSet.senderDeviceId == getDeviceUUID(service).toString()){
            return@MessageListener;
        }else if(it.id == lastAblyMessageId){
            return@MessageListener;
        }

        // The id is recorded before the name is parsed, so a message whose name fails to parse
        // still counts as seen.
        lastAblyMessageId = it.id;

        val subscriptionEvent = AppSyncEvent.valueOf(ablyDataSet.name!!);

        appsyncSubscriptionCallbackHandler.handleSubscriptionEvent(subscriptionEvent, ablyDataSet.body!!);
    }

    /**
     * It is declared after messageListener, but the listener reads it only when a message arrives,
     * after construction has finished.
     */
    private val appsyncSubscriptionCallbackHandler = AppsyncSubscriptionCallbackHandler(this);

    val activeSleepSessions = ArrayList<SleepSession>(); // list of active sleep sessions
    val stoppedSleepSessions = ArrayList<SleepSession>(); //list of non-active sleep sessions

    /**
     * Monitors are added by createP1Monitor and by the callbacks when a monitor first reports;
     * handleDisconnectedUnits is the only place that removes them.
     */
    val deviceMonitors = ArrayList<DeviceMonitor>(); //list of device monitors

    val tag = "SleepSessHlpr";

    /**
     * Set when the first session starts and cleared only when stopping leaves no active session;
     * pausing keeps it set.
     */
    var isRunningForeground = false;

    var snsListeners = emptyList<SNSListner>();

    //passes updated connection data to the activity and refreshes the background notification for P2/HUB devices
    fun activityDeviceConnectionDataUpdated(connectionData: ConnectionData){
        // singleOrNull yields null when the id is absent or listed twice; the activity still gets
        // the data, but no background notification is refreshed then.
        val devices = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }
        val device = devices.singleOrNull { it.id == connectionData.deviceId };

        service.activityRef?.newDeviceConnectionDataReceived(connectionData);

        if(device?.type == DeviceType.P2 || device?.type == DeviceType.HUB){
            NotificationUtil.growStatusChangedUpdateBackgroundNotification(device, service);
        }
    }

    //active sessions whose child has an assigned device without a monitor
    fun getAllSleepSessionsMissingRequiredDevice(): List<SleepSession> {
        // A device counts as monitored when any monitor exists for it, whether connected or not.
        // Example: a child assigned [A, B] with a monitor only for A is returned. A child with no
        // assigned devices passes all() and is never returned. Sessions without latestChildInfo
        // are skipped.
        val monitoredDevices = service.latestUserConfigInfo!!.households.flatMap { it.deviceList }.filter { d -> deviceMonitors.any { m -> m.device.id == d.id } };

        return activeSleepSessions
            .map { Pair(it.latestChildInfo, it) }
            .filter { it.first != null }
            .filter { pair -> !pair.first!!.devicesAssigned.all { id -> monitoredDevices.any { d -> d.id == id } } }
            .map { it.second };
    }

    /**
     * Given to every P1Monitor made by createP1Monitor; each handler marks the device's status,
     * registers an unknown monitor and forwards the event to attached sessions.
     */
    private val monitorCallback = object : MonitorCallback {
        override fun onDeviceDisconnected(device: Device, disconnectReason: String) {
            // Each session's discover round is reset before it is told of the disconnect, so the
            // reachability checks count retries afresh.
            val deviceSleepSessions = activeSleepSessions.filter { it -> it.isDeviceAttached(device) };

            for (sleepSession in deviceSleepSessions) {
                sleepSession.resetDiscoverRound();
                sleepSession.onDeviceDisconnected(device, disconnectReason);
            }

            val deviceSearcher = service.deviceSearcher;
            if(deviceSearcher == null || !deviceSearcher.isSearching){ //status is not updated while a device search is running
                updateMySingletonSetDeviceOffline(device);
                service.activityRef?.showDeviceOffline(device);
            }

            //if device is disconnected, we immediately scan for devices again
            service.startSearchingForDevices();

            // The disconnect is published for the first household only; households.first() throws
            // NoSuchElementException when the list is empty.
            if (ablyClient != null) {
                AWSDeviceConnectionUtil.handleDeviceDisconnected(device, service, service.latestUserConfigInfo!!.households.first(), ablyClient!!);
            }
        }

        override fun onDeviceConnected(device: Device, monitor: DeviceMonitor) {
            updateMySingletonSetDeviceOnline(device);

            service.activityRef?.showDeviceOnline(device);

            // contains() keeps the list free of duplicates when the same monitor reports connected
            // again.
            if(!deviceMonitors.contains(monitor)){
                deviceMonitors.add(monitor);
            }

            val deviceSleepSessions = activeSleepSessions.filter { it -> it.isDeviceAttached(device) };
            // The monitor is put in session mode only when an active session already has this
            // device attached.
            if(deviceSleepSessions.isNotEmpty()){
                monitor.setSleepSessionStarted();
            }

            for (sleepSession in deviceSleepSessions) {
                sleepSession.onDeviceConnected(device);
            }

            //applying the connected device to sessions having it assigned but not attached
            val otherSleepSessionsHavingDeviceAssigned = getActiveSleepSessionHavingDeviceAssigned(device);
            // Sessions whose child has the device assigned but not attached are notified too, so
            // one connection reaches both attached and merely assigned sessions.
            for (sleepSession in otherSleepSessionsHavingDeviceAssigned.filter { it -> !it.isDeviceAttached(device) }) {
                sleepSession.onDeviceConnected(device);
            }

            // Sessions holding an attached device with id TMP_CLOUD_DEVICE_ID also get the
            // connected device attached.
            val attachedSessionsContainingTmpDevice = otherSleepSessionsHavingDeviceAssigned.filter { it -> it.getAttachedDevices().any { it1 -> it1.id == "TMP_CLOUD_DEVICE_ID" } };
            for (sleepSession in attachedSessionsContainingTmpDevice) {
                sleepSession.addAttachedDevice(device);
            }


            if (ablyClient != null) {
                // The cast throws ClassCastException for any monitor that is not a P1Monitor.
                AWSDeviceConnectionUtil.handleDeviceConnected(monitor as P1Monitor, service, service.latestUserConfigInfo!!.households.first(), ablyClient!!);
            }
        }

        override fun onMovementDetected(device: Device, monitor: DeviceMonitor) {
            updateMySingletonSetDeviceOnline(device);

            // Unlike onDeviceConnected, the activity is told the device is online only when the
            // monitor was not yet registered.
            if(!deviceMonitors.contains(monitor)){
                deviceMonitors.add(monitor);
                service.activityRef?.showDeviceOnline(device);
            }

            service.activityRef?.onMovementDetected(device);

            val deviceSleepSessions = activeSleepSessions.filter { it -> it.isDeviceAttached(device) };

            for (sleepSession in deviceSleepSessions) {
                sleepSession.onMovementDetected(device);
            }

            // This cast smart-casts monitor for the lines below and throws for non-P1 monitors.
            monitor as P1Monitor;
            // Movement is published only while the monitor reports continuously and its cooldown
            // flag is expired; this code reads that flag but never changes it.
            if(ablyClient != null && monitor.isContinuouslyReportingConnectionData() && monitor.lastAppsyncMovementCooldownTimerHasExpired){
                //sending continuous movement event
                AWSDeviceConnectionUtil.handleMotionDetectionStarted(monitor, service, service.latestUserConfigInfo!!.households.first(), ablyClient!!);
            }
        }

        override fun onSoundDetected(device: Device, monitor: DeviceMonitor) {
            TODO("not implemented")
        }

        override fun onTemperatureRead(device: Device, temperature: Double, monitor: DeviceMonitor) {
            updateMySingletonSetDeviceOnline(device);

            if(!deviceMonitors.contains(monitor)){
                deviceMonitors.add(monitor);
                service.activityRef?.showDeviceOnline(device);
            }

            service.activityRef?.onTemperatureRead(device, temperature);

            val deviceSleepSessions = activeSleepSessions.filter { it -> it.isDeviceAttached(device) };

            for (sleepSession in deviceSleepSessions) {
                sleepSession.onTemperatureRead(temperature);
            }

            monitor as P1Monitor;
            if(monitor.isContinuouslyReportingConnectionData()) {
                when {
                    // Example: last published 21.0, new 21.4 gives a difference of 0.4 and
                    // returns; 21.6 gives 0.6 and is published. A difference of exactly 0.5 is not
                    // sent. The first reading, with no stored value, is always sent.
                    monitor.lastAppsyncSynchronizedTemperature != null && !(abs(monitor.lastAppsyncSynchronizedTemperature!! - temperature) > 0.5) -> {
                        return; //do not report if the temperature changed by no more than 0.5 degrees
                    }
                    else -> {
                        //sending continuous temperature event (minimum 0.5 degree difference in temperature)
                        monitor.lastAppsyncSynchronizedTemperature = temperature; // setting last reported temperature read
                        // The value is stored even when no Ably client is set, so a change seen
                        // then is not sent later unless it differs by more than 0.5 again.
                        if (ablyClient != null) {
                            AWSDeviceConnectionUtil.handleTemperatureChanged(monitor, service, service.latestUserConfigInfo!!.households.first(), ablyClient!!, temperature);
                        }
                    }
                }
            }
        }

        // RSSI is only passed to attached sessions; nothing is published.
        override fun onMeasuredRSSI(device: Device, RSSI: Int, monitor: DeviceMonitor){
            updateMySingletonSetDeviceOnline(device);

            if(!deviceMonitors.contains(monitor)){
                deviceMonitors.add(monitor);
                service.activityRef?.showDeviceOnline(device);
            }

            val deviceSleepSessions = activeSleepSessions.filter { it -> it.isDeviceAttached(device) };
            for (sleepSession in deviceSleepSessions) {
                sleepSession.onReceivedReadRemoteRSSI(device, RSSI);
            }
        }
    }

    fun stopSleepSessionForChild(child: Child){
        // singleOrNull returns null when a child has two active sessions, and then nothing is
        // stopped, so at most one active session per child is expected.
        val sleepSession = activeSleepSessions.singleOrNull { it.childId == child.id };

        if (sleepSession != null) {
            // Logs the first attached device, or null when none is attached.
            QoSLogger.logEndSleepSession(service, sleepSession.getAttachedDevices().firstOrNull(), child);

            // Removed first, so the size check and the per-monitor matches below count only the
            // remaining sessions.
            activeSleepSessions.remove(sleepSession);
            sleepSession.stopTime = Config.getStandardLocalTime();

            // A paused session ends at the start of its latest pause rather than now. Example:
            // paused at 21:00 with an open pause event and stopped at 21:30, the stop time becomes
            // 21:00 and the open event is dropped.
            if(sleepSession.sleepSessionPaused && sleepSession.eventData.sleepEvents != null){
                val pausedSleepSessionEvents =  sleepSession.eventData.sleepEvents!!.filter {
                    it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name
                }

                val pautedSleepSessionEvent = pausedSleepSessionEvents.sortedByDescending { it.startTime }.firstOrNull();
                if(pautedSleepSessionEvent != null){
                    //removing paused event from event data
                    sleepSession.eventData.sleepEvents = sleepSession.eventData.sleepEvents!!
                        .filter {
                            // Every pause event still open is dropped, not only the latest; pauses
                            // with an end time are kept.
                            if(it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name && it.endTime == null){
                                false;
                            }else{
                                true;
                            }
                        };


                    val pausedStartTimeLocal = Config.getStandardLocalTimeFromUTCString(pautedSleepSessionEvent.startTime!!);
                    sleepSession.stopTime = pausedStartTimeLocal; //reseting stopTime to date of paused session if pauses
                }
            }

            // Records the devices assigned to the child at stop time, not the devices that were
            // attached.
            sleepSession.eventData.sleepDevices = child.devicesAssigned;

            //logging the end of the session
            UserEventsUtil.logSessionEnded(service, child, sleepSession, service.latestUserConfigInfo!!.households.first());

            // The foreground service ends only when no active session remains.
            if(activeSleepSessions.size == 0 && isRunningForeground){
                Log.v(tag, "Sleep session stopped, no other sessions running, stopping foreground service...");
                NotificationUtil.stopBackgroundServiceAndClearNotification(service);
                isRunningForeground = false;
            }


            //synchronizing the updated session
            synchronizeSleepSessionUpdated(sleepSession);

            // Matches connected monitors by the session's latestChildInfo, not by the child passed
            // in; with no latestChildInfo no monitor is touched.
            val deviceMonitorsAffected:List<DeviceMonitor> = deviceMonitors.filter { monitor -> monitor.isConnectedToDevice && sleepSession.latestChildInfo != null && sleepSession.latestChildInfo!!.devicesAssigned.contains(monitor.device.id); };
            for(monitorAffected in deviceMonitorsAffected){
                monitorAffected.setSleepSessionStopped();

                val updateDeviceItem = ConnectionData(monitorAffected);
                val activeSleepSessionsMatches = activeSleepSessions.filter { s -> s.latestChildInfo != null && s.latestChildInfo!!.devicesAssigned.contains(monitorAffected.device.id) }

                // activeSessions lists the children of the remaining active sessions that share
                // the device; with none left, the record is sent as ConnectionData builds it.
                if(activeSleepSessionsMatches.isNotEmpty()){
                    updateDeviceItem.setActiveInSession(false);
                    updateDeviceItem.activeSessions = activeSleepSessionsMatches.map { it.childId };
                }

                AWSDynamoUtils.updateDynamoDBDataAsync(updateDeviceItem);
            }

            // Keeps at most one stopped session per child by replacing the older one.
            val oldSleepSessions = stoppedSleepSessions.filter { it.childId == child.id };
            stoppedSleepSessions.removeAll(oldSleepSessions);

            stoppedSleepSessions.add(sleepSession);
        }

        // re-enabling the rating prompt at certain session counts
        val settingsManager = SettingsManager(Config.getSharedPreferences(service));

        // Runs even when no active session was found for the child; only the counts 40, 60 and 80
        // clear the dismissed flag.
        if(settingsManager.numberOfSleepSessionsRegisteredInCounter == 40 || settingsManager.numberOfSleepSessionsRegisteredInCounter == 60 || settingsManager.numberOfSleepSessionsRegisteredInCounter == 80) {
            settingsManager.setApplicationRatingDismissed(false);
        }
    }

    fun pauseSleepSessionForChild(sleepSessionToPause: SleepSession){
        // The session stays in activeSleepSessions, so it still counts for the foreground
        // notification and appears in the device matches below with its own child id.
        sleepSessionToPause.sleepSessionPaused = true;
        sleepSessionToPause.stopTime = Config.getStandardLocalTime(); //stop time will be later reset

        // A new list is built so the event list the session held is not changed in place.
        val sleepEvents = if(sleepSessionToPause.eventData.sleepEvents != null){
            ArrayList(sleepSessionToPause.eventData.sleepEvents!!);
            }else{
            ArrayList<SleepSessionUserEvent>();
        }

        // An open pause event starting at stopTime; resume looks it up by this same start string
        // and stop drops it while still open.
        sleepEvents?.add(
            SleepSessionUserEvent(
                Config.getStandardTimeUTCString(sleepSessionToPause.stopTime!!),
                null,
                SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name,
            )
        );

        sleepSessionToPause.eventData.sleepEvents = sleepEvents;

        //update sleep session after pausing event
        synchronizeSleepSessionUpdated(sleepSessionToPause);

        //marking the sleep session as no longer active on the connected devices
        val deviceMonitorsAffected:List<DeviceMonitor> = deviceMonitors.filter { monitor -> monitor.isConnectedToDevice && sleepSessionToPause.latestChildInfo != null && sleepSessionToPause.latestChildInfo!!.devicesAssigned?.contains(monitor.device.id) == true; };
        for(monitorAffected in deviceMonitorsAffected){
            //stopping the session for all attached devices
            monitorAffected.setSleepSessionStopped();

            //updating device dynamodb record with the sessions running for device
            val updateDeviceItem = ConnectionData(monitorAffected);
            val activeSleepSessionsMatches = activeSleepSessions.filter { s -> s.latestChildInfo != null && s.latestChildInfo!!.devicesAssigned.contains(monitorAffected.device.id) }

            if(activeSleepSessionsMatches.isNotEmpty()){
                updateDeviceItem.setActiveInSession(false);
                updateDeviceItem.activeSessions = activeSleepSessionsMatches.map { it.childId!! };
            }

            AWSDynamoUtils.updateDynamoDBDataAsync(updateDeviceItem);
        }

        SleepSessionUtil.updateSessionOrMultipleNotification(service, activeSleepSessions, sleepSessionToPause, false); //updating notification
    }

    /**
     * Used by both stop and pause. On failure it retries once without a callback, so a second
     * failure is neither logged nor retried.
     */
    fun synchronizeSleepSessionUpdated(sleepSession: SleepSession) {
        if (ablyClient != null) {
            MeasureSessionUtil.synchronizeOnlineSleepSessionUpdated(
                service,
                ablyClient!!,
                sleepSession,
                service.latestUserConfigInfo!!,
                object: AWSDynamoDBAsyncUpdateCallback {
                    override fun onCompleted() {
                        Log.v(tag, "Synchronize sleep session stopped success.");
                    }
                    override fun onFailure(exception: java.lang.Exception) {
                        Log.e(tag, "Synchronize sleep session stopped failed, retrying..");

                        MeasureSessionUtil.synchronizeOnlineSleepSessionUpdated(
                            service,
                            ablyClient!!,
                            sleepSession,
                            service.latestUserConfigInfo!!
                        );
                    }
                }
            );
        }
    }

    fun resumeSleepSessionForChild(sleepSessionToResume: SleepSession){
        sleepSessionToResume.sleepSessionPaused = false;

        // With no stopTime the session was never paused, and the event list is left untouched.
        if(sleepSessionToResume.stopTime != null){
            val sleepEventStartTimeFormatted = Config.getStandardTimeUTCString(sleepSessionToResume.stopTime!!);

            // The pause event is found by its start time, else by the first event with no end
            // time; if neither exists, a closed pause event spanning stopTime to now is added.
            var sleepSessionPauseEvent = sleepSessionToResume.eventData.sleepEvents?.firstOrNull { it.startTime == sleepEventStartTimeFormatted };
            if(sleepSessionPauseEvent == null){
                sleepSessionPauseEvent = sleepSessionToResume.eventData.sleepEvents?.firstOrNull { it.endTime == null };
            }

            if(sleepSessionPauseEvent != null){
                sleepSessionPauseEvent.endTime = Config.getStandardTimeUTCString();
            }else{
                sleepSessionPauseEvent = SleepSessionUserEvent(
                    sleepEventStartTimeFormatted,
                    Config.getStandardTimeUTCString(),
                    SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name,
                );

                if (sleepSessionToResume.eventData.sleepEvents != null) {
                    val events = ArrayList(sleepSessionToResume.eventData.sleepEvents!!);
                    events.add(sleepSessionPauseEvent);
                    sleepSessionToResume.eventData.sleepEvents = events;
                }else{
                    sleepSessionToResume.eventData.sleepEvents = ArrayList<SleepSessionUserEvent>().also {
                        it.add(sleepSessionPauseEvent);
                    };
                }
            }
        }

        // Clearing it makes the session count as running again, for example in the one-minute
        // check started in startSleepSessionForChild.
        sleepSessionToResume.stopTime = null;

        //marking the sleep session as active on the connected devices
        val deviceMonitorsAffected:List<DeviceMonitor> = deviceMonitors.filter { monitor -> monitor.isConnectedToDevice && sleepSessionToResume.latestChildInfo != null && sleepSessionToResume.latestChildInfo!!.devicesAssigned.contains(monitor.device.id) }

        for(monitorAffected in deviceMonitorsAffected){
            //starting the session for all attached devices
            monitorAffected.setSleepSessionStarted();

            //updating device dynamodb record that sleep session is active
            val updateDeviceItem = ConnectionData(monitorAffected);
            // Example: two children sharing device D, both active, gives activeSessions [child1,
            // child2] on D's record.
            val activeSleepSessionsMatches = activeSleepSessions.filter { s -> s.latestChildInfo != null && s.latestChildInfo!!.devicesAssigned.contains(monitorAffected.device.id) }

            if(activeSleepSessionsMatches.isNotEmpty()){
                updateDeviceItem.setActiveInSession(true);
                updateDeviceItem.activeSessions = activeSleepSessionsMatches.map { it.childId!! };
            }

            AWSDynamoUtils.updateDynamoDBDataAsync(updateDeviceItem);
        }

        // the stored session is updated as on pause (its end time cleared), not stored anew
        if (ablyClient != null) {
            MeasureSessionUtil.synchronizeOnlineSleepSessionUpdated(
                service,
                ablyClient!!,
                sleepSessionToResume,
                service.latestUserConfigInfo!!
            );
        }

        SleepSessionUtil.updateSessionOrMultipleNotification(service, activeSleepSessions, sleepSessionToResume, false); //updating notification
    }

    fun scheduleCheckDeviceReachable(){
        // A single check after 14285 ms that does not reschedule itself; missing devices are
        // handled before disconnected monitors.
        mHandler.postDelayed({
            handleMissingUnits()
            handleDisconnectedUnits();
        }, 14285);
    }

    private fun handleMissingUnits(){
        // Only devices assigned to some child in any household are candidates.
        val devicesAssignedToUser = service.latestUserConfigInfo!!.households.flatMap { it.childList }.flatMap { it.devicesAssigned };
        val usersDevices = service.latestUserConfigInfo!!.households.flatMap { it.deviceList }.filter { devicesAssignedToUser.contains(it.id) };

        val missingDevices = usersDevices.filter { d -> !deviceMonitors.any { m -> m.device.id == d.id } } //devices without a monitor

        for(device in missingDevices) {
            // Only P1 devices can gain a monitor here, and only when the last scan found their
            // beacon. Other types always yield null and are treated as missing each time.
            var beacon: Beacon? = when (device.type) {
                DeviceType.P1 -> {
                    //device is P1 beacon
                     val beacon = getBeaconForDevice(device);
                     if(beacon != null){ //beacon was found in the last scan
                         createP1Monitor(beacon, device);
                     }
                     beacon;
                }
                else -> {
                    //no beacon for other device types
                    null
                }
            };

            if(beacon == null){
                // Recomputed for each missing device, so sessions missing several devices are seen
                // once per device.
                val sleepSessionsMovementSettings = getAllSleepSessionsMissingRequiredDevice(); //sessions missing their device, we try to reconnect or remove device from session after a few tries...
                var deviceMissingAndRequiredInSession = false;

                for(sleepSession in sleepSessionsMovementSettings){
                    // A session counts a device as still required only while its round is below 7
                    // and the device is attached to it; each such session's round is increased.
                    if(sleepSession.disconnectedDeviceDiscoverRound < 7) {
                        if (sleepSession.getAttachedDevices().any { it.id == device.id }) {
                            deviceMissingAndRequiredInSession = true;
                            sleepSession.increaseDiscoverRound(device);
                        }
                    }
                }

                // If any session still needs the device, scanning is stopped and restarted 2 s
                // later. Otherwise the device is detached from every listed session, including
                // sessions that never had it attached.
                if(deviceMissingAndRequiredInSession){
                    //device is missing, we will stop current scanning session and try to scan again for the device
                    if(service.deviceSearcher != null){
                        service.deviceSearcher!!.stopScan();
                    }

                    //start scanning again after two second
                    mHandler.postDelayed({
                        service.startSearchingForDevices();
                    }, 2000);
                }else{ //could not reach device within the discover rounds, removing it from the sessions...
                    //device is only removed from the sessions while ably is connected
                    if(service.deviceSearcher != null && !service.ablyDisconnected){
                        for(sleepSession in sleepSessionsMovementSettings){
                            sleepSession.detachDevice(device);
                        }
                    }
                }
            }
        }
    }

    private fun handleDisconnectedUnits() {
        val monitorsMissing = deviceMonitors.filter { !it.isConnectedToDevice };
        if(monitorsMissing.isEmpty()){
            return;
        }

        var deviceMissingAndRequiredInSession = false;

        for (monitor in monitorsMissing) {
            // Only sessions that have the device both assigned and attached count a discover
            // round.
            val sleepSessionsMovementSettings = getActiveSleepSessionHavingDeviceAssigned(monitor.device).filter { it.isDeviceAttached(monitor.device) }

            for (sleepSession in sleepSessionsMovementSettings) {
                if(sleepSession.disconnectedDeviceDiscoverRound < 7) {
                    sleepSession.increaseDiscoverRound(monitor.device);
                    deviceMissingAndRequiredInSession = true;
                }
            }
        }

        // Once any session is still retrying, every disconnected monitor is destroyed and dropped,
        // including those whose sessions ran out of rounds. Timeline: scan starts at 2 s, stops at
        // 20 s and starts again at 22 s, the last two only when a searcher existed at scheduling
        // time.
        if(deviceMissingAndRequiredInSession){
            val monitorsDisconnected = deviceMonitors.filter { !it.isConnectedToDevice };
            //disconnected device found, disconnecting monitor and scanner, will re-initiate later
            for(monitor in monitorsDisconnected){
                monitor.destroy();
            }

            // Dropped monitors make their devices count as missing in the next handleMissingUnits,
            // which can then create fresh monitors from beacons.
            deviceMonitors.removeAll(monitorsDisconnected);

            service.deviceSearcher?.stopScan();

            //start scanning again after two seconds
            mHandler.postDelayed({
                service.startSearchingForDevices()
            }, 2000);

            if(service.deviceSearcher != null){
                //after 20 seconds more we produce a scanner timeout
                mHandler.postDelayed({
                    service.deviceSearcher!!.stopScan();
                }, 1000 * 20);

                mHandler.postDelayed({
                    service.startSearchingForDevices()
                }, 1000 * 22);
            }
        }
    }


    fun startSleepSessionForChild(child: Child) {
        // One start time serves both the session and the formatted event strings, so they agree
        // exactly.
        val startTimeDate = Config.getStandardLocalTime();
        val startTimeDateFormatted =  Config.getStandardTimeUTCString(startTimeDate);

        val sleepSessionEventData = SleepSessionEvent(
            startTimeDateFormatted,
            null,
            Config.getStandardTimeUTCString(startTimeDate),
            null,
            emptyList(),
            "",
            emptyList()
        );

        // sleepSessCallback is declared below, but it is set during construction, before this
        // method can run.
        val sleepSession = SleepSession(service, startTimeDate, child.id!!, sleepSessCallback, false, sleepSessionEventData);

        // The first session takes the service to the foreground with its own notification. Later
        // starts show the combined notification only while other sessions are active.
        if(!isRunningForeground){//first moment start, starting foreground
            isRunningForeground = true;
            SleepSessionUtil.startInForegroundSleepSession(service, sleepSession);
        }else if(activeSleepSessions.size > 0){
            SleepSessionUtil.showMultipleSleepSessionsNotification(service, false);
        }

        //attaching monitored devices if assigned to child
        if(child.devicesAssigned.isNotEmpty()){
            // Only devices that already have a monitor are attached now; others are attached when
            // onDeviceConnected reaches this session through its assigned devices.
            val devicesRelatedToChild = service.latestUserConfigInfo!!.households.flatMap { it.deviceList }.filter { d -> child.devicesAssigned.contains(d.id) } //devices assigned to that child
            val deviceMonitorsRelatedToChild = deviceMonitors.filter { m -> devicesRelatedToChild.any { d -> d.id == m.device.id } }
            for (deviceMonitor in deviceMonitorsRelatedToChild) {
                sleepSession.addAttachedDevice(deviceMonitor.device);

                deviceMonitor.setSleepSessionStarted();

                // A cloud monitor keeps the earliest session start. Example: it holds 10:00 and a
                // session starts at 09:50, so the fetch time is reset and 09:50 stored; a session
                // at 10:30 leaves it unchanged.
                if(deviceMonitor is CloudMonitor){
                    if(deviceMonitor.sleepSessionStartTime != null){
                        if(deviceMonitor.sleepSessionStartTime!!.time > sleepSession.startTime.time){
                            deviceMonitor.latestSensorDataFetchTime = null; //resetting sensor data fetch time
                            deviceMonitor.sleepSessionStartTime = sleepSession.startTime;
                        }
                    }

                    if(deviceMonitor.sleepSessionStartTime == null){
                        deviceMonitor.sleepSessionStartTime = sleepSession.startTime;
                    }
                }

                QoSLogger.logStartSleepSession(service, deviceMonitor.device.id, child);
            }

            //devices not connected in a minute.
            mHandler.postDelayed({
                // After 60 s, warns when fewer devices are attached than assigned, the session is
                // neither stopped nor paused (pause sets stopTime) and the service is in the
                // foreground. Example: 2 assigned, 1 attached. It uses the child object captured
                // at start.
                if(child.devicesAssigned.size > sleepSession.getAttachedDevices().size && sleepSession.stopTime == null && isRunningForeground){
                    val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
                    notificationManager.notify(3423, NotificationUtil.createNotAllDevicesConnectedNotification(service, child));
                }
            }, 1000 * 60);
        }

        // Added only after the notification choice, so the size check above counts only sessions
        // that started earlier.
        activeSleepSessions.add(sleepSession);

        if (ablyClient != null) {
            MeasureSessionUtil.synchronizeOnlineSleepSessionStarted(
                service,
                ablyClient!!,
                sleepSession,
                service.latestUserConfigInfo!!
            );
        }
    }

    //the callback for the active/paused sleep session
    private val sleepSessCallback = object : SleepSessionCallback {
        // Reads are requested only from connected monitors of attached devices; results return
        // through onMeasuredRSSI.
        override fun requestReadRSSI(sleepSession: SleepSession) {
            for(monitor in deviceMonitors.filter { m -> sleepSession.isDeviceAttached(m.device) }){
                if(monitor.isConnectedToDevice){
                    monitor.beginReadRemoteRSSI();
                }
            }
        }
    }

    /**
     * Only P1 devices while online. Skipped once a UUID is recorded for the beacon's MAC address,
     * and marked dumped only when the startup info is saved. Needs a non-null deviceSearcher and a device
     * id that parses as a UUID.
     */
    fun dumpDeviceInfoIfNotUploaded(foundDevice: FoundDevice) {
        when (foundDevice.device.type) {
            DeviceType.P1 -> {
                if (!WiFiUtils.isConnectedToInternet(service)) {
                    return;
                }

                // The searcher must already hold a P1 reference for this id, and the id must parse
                // as a UUID.
                val p1Reference = service.deviceSearcher!!.getP1Reference(UUID.fromString(foundDevice.device.id));
                val settingsManager = SettingsManager(Config.getSharedPreferences(service));

                val deviceUUID = settingsManager.getP1DeviceUUID(p1Reference.macAddress);
                if (deviceUUID != null) {
                    return;
                }

                val deviceUUID2 = UUID.fromString(foundDevice.device.id);
                DeviceDump.getP1DeviceInfo(deviceUUID2, foundDevice.device.bluetoothName!!, service, p1Reference, DumpDeviceInfoCallback(settingsManager, p1Reference, deviceUUID2));
            }
            else -> {}
        }
    }

    /**
     * When no id is stored, a new random UUID is passed to setHandheldStartupInfoReported and
     * returned; the messageListener relies on this id to skip its own messages.
     */
    fun getDeviceUUID(service: SleepSessionService): UUID {
        val settingsManager = SettingsManager(Config.getSharedPreferences(service));
        var handheldUUID = settingsManager.handheldUUID

        if (handheldUUID == null) {
            handheldUUID = UUID.randomUUID()
            settingsManager.setHandheldStartupInfoReported(handheldUUID)
        }

        return handheldUUID!!
    }

    //returns null if the device was not found by the searcher
    private fun getBeaconForDevice(device: Device): Beacon? {
        if(service.deviceSearcher == null){
            return null;
        }

        // Matches scan results by device id; only the first match is used.
        val foundDevice = service.deviceSearcher!!.foundDevices.filter { fd -> fd.device.id == device.id }

        if(foundDevice.isEmpty()){
            return null; //no device found during scans
        }

        return service.deviceSearcher!!.getP1Reference(UUID.fromString(foundDevice.first().device.id));
    }

    /**
     * The monitor is registered before connecting, so callbacks fired during the connection find
     * it already listed and are not added twice.
     */
    private fun createP1Monitor(beacon: Beacon, device: Device) {
        val p1Monitor = P1Monitor(
            beacon,
            device,
            service,
            monitorCallback
        )

        deviceMonitors.add(p1Monitor);

        p1Monitor.connectToDevice(); //initiate connection to device
    }

    fun getActiveSleepSessionHavingDeviceAssigned(device: Device): List<SleepSession> {
        // Without user config the result is empty; sessions whose child is not in any household's
        // active child list are never returned.
        val activeUserChildIds  = service.latestUserConfigInfo?.households?.flatMap { it.activeChildList } ?: return emptyList()

        // Unlike getAllSleepSessionsMissingRequiredDevice, assignment is read from the current
        // user config, not from each session's latestChildInfo.
        val sleepSessions =
            activeSleepSessions!!.filter { it ->
                val matchingChildrenWithDevice =
                    activeUserChildIds!!.filter { it1 ->
                        it1.id == it.childId && it1.devicesAssigned.contains(device.id) == true
                    }

                matchingChildrenWithDevice.isNotEmpty()
            }

        return sleepSessions;
    }

    /**
     * Changes every entry with this id across all households and does nothing while the shared
     * config is null; the offline, unavailable and searching states also clear the temperature.
     */
    fun updateMySingletonSetDeviceOffline(device: Device){
        MySingleton.usrConfigInfo?.households?.flatMap { it.deviceList }?.filter { it.id == device.id }?.forEach { item ->
            item.deviceStatus = DeviceStatus.DISCONNECTED;
            item.latestMeasuredTemperature = null;
        }
    }

    fun updateMySingletonSetDeviceOnline(device: Device){
        // Sets the device to connected and keeps the last measured temperature.
        MySingleton.usrConfigInfo?.households?.flatMap { it.deviceList }?.filter { it.id == device.id }?.forEach { item ->
            item.deviceStatus = DeviceStatus.CONNECTED;
        }
    }

    fun updateMySingletonSetDeviceUnavailable(device: Device){
        MySingleton.usrConfigInfo?.households?.flatMap { it.deviceList }?.filter { it.id == device.id }?.forEach { item ->
            item.deviceStatus = DeviceStatus.UNAVAILABLE;
            item.latestMeasuredTemperature = null;
        }
    }

    fun updateMySingletonSetDeviceSearching(device: Device){
        MySingleton.usrConfigInfo?.households?.flatMap { it.deviceList }?.filter { it.id == device.id }?.forEach {
            it.deviceStatus = DeviceStatus.SEARCHING;
            it.latestMeasuredTemperature = null;
        }
    }
}

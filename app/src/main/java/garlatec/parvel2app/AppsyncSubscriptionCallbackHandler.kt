/*
 * Routes AppSync subscription events to the service helper's device monitors, sleep sessions,
 * system notifications and activity callbacks; each event is an enum value plus a string payload.
 * Most payloads are URL-decoded and parsed with Gson on the calling thread, and the work that
 * follows is posted to the UI thread through ThreadUtils. Connection events go through
 * handleDeviceConnectionChanged into handleConnectionDataReceived, which creates, destroys or
 * updates cloud monitors in the shared deviceMonitors list. Newly created monitors report back
 * through the private cloudMonitorCallback. A household update refetches the user config and
 * replays a connection change that arrived during the fetch, with synchronized blocks on this
 * handler guarding the pending value.
 */
package garlatec.parvel2app

import android.content.Context
import android.app.NotificationManager
import android.util.Log

import appsync.objects.AppSyncEvent
import appsync.objects.DeviceTemperatureChanged
import appsync.objects.GPSData
import appsync.objects.MediaCaptureStarted
import appsync.objects.SoundNotification

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.gson.Gson

import java.net.URLDecoder

import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.SensorDataEntry
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

/**
 * Handles the events received from AppSync subscriptions and dispatches them to the device monitors,
 * sleep sessions and activities of the [SleepSessionServiceHelper].
 */
class AppsyncSubscriptionCallbackHandler(val sleepSessionServiceHelper: SleepSessionServiceHelper) {

    /**
     * Log tag for this handler's Log calls, also passed to QoSLogger when the household fetch
     * fails.
     */
    internal val tag = "AppSyncCallbackHndlr"

    /**
     * Connection data of the last DEVICE_CONNECTION_CHANGED event. A household update resets it; if it is set again
     * while the updated household is being fetched, it is handled once more after the fetch has completed.
     */
    internal var connectionDataChangedToPostProcessOnHouseholdUpdated: ConnectionData? = null

    /**
     * Dispatches one event. eventData is a raw id for MOTION_NOTIFICATION,
     * TEMPERATURE_NOTIFICATION and MOTION_DETECTION_STARTED; for the other handled events it is
     * URL-encoded JSON that is decoded and parsed before any UI work is posted. Because parsing
     * runs on the caller's thread, a Gson parse error surfaces here. Events not listed fall into
     * the empty else branch and are ignored.
     */
    fun handleSubscriptionEvent(appSyncEvent: AppSyncEvent, eventData: String) {
        Log.v(tag, "Received event " + appSyncEvent.name)
        when (appSyncEvent) {
            AppSyncEvent.MOTION_NOTIFICATION -> {
                // Here eventData is a child id. Every CloudP2Monitor restarts its sensor data
                // fetch timer before the child lookup, so that happens even when the lookup below
                // ends the block.
                ThreadUtils.runOnUiThread {
                    val attachedDeviceMonitorsList =
                        sleepSessionServiceHelper.deviceMonitors.filterIsInstance<CloudP2Monitor>()
                    attachedDeviceMonitorsList.forEach { it.sensorDataFetchTimer.start() }
                    // The child is searched across the active children of all households;
                    // singleOrNull gives null for zero or several matches, and then the rest of
                    // the block is skipped.
                    var child =
                        sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.id == eventData }.singleOrNull()
                            ?: return@runOnUiThread
                    // Only CloudP1Monitor instances whose device id is in the child's
                    // devicesAssigned are told that a device notification arrived.
                    val attachedDeviceMonitorsList2 =
                        sleepSessionServiceHelper.deviceMonitors.filterIsInstance<CloudP1Monitor>().filter { child.devicesAssigned.contains(it.device.id) }
                    attachedDeviceMonitorsList2.forEach {
                        it.notificationFromDeviceReceived()
                    }
                    val activeSleepSessions = sleepSessionServiceHelper.activeSleepSessions
                    // A notification is posted only when the child has motion notifications
                    // enabled, a non-paused session for that child exists and the helper runs in
                    // the foreground. The fixed id makes a new motion notification replace the
                    // previous one instead of stacking.
                    if (child.movementNotificationEnabled!!) {
                        val sessionRunning = activeSleepSessions.any { it.childId == child.id && !it.sleepSessionPaused }
                        if (sessionRunning) {
                            if (sleepSessionServiceHelper.isRunningForeground) {
                                (sleepSessionServiceHelper.service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                                    SleepSessionServiceHelper.MOVEMENT_DETECTED_NOTIFICATION_ID,
                                    NotificationUtil.createMotionDetectedNotification(sleepSessionServiceHelper.service, child)
                                )
                            }
                        }
                    }
                }
            }
            // Same flow as MOTION_NOTIFICATION, except that no CloudP2Monitor timers are
            // restarted. It is gated on temperatureNotificationEnabled and posted under its own
            // notification id.
            AppSyncEvent.TEMPERATURE_NOTIFICATION -> {
                ThreadUtils.runOnUiThread {
                    var child = sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.id == eventData }.singleOrNull()
                        ?: return@runOnUiThread
                    val attachedDeviceMonitorsList2 =
                        sleepSessionServiceHelper.deviceMonitors.filterIsInstance<CloudP1Monitor>().filter { child.devicesAssigned.contains(it.device.id) }
                    attachedDeviceMonitorsList2.forEach {
                        it.notificationFromDeviceReceived()
                    }
                    val activeSleepSessions = sleepSessionServiceHelper.activeSleepSessions
                    if (child.temperatureNotificationEnabled!!) {
                        val sessionRunning = activeSleepSessions.any { it.childId == child.id && !it.sleepSessionPaused }
                        if (sessionRunning) {
                            if (sleepSessionServiceHelper.isRunningForeground) {
                                (sleepSessionServiceHelper.service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                                    SleepSessionServiceHelper.TEMPERATURE_EXCEEDED_NOTIFICATION_ID,
                                    NotificationUtil.createTemperatureThresholdExceededNotification(sleepSessionServiceHelper.service, child)
                                )
                            }
                        }
                    }
                }
            }
            // The payload names a device. If exactly one CloudP1Monitor matches, it receives the
            // new temperature and a notification-received call; otherwise an online request is
            // sent for the first household instead.
            AppSyncEvent.TEMPERATURE_CHANGED -> {
                // URLDecoder turns %XX escapes into UTF-8 bytes and '+' into a space, so for
                // example %7B%7D becomes {} before Gson sees it.
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val deviceTemperatureChanged = Gson().fromJson(decodedMessage, DeviceTemperatureChanged::class.java)
                ThreadUtils.runOnUiThread {
                    val deviceMonitor = sleepSessionServiceHelper.deviceMonitors.filterIsInstance<CloudP1Monitor>().filter { it.device.id == deviceTemperatureChanged.deviceId }
                        .singleOrNull()
                    if (deviceMonitor != null) {
                        deviceMonitor.appsyncTemperatureChanged(deviceTemperatureChanged.currentTemperature!!)
                        deviceMonitor.notificationFromDeviceReceived()
                    } else {
                        AWSAppSyncUtil.sendAppsyncDeviceOnlineRequest(
                            sleepSessionServiceHelper.service, sleepSessionServiceHelper.ablyClient!!,
                            sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.first()
                        )
                    }
                }
            }
            // Here eventData is the device id itself; the lookup and the online-request fallback
            // are the same as for TEMPERATURE_CHANGED.
            AppSyncEvent.MOTION_DETECTION_STARTED -> {
                ThreadUtils.runOnUiThread {
                    val deviceMonitor = sleepSessionServiceHelper.deviceMonitors.filterIsInstance<CloudP1Monitor>().filter { it.device.id == eventData }.singleOrNull()
                    if (deviceMonitor != null) {
                        deviceMonitor.appsyncMovementDetected()
                    } else {
                        AWSAppSyncUtil.sendAppsyncDeviceOnlineRequest(
                            sleepSessionServiceHelper.service, sleepSessionServiceHelper.ablyClient!!,
                            sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.first()
                        )
                    }
                }
            }
            // Created and updated measure sessions take the same start/stop path in
            // SleepSessionUtil, which decides from the session's content what to do.
            AppSyncEvent.MEASURE_SESSION_UPDATED -> {
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val ms = Gson().fromJson(decodedMessage, MeasureSession::class.java)
                ThreadUtils.runOnUiThread {
                    SleepSessionUtil.startStopSleepSessionFromMeasureSession(ms, sleepSessionServiceHelper)
                }
            }
            AppSyncEvent.MEASURE_SESSION_CREATED -> {
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val createdMeasureSession = Gson().fromJson(decodedMessage, MeasureSession::class.java)
                ThreadUtils.runOnUiThread {
                    SleepSessionUtil.startStopSleepSessionFromMeasureSession(createdMeasureSession, sleepSessionServiceHelper)
                }
            }
            AppSyncEvent.HOUSEHOLD_UPDATED -> {
                // reset connection data so it's in sync with latest user info
                synchronized(this) { connectionDataChangedToPostProcessOnHouseholdUpdated = null }
                // household updated, fetch latest from AWS
                ThreadUtils.runOnUiThread {
                    // The fetch starts from the UI thread with the current userInfo. On completion
                    // the new config replaces the one on the service and in MySingleton, and an
                    // attached activity is told.
                    AWSDynamoUtils.getUserConfig(sleepSessionServiceHelper.service as Context, sleepSessionServiceHelper.service.latestUserConfigInfo!!.userInfo, object :
                        AWSDynamoDBUserConfigInfoCallback {
                        override fun onCompleted(newUserConfig: UserConfigInfo) {
                            // firstTime is cleared on every child in childList, not only on the
                            // active ones, so no child in the refetched config keeps firstTime
                            // set.
                            newUserConfig.households.flatMap { it.childList }.forEach {
                                it.firstTime = false
                            }
                            sleepSessionServiceHelper.service.latestUserConfigInfo = newUserConfig
                            MySingleton.setUsrConfigInfo(newUserConfig)
                            sleepSessionServiceHelper.service.activityRef?.onUserConfigExternallyUpdated(newUserConfig)
                            // This is only non-null if a DEVICE_CONNECTION_CHANGED arrived after
                            // the reset at the start of HOUSEHOLD_UPDATED. It is taken and cleared
                            // before replay so that one change is applied once per fetch.
                            val pendingConnectionData = synchronized(this@AppsyncSubscriptionCallbackHandler) {
                                connectionDataChangedToPostProcessOnHouseholdUpdated.also { connectionDataChangedToPostProcessOnHouseholdUpdated = null }
                            }
                            if (pendingConnectionData != null) {
                                // The replay runs against the config stored just above, so a
                                // device that only the updated household lists can now be found by
                                // the lookup.
                                handleDeviceConnectionChanged(pendingConnectionData)
                            }
                        }

                        // On failure the old config stays in place, and any pending connection
                        // data is not replayed.
                        override fun onFailure(exception: Exception) {
                            QoSLogger.logException(sleepSessionServiceHelper.service as Context, tag, "Could not fetch updated household from DynamoDB", exception)
                        }
                    })
                }
            }
            // The parsed GPS data goes only to a registered maps callback; without one it is
            // dropped after logging.
            AppSyncEvent.GPS_LOCATION_UPDATED -> {
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val theGSPs = Gson().fromJson(decodedMessage, GPSData::class.java)
                Log.d("MAPS", "parsed data to $theGSPs")
                ThreadUtils.runOnUiThread {
                    sleepSessionServiceHelper.mapsActivityCallback?.onGPSRequestReply(theGSPs)
                }
            }
            // The parsed MediaCaptureStarted is delivered only if a video player callback is
            // registered when the UI-thread block runs; otherwise it is logged and dropped.
            AppSyncEvent.MEDIA_STREAM_COMMAND_REPLY -> {
                Log.v(tag, "Received MEDIA_STREAM_COMMAND_REPLY, notifying PlayerActivity that it can begin streaming..")
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val started = Gson().fromJson(decodedMessage, MediaCaptureStarted::class.java)
                ThreadUtils.runOnUiThread {
                    if (sleepSessionServiceHelper.activityVideoPlayerCallback != null) {
                        ThreadUtils.runOnUiThread {
                            sleepSessionServiceHelper.activityVideoPlayerCallback!!.onVideoRequestReply(started)
                        }
                    } else {
                        Log.e(tag, "PlayerActivity null, noone is waiting for playback!")
                    }
                }
            }
            // Each P1Monitor that is connected, while an ablyClient exists, records the ping and
            // sends a reply tagged with the first household and built from that monitor's
            // ConnectionData.
            AppSyncEvent.DEVICES_ONLINE_PING -> {
                ThreadUtils.runOnUiThread {
                    val household = sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.first()
                    sleepSessionServiceHelper.deviceMonitors.filterIsInstance<P1Monitor>().forEach {
                        if (it.isConnectedToDevice && sleepSessionServiceHelper.ablyClient != null) {
                            it.setReceivedPing()
                            AWSAppSyncUtil.sendAppsyncDeviceOnlinePingReply(sleepSessionServiceHelper.service as Context, sleepSessionServiceHelper.ablyClient!!, household, ConnectionData(it))
                        }
                    }
                }
            }
            AppSyncEvent.DEVICE_CONNECTION_CHANGED -> {
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val connectionData = Gson().fromJson(decodedMessage, ConnectionData::class.java)
                // The data is stored before it is handled. If a HOUSEHOLD_UPDATED fetch is in
                // flight, the change is replayed once the new config arrives; it is also handled
                // right away against the current config.
                synchronized(this) { connectionDataChangedToPostProcessOnHouseholdUpdated = connectionData }
                handleDeviceConnectionChanged(connectionData)
            }
            // Handled like DEVICE_CONNECTION_CHANGED, but the data is not stored for replay after
            // a household update.
            AppSyncEvent.DEVICES_ONLINE_PING_REPLY -> {
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val connectionData = Gson().fromJson(decodedMessage, ConnectionData::class.java)
                ThreadUtils.runOnUiThread {
                    val device = sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.flatMap { it.deviceList }.filter { it.id == connectionData.deviceId!! }
                    if (device.isNotEmpty()) {
                        // single() throws if the same device id appears in more than one
                        // household's device list.
                        handleConnectionDataReceived(connectionData, device.single())
                        sleepSessionServiceHelper.activityDeviceConnectionDataUpdated(connectionData)
                    }
                }
            }
            // The matching CloudP2Monitor, if there is one, restarts its fetch timer. Then each
            // active child the device is assigned to is checked on its own, but all of them share
            // one notification id, so when several children qualify only the last notification
            // posted remains.
            AppSyncEvent.SOUND_NOTIFICATION -> {
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val soundNotification = Gson().fromJson(decodedMessage, SoundNotification::class.java)
                ThreadUtils.runOnUiThread {
                    val attachedDeviceMonitor = sleepSessionServiceHelper.deviceMonitors.filterIsInstance<CloudP2Monitor>().filter { it.device.id == soundNotification.DeviceId }
                        .singleOrNull()
                    attachedDeviceMonitor?.sensorDataFetchTimer?.start()
                    val activeSleepSessions = sleepSessionServiceHelper.activeSleepSessions
                    sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.flatMap { it.activeChildList }.filter { it.devicesAssigned.contains(soundNotification.DeviceId) }
                        .forEach { child ->
                            if (child.soundNotificationEnabled!!) {
                                val sessionRunning = activeSleepSessions.any { it.childId == child.id && !it.sleepSessionPaused }
                                if (sessionRunning) {
                                    if (sleepSessionServiceHelper.isRunningForeground) {
                                        (sleepSessionServiceHelper.service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                                            SleepSessionServiceHelper.SOUND_DETECTED_NOTIFICATION_ID,
                                            NotificationUtil.createSoundDetectedNotification(sleepSessionServiceHelper.service, child)
                                        )
                                    }
                                }
                            }
                        }
                }
            }
            // Same as MEDIA_STREAM_COMMAND_REPLY, but the reply goes to
            // activityAntVideoPlayerCallback.
            AppSyncEvent.MEDIA_STREAM_COMMAND_REPLY_ANT -> {
                Log.v(tag, "Received MEDIA_STREAM_COMMAND_REPLY_ANT, notifying PlayerActivity that it can begin streaming..")
                val decodedMessage = URLDecoder.decode(eventData, "UTF-8")
                val started: MediaCaptureStarted = Gson().fromJson(decodedMessage, MediaCaptureStarted::class.java)
                ThreadUtils.runOnUiThread {
                    if (sleepSessionServiceHelper.activityAntVideoPlayerCallback != null) {
                        ThreadUtils.runOnUiThread {
                            sleepSessionServiceHelper.activityAntVideoPlayerCallback!!.onVideoRequestReply(started)
                        }
                    } else {
                        Log.e(tag, "PlayerActivity null, noone is waiting for playback!")
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Callback handed to every cloud monitor created in handleConnectionDataReceived. It carries
     * monitor events back to the sleep sessions, the device state in MySingleton and the attached
     * activity.
     */
    private val cloudMonitorCallback: CloudMonitorCallback = object : CloudMonitorCallback {
        override fun newConnectionDataReceived(connectionData: ConnectionData) {
            ThreadUtils.runOnUiThread { sleepSessionServiceHelper.activityDeviceConnectionDataUpdated(connectionData) }
        }

        // Asks devices to report online, for the first household, only when no active sleep
        // session has this device assigned.
        override fun sendDevicePing(device: Device) {
            if (sleepSessionServiceHelper.getActiveSleepSessionHavingDeviceAssigned(device).isEmpty()) {
                val household = sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.first()
                AWSAppSyncUtil.sendAppsyncDeviceOnlineRequest(sleepSessionServiceHelper.service as Context, sleepSessionServiceHelper.ablyClient!!, household)
            }
        }

        // Each sensor data batch is added to every active session that has the device attached.
        override fun onNewCloudSensorDataValues(device: Device, data: List<SensorDataEntry>) {
            sleepSessionServiceHelper.activeSleepSessions.filter { it.isDeviceAttached(device) }.forEach { it.addExternalBarEntries(data) }
        }

        // The monitor is destroyed and removed from the shared list first. Only non-paused
        // attached sessions are told and show the unreachable notification; then the device is
        // marked offline, the activity is told and a new device search starts.
        override fun onDeviceDisconnected(device: Device, reason: String) {
            val cloudMonitor = sleepSessionServiceHelper.deviceMonitors.filter { it.device.id == device.id }.singleOrNull()
            if (cloudMonitor != null) {
                cloudMonitor.destroy()
                sleepSessionServiceHelper.deviceMonitors.remove(cloudMonitor)
            }
            sleepSessionServiceHelper.activeSleepSessions.filter { it.isDeviceAttached(device) }.filter { !it.sleepSessionPaused }.forEach {
                it.onDeviceDisconnected(device, "CLOUD_DEVICE_DISCONNECTED")
                it.showDeviceUnreachableNotification(device)
            }
            sleepSessionServiceHelper.updateMySingletonSetDeviceOffline(device)
            if (sleepSessionServiceHelper.service.activityRef != null) {
                sleepSessionServiceHelper.service.activityRef!!.showDeviceOffline(device)
            }
            sleepSessionServiceHelper.service.startSearchingForDevices()
        }

        override fun onDeviceConnected(device: Device, cloudMonitor: DeviceMonitor) {
            Log.v(tag, "Received cloud device online:" + device.id)
            // The cast relies on the monitor being a CloudMonitor, which holds for the monitors
            // created in handleConnectionDataReceived.
            val monitor = cloudMonitor as CloudMonitor
            val attachedActiveSleepSessions = sleepSessionServiceHelper.activeSleepSessions.filter { it.isDeviceAttached(device) }
            if (attachedActiveSleepSessions.isEmpty()) {
                Log.v(tag, "No active sessions for device:" + device.id + ", no session updated.")
            }
            attachedActiveSleepSessions.forEach {
                Log.v(tag, "Setting device connected for ongoing sleep session with childId:" + it.childId)
                // Each attached session is marked connected and its discover round is reset.
                it.onDeviceConnected(device)
                it.resetDiscoverRound()
            }
            sleepSessionServiceHelper.updateMySingletonSetDeviceOnline(device)
            if (sleepSessionServiceHelper.service.activityRef != null) {
                sleepSessionServiceHelper.service.activityRef!!.showDeviceOnline(device)
                // A temperature already read by the monitor is pushed to the activity right away,
                // so the activity does not wait for the next reading.
                if (monitor.lastReadTemperature != null) sleepSessionServiceHelper.service.activityRef!!.onTemperatureRead(device, monitor.lastReadTemperature!!)
            }
        }

        override fun onMovementDetected(device: Device, cloudMonitor: DeviceMonitor) {
            if (sleepSessionServiceHelper.service.activityRef != null) {
                sleepSessionServiceHelper.service.activityRef!!.onMovementDetected(device)
            }
        }

        override fun onSoundDetected(device: Device, cloudMonitor: DeviceMonitor) {
            if (sleepSessionServiceHelper.service.activityRef != null) {
                sleepSessionServiceHelper.service.activityRef!!.onSoundDetected(device)
            }
        }

        override fun onTemperatureRead(device: Device, temperature: Double, cloudMonitor: DeviceMonitor) {
            val monitor = cloudMonitor as CloudMonitor
            if (sleepSessionServiceHelper.service.activityRef != null)
                sleepSessionServiceHelper.service.activityRef!!.onTemperatureRead(device, monitor.lastReadTemperature!!)
        }

        override fun onMeasuredRSSI(device: Device, rssi: Int, deviceMonitor: DeviceMonitor) {
            TODO("not implemented")
        }
    }

    /**
     * Posts to the UI thread. If no device in the current config's device lists has the id, the
     * data is ignored, which is why a change that arrives during a household refetch is kept for
     * replay.
     */
    private fun handleDeviceConnectionChanged(connectionData: ConnectionData) {
        ThreadUtils.runOnUiThread {
            val device = sleepSessionServiceHelper.service.latestUserConfigInfo!!.households.flatMap { it.deviceList }.filter { it.id == connectionData.deviceId!! }
            if (device.isNotEmpty()) {
                handleConnectionDataReceived(connectionData, device.single())
                sleepSessionServiceHelper.activityDeviceConnectionDataUpdated(connectionData)
            }
        }
    }

    /**
     * Chooses a case from the existing monitor and entryTimestamp. No monitor and a timestamp
     * creates a monitor; a null timestamp means disconnected; a timestamp with an existing monitor
     * only marks sessions and UI online.
     */
    private fun handleConnectionDataReceived(connectionData: ConnectionData, device: Device) {
        var monitor = sleepSessionServiceHelper.deviceMonitors.filterIsInstance<CloudMonitor>().filter { it.device.id == connectionData.deviceId }.singleOrNull()
        if (monitor == null && connectionData.entryTimestamp != null) {
            Log.v(tag, "Received device ping,attaching deviceId:" + device.id + " to existing sleep sessions.")
            val activeAttachedSessionsList = sleepSessionServiceHelper.getActiveSleepSessionHavingDeviceAssigned(device)
            // Sessions that have the device assigned get it attached before the monitor is
            // created.
            activeAttachedSessionsList.forEach { it.addAttachedDevice(device) }
            Log.v(tag, "Creating new cloud monitor for deviceId:" + device.id)
            // P2 and HUB devices get a CloudP2Monitor without the connection data; every other
            // type gets a CloudP1Monitor that receives it.
            monitor = if (device.type == DeviceType.P2 || device.type == DeviceType.HUB) CloudP2Monitor(device, cloudMonitorCallback)
            else CloudP1Monitor(device, cloudMonitorCallback, connectionData)
            sleepSessionServiceHelper.deviceMonitors.add(monitor)
            // The monitor's sleepSessionStartTime ends at the earliest start among the attached
            // sessions. Example, starting from null with sessions at 10:00 and 09:00: the first
            // sets 10:00; the second is earlier, so it replaces it and clears
            // latestSensorDataFetchTime.
            activeAttachedSessionsList.forEach {
                if (monitor.sleepSessionStartTime != null && monitor.sleepSessionStartTime!!.time > it.startTime.time) {
                    monitor.latestSensorDataFetchTime = null
                    monitor.sleepSessionStartTime = it.startTime
                } else if (monitor.sleepSessionStartTime == null) monitor.sleepSessionStartTime = it.startTime
            }
        } else if (connectionData.entryTimestamp == null) {
            // Disconnected. If a monitor exists, it is destroyed and removed, and every attached
            // session is told, paused ones too. In either case the device is marked offline, the
            // activity is told and a new device search starts.
            Log.v(tag, "Received device disconnected, id:" + device.id)
            if (monitor != null) {
                monitor.destroy()
                sleepSessionServiceHelper.deviceMonitors.remove(monitor)
                sleepSessionServiceHelper.activeSleepSessions.filter { it.isDeviceAttached(device) }.forEach { it.onDeviceDisconnected(device, "CLOUD_DEVICE_DISCONNECTED") }
            }
            sleepSessionServiceHelper.updateMySingletonSetDeviceOffline(device)
            if (sleepSessionServiceHelper.service.activityRef != null) {
                sleepSessionServiceHelper.service.activityRef!!.showDeviceOffline(device)
            }
            sleepSessionServiceHelper.service.startSearchingForDevices()
        } else {
            // A timestamp with an existing monitor leaves that monitor unchanged; only the
            // sessions, the singleton and the UI are marked online.
            Log.v(tag, "Received device connected, id:" + device.id)
            val activeAttachedSessionsList = sleepSessionServiceHelper.getActiveSleepSessionHavingDeviceAssigned(device)
            activeAttachedSessionsList.forEach { it.onDeviceConnected(device) }
            sleepSessionServiceHelper.updateMySingletonSetDeviceOnline(device)
            if (sleepSessionServiceHelper.service.activityRef != null) {
                sleepSessionServiceHelper.service.activityRef!!.showDeviceOnline(device)
            }
        }
    }
}

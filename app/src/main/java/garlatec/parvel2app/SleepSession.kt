/*
 * Runs one child's sleep session: it keeps per-device connection counters, builds the sound,
 * motion and temperature chart series, raises motion and temperature alarms, and sends sensor
 * readings to DynamoDB. Live events from the service (onDeviceConnected, onMovementDetected,
 * onTemperatureRead, onReceivedReadRemoteRSSI, onDeviceDisconnected) feed the local series and may
 * trigger notifications. Stored data flows back through addAttachedDevice, which fetches entries,
 * then addExternalBarEntries, which converts them, and sensordataConvertCallback, which merges
 * them. The x values of all series are seconds since startTime, so changing startTime shifts every
 * stored point. Handler and CountDownTimer callbacks run on the thread that built the session,
 * while the AWS callbacks lock the series lists they touch.
 */
package garlatec.parvel2app

import android.app.NotificationManager
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import com.amazonaws.mobile.auth.core.IdentityManager
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.SensorDataEntry
import garlatec.parvel2app.dataobjects.SensorDataType
import garlatec.parvel2app.dataobjects.SleepSessionDataContainer
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.model.Alarm
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.HandheldUtil
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.SensorDataRequest
import garlatec.parvel2app.utils.SensorDataValues
import garlatec.parvel2app.utils.WiFiUtils
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import garlatec.parvel2app.utils.aws.AWSSNSUtil

/**
 * Session state shared through SleepSessionDataContainer: childId, eventData, startTime, stopTime,
 * the three series and alarmList. Most operations resolve the child through latestChildInfo, so
 * they need service.latestUserConfigInfo to be set.
 */
class SleepSession(
    val service: SleepSessionService,
    startTimeInitial: Date,
    override val childId: String,
    val sleepSessionCallback: SleepSessionCallback,
    val externallyStarted: Boolean,
    override var eventData: SleepSessionEvent
) : SleepSessionDataContainer {
    /**
     * Per-device bookkeeping for the discovery rounds: how many rounds the device was not found,
     * and whether its unreachable notification was already shown. resetDiscoverRound sets both
     * back to their defaults.
     */
    private class DeviceConnectionCounter(
        val device: Device,
        var connectionAttemptCounter: Int = 0,
        var deviceUnreachableNotified: Boolean = false
    )

    val tag = "SleepSess"

    /**
     * 200 is only the starting capacity; the list grows without limit as alarms from local
     * detection and from fetched data are appended.
     */
    override var alarmList = ArrayList<Alarm>(200)

    /**
     * Counts increaseDiscoverRound calls across all devices since the last resetDiscoverRound. It
     * is used for devices that have no DeviceConnectionCounter.
     */
    private var disconnectedDeviceDiscoverRoundSession = 0
    val disconnectedDeviceDiscoverRound: Int
        get() = disconnectedDeviceDiscoverRoundSession

    /**
     * Holds at most one counter per device id, because addAttachedDevice checks the id before
     * adding. Lookups compare ids, not Device instances.
     */
    private val attachedDevices = ArrayList<DeviceConnectionCounter>()

    fun isDeviceAttached(device: Device): Boolean {
        return attachedDevices.any { it.device.id == device.id }
    }

    /**
     * Removes every counter with a matching id, so a device that is detached and added again
     * starts with fresh counters.
     */
    fun detachDevice(device: Device) {
        attachedDevices.removeAll(attachedDevices.filter { it.device.id == device.id })
    }

    /**
     * Registers the device and then asks DynamoDB for its stored sensor data. The fetch runs on
     * every call, even when the device was already attached. The result flows through
     * sensordataEntryCallback and sensordataConvertCallback into the series.
     */
    fun addAttachedDevice(value: Device) {
        if (!attachedDevices.any { it.device.id == value.id }) {
            attachedDevices.add(DeviceConnectionCounter(value))
        }

        // The temporary cloud device has no sensor data of its own to fetch
        if (value.id != null && value.id != "TMP_CLOUD_DEVICE_ID") {
            // Seeds the temperature line with the device's last known reading at x = 0, but only
            // while the series is still empty, so a second device does not add another starting
            // point.
            if (value.latestMeasuredTemperature != null && temperatureBarEntries.isEmpty()) {
                temperatureBarEntries.add(Entry(0f, value.latestMeasuredTemperature!!.toFloat()))
            }

            // Resumes from the newest timestamp seen or pushed so far. Before any such timestamp
            // exists, it falls back to the session start in standard UTC form, so the first fetch
            // covers the whole session.
            val fetchFromTimeStamp = if (latestSensordataTS != null) latestSensordataTS!! else Config.getStandardTimeUTCString(startTime)
            val sensorDataRequest = SensorDataRequest(value, fetchFromTimeStamp)
            AWSDynamoUtils.Companion.AsyncDynamoDBSensorDataFetcher(sensordataEntryCallback).execute(sensorDataRequest)
        }
    }

    fun getAttachedDevices(): List<Device> {
        return attachedDevices.map { it.device }
    }

    /**
     * Searches the active children of every household and takes the first one whose id matches
     * childId. It returns null if no household holds the child, and the !! throws if the service
     * has no user config yet.
     */
    val latestChildInfo: Child? get() {
        val householdList = service.latestUserConfigInfo!!.households
        return householdList.flatMap { household -> household.activeChildList.filter { child -> child.id == this.childId } }.firstOrNull()
    }

    override var stopTime: Date? = null

    /**
     * Per-second motion buckets for the alarm window that scheduleMotionTimer opens.
     * timestampSecond counts seconds since motionTimerStartTime, and each bucket's intensity
     * counts the events in that second.
     */
    private val measuredMotions = ArrayList<P1Monitor.MovementIndication>()
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the RSSI and
     * motion-window runnables run there.
     */
    private val mHandler: Handler = Handler()

    override var sleepSessionPaused = false

    /**
     * Set by onDeviceConnected and cleared by onDeviceDisconnected, each only for P1 devices.
     * While it is true, scheduleReadRSSI keeps re-posting itself.
     */
    var isConnectedToP1Device = false

    /**
     * The last temperature sent to DynamoDB, used by onTemperatureRead to skip pushes of readings
     * that differ from it by 0.5 or less.
     */
    private var lastPushedTemperatureAWS: Double? = null

    /**
     * The x of the newest point in each series. sensordataConvertCallback keeps only fetched
     * points to the right of these values, so the same point is not added twice.
     */
    private var latestMotionXValue: Float? = null
    private var latestSoundXValue: Float? = null
    private var latestTemperatureXValue: Float? = null
    /**
     * Updated by every local push and by every fetch result that carries a timestamp.
     * addAttachedDevice uses it as the lower bound of the next fetch.
     */
    private var latestSensordataTS: String? = null


    override var startTime: Date = startTimeInitial
    set(newStartTime) {
        // The shift is computed from the old start time, which is why the field is assigned only
        // at the end. Moving the start one minute earlier gives diff = +60, so a point at x = 30
        // becomes x = 90 and keeps its absolute time. Sound entries are shifted the same way.
        val diffTimeSecond = (startTime.time - newStartTime.time)/1000
        synchronized(soundBarEntries) {
            for (soundBarEntry in soundBarEntries) {
                soundBarEntry.x = soundBarEntry.x + diffTimeSecond
            }
        }
        synchronized(temperatureBarEntries) {
            for (temperatureBarEntry in temperatureBarEntries) {
                temperatureBarEntry.x = temperatureBarEntry.x + diffTimeSecond
            }
        }

        synchronized(motionBarEntries) {
            for (motionBarEntry in motionBarEntries) {
                motionBarEntry.x = motionBarEntry.x + diffTimeSecond
            }
        }

        field = newStartTime
    }

    override var soundBarEntries: ArrayList<BarEntry> =  ArrayList<BarEntry>()
    override var motionBarEntries: ArrayList<BarEntry> =  ArrayList<BarEntry>()
    override var temperatureBarEntries: ArrayList<Entry> = ArrayList<Entry>()

    /**
     * Push failures are only logged locally and to QoSLogger; nothing is retried and nothing is
     * marked as unsent.
     */
    private val sensordataPushCallback: AWSDynamoDBAsyncUpdateCallback = object : AWSDynamoDBAsyncUpdateCallback {
        override fun onFailure(exception: Exception) {
            Log.e(tag, "Could push sensorData to AWS", exception)
            QoSLogger.logException(service, tag, "Could push sensorData to AWS", exception)
        }

        override fun onCompleted() {
        }

    }

    /**
     * Hands each non-null fetch result to addExternalBarEntries. A null result, or a failure,
     * leaves the series as they are.
     */
    private val sensordataEntryCallback = object: AWSDynamoDBAsyncFetchCallback<List<SensorDataEntry>>{
        override fun onSuccessful(result: List<SensorDataEntry>?) {
            if (result != null) {
                addExternalBarEntries(result)
            }
        }

        override fun onFailure(exception: Exception) {
            Log.e(tag, "Could not fetch sensorData from dynamoDB.")
        }

    }

    /**
     * Merges converted data into the session. It locks the session object so it does not run
     * alongside addExternalBarEntries or onMovementDetected, and it locks each series list while
     * appending.
     */
    private val sensordataConvertCallback: AWSDynamoDBAsyncFetchCallback<SensorDataValues> = object : AWSDynamoDBAsyncFetchCallback<SensorDataValues> {
        override fun onSuccessful(result: SensorDataValues?) {
            if (result != null) {
                synchronized(this@SleepSession) {
                    if (result.latestFetchTimeStamp != null) {
                        latestSensordataTS = result!!.latestFetchTimeStamp
                    }

                    if (result.motionBarEntries.isNotEmpty()) {
                        // With no earlier point, the whole batch is taken. Otherwise only points
                        // with a larger x are kept: if latestMotionXValue is 120 and the batch has
                        // x = 100, 130 and 150, only 130 and 150 are added. The marker then moves
                        // to the batch's last x, whether or not that point was kept.
                        if (latestMotionXValue == null) {

                            synchronized(motionBarEntries) {
                                motionBarEntries.addAll(result!!.motionBarEntries)
                            }

                            latestMotionXValue = result.motionBarEntries.last().x
                        } else {
                            val filteredMotionValues = result.motionBarEntries.filter { it.x > latestMotionXValue!!}
                            synchronized(motionBarEntries) {
                                motionBarEntries.addAll(filteredMotionValues)
                            }

                            latestMotionXValue = result.motionBarEntries.last().x
                        }
                    }

                    if (result.soundBarEntries.isNotEmpty()) {
                        if (latestSoundXValue == null) {

                            synchronized(soundBarEntries) {
                                soundBarEntries.addAll(result!!.soundBarEntries)
                            }

                            latestSoundXValue = result.soundBarEntries.last().x
                        } else {
                            val filteredSoundValues = result.soundBarEntries.filter { it.x > latestSoundXValue!!}
                            synchronized(soundBarEntries) {
                                soundBarEntries.addAll(filteredSoundValues)
                            }

                            latestSoundXValue = result.soundBarEntries.last().x
                        }
                    }

                    // Temperature follows the same first-batch or newer-only rule as motion and
                    // sound.
                    if (result.temperatureBarEntry.isNotEmpty()) {
                        if (latestTemperatureXValue == null) {
                            temperatureBarEntries.addAll(result!!.temperatureBarEntry)
                            latestTemperatureXValue = result.temperatureBarEntry.last().x
                        } else {
                            val filteredTemperatureValues  = result.temperatureBarEntry.filter{it.x  > latestTemperatureXValue!!}
                            temperatureBarEntries.addAll(filteredTemperatureValues)
                            latestTemperatureXValue = result.temperatureBarEntry.last().x
                        }
                    }

                    // Alarms are appended without any duplicate check. The activity is told once
                    // per batch, and only when the batch holds at least one alarm and the child
                    // can be resolved.
                    synchronized(alarmList) {
                        alarmList.addAll(result.alarmList)
                        val childData = latestChildInfo
                        if (result.alarmList.isNotEmpty() && service.activityRef != null && childData != null) {
                            service.activityRef!!.onAlarmEventReceived(childData)
                        }
                    }
                }
            }
        }

        override fun onFailure(exception: Exception) {
            Log.e(tag, "Could push sensorData to AWS", exception)
            QoSLogger.logException(service, tag, "Could push sensorData to AWS", exception)
        }
    }

    /**
     * Starts the asynchronous conversion with the current startTime, which anchors the x values.
     * The conversion is only started while the session lock is held; the result arrives later in
     * sensordataConvertCallback.
     */
    fun addExternalBarEntries(sensorDataEntries: List<SensorDataEntry>) {
        synchronized(this) {
            AWSDynamoUtils.Companion.AsyncDynamoDBSensorDataEntryToSensorDataValuesConverter(sensordataConvertCallback, startTime).execute(sensorDataEntries)
        }
    }


    private var motionTimerStartTime: Date? = null
    private var motionTimerRunning = false

    private var motionGraphTimerRunning = false
    private var motionGraphCounter = 0

    private var countdownTimerStopped = true

    /**
     * Polls RSSI every Config.P1_READ_RSSI_INTERVALL. Each run asks the callback for a read and
     * posts the next run, so polling continues as long as the P1 flag is set and the first P1
     * device is still locally connected. If either check fails once, the chain ends for good,
     * until onDeviceConnected calls this again.
     */
    private fun scheduleReadRSSI() {
        if (isConnectedToP1Device) {
            val runnable = Runnable {
                val p1Device = attachedDevices.filter { it.device.type == DeviceType.P1 }.map { it.device }.firstOrNull()
                if (isConnectedToP1Device && p1Device != null && service.isLocallyConnectedToDevice(p1Device)) {
                    sleepSessionCallback.requestReadRSSI(this@SleepSession)
                    scheduleReadRSSI()
                }
            }
            mHandler.postDelayed(runnable, Config.P1_READ_RSSI_INTERVALL)
        }
    }

    /**
     * Records a motion alarm in DynamoDB and in alarmList. singleOrNull means that nothing is
     * recorded when no P1 device, or more than one, is attached.
     */
    private fun pushMotionNotificationAlarmEvent(movementIntensitySum : Float) {
        val p1Device = attachedDevices.filter { it.device.type == DeviceType.P1 }.singleOrNull()

        if (p1Device != null) {

            // The same timestamp is stored in the pushed entry, in the Alarm and in
            // latestSensordataTS, so the next fetch starts at this alarm.
            latestSensordataTS = Config.getStandardTimeUTCString()

            val sensorDataEntry = SensorDataEntry()
            sensorDataEntry.deviceId = p1Device.device.id
            val payloadMap = HashMap<String, String>()
            payloadMap["Motion"] = movementIntensitySum.toString()
            sensorDataEntry.value = payloadMap
            sensorDataEntry.type = SensorDataType.MOTION
            sensorDataEntry.timeOfMeasure = latestSensordataTS
            sensorDataEntry.sensorDataIsAlarm = true.toString()
            AWSDynamoUtils.updateDynamoDBDataAsync(sensorDataEntry, sensordataPushCallback)

            synchronized(alarmList) {
                alarmList.add(Alarm(SensorDataType.MOTION, latestSensordataTS!!, movementIntensitySum))
                val childData = latestChildInfo
                if (service.activityRef != null && childData != null){
                    service.activityRef!!.onAlarmEventReceived(childData)
                }
            }
        }
    }

    /**
     * The temperature counterpart of pushMotionNotificationAlarmEvent, with the same single-P1
     * rule and the same shared timestamp.
     */
    private fun pushTemperatureNotificationAlarmEvent(temperatureSHTValue : Long) {
        val p1Device = attachedDevices.filter { it.device.type == DeviceType.P1 }.singleOrNull()

        if (p1Device != null) {

            latestSensordataTS = Config.getStandardTimeUTCString()

            val sensorDataEntry = SensorDataEntry()
            sensorDataEntry.deviceId = p1Device.device.id
            val payloadMap = HashMap<String, String>()
            payloadMap["Temperature"] = temperatureSHTValue.toString()
            sensorDataEntry.value = payloadMap
            sensorDataEntry.type = SensorDataType.TEMPERATURE
            sensorDataEntry.timeOfMeasure = latestSensordataTS
            sensorDataEntry.sensorDataIsAlarm = true.toString()
            AWSDynamoUtils.updateDynamoDBDataAsync(sensorDataEntry, sensordataPushCallback)


            synchronized(alarmList) {
                alarmList.add(Alarm(SensorDataType.TEMPERATURE, latestSensordataTS!!, temperatureSHTValue.toFloat()))
                val childData = latestChildInfo
                if (service.activityRef != null && childData != null) {
                    service.activityRef!!.onAlarmEventReceived(childData)
                }
            }
        }
    }

    private var movementNotificationShown = false
    /**
     * A 30-second cooldown: once a motion notification is shown, further ones are held back until
     * onFinish clears the flag. The tick callback does nothing.
     */
    private val motionNotificationCountdownTimer = object : CountDownTimer(30*1000L, 10*1000L) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            movementNotificationShown = false
        }
    }

    private var temperatureNotificationShown = false
    /**
     * The same 30-second cooldown, applied to temperature notifications.
     */
    private val temperatureNotificationCountdownTimer = object : CountDownTimer(30*1000L, 10*1000L) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            temperatureNotificationShown = false
        }
    }

    /**
     * Fires only outside the cooldown, when the child has motion notifications enabled and the
     * service runs in the foreground. It records the alarm, posts the local notification and
     * starts the cooldown. With internet access and both clients present, it also sends an AppSync
     * notification and an SNS notification to every listener of this child that has motion alerts
     * enabled.
     */
    private fun checkShowMovementNotification(movementIntensitySum : Float) {
        val childInfo = latestChildInfo

        if (!movementNotificationShown && childInfo != null && childInfo.movementNotificationEnabled == true && service.isRunningForeground) {
            pushMotionNotificationAlarmEvent(movementIntensitySum)
            val nMgr = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.notify(SleepSessionServiceHelper.MOVEMENT_DETECTED_NOTIFICATION_ID, NotificationUtil.createMotionDetectedNotification(service, childInfo))
            movementNotificationShown = true
            motionNotificationCountdownTimer.start()

            if (WiFiUtils.isConnectedToInternet(service) && service.ablyClient != null && service.snsClient != null && service.latestUserConfigInfo != null) {
                val ablyClient = service.ablyClient!!

                // The AppSync notification always goes to the first household, even when the child
                // is found in another one.
                val currentHousehold = service.latestUserConfigInfo!!.households.first()
                AWSAppSyncUtil.sendAppsyncDeviceMotionNotification(service, ablyClient, currentHousehold, childInfo)

                val childSNSList = service.getSnsListeners().filter { it.childId == this.childId && it.motionNotificationEnabled }

                for (snsListener in childSNSList) {
                    val snsClient = service.snsClient!!
                    AWSSNSUtil.sendMovementNotification(snsClient, snsListener, childInfo)
                }
            }
        }
    }

    /**
     * Opens a motion alarm window when at least one device is attached. The window first clears
     * old buckets and stamps its start time. If the child cannot be resolved, no window is
     * scheduled and motionTimerRunning stays false, so the next movement event tries again.
     */
    private fun scheduleMotionTimer() {
        if (attachedDevices.isNotEmpty()) {
            synchronized(measuredMotions) {
                measuredMotions.clear()
            }
            motionTimerStartTime = Calendar.getInstance().time
            val childInfo = latestChildInfo
            if (childInfo != null) {
                motionTimerRunning = true
                // Higher sensitivity gives a shorter window: level 5 waits 1 s and level 1 waits
                // 30 s. Unknown values act like level 5.
                val delayRate = when (childInfo.motionSensitivity) {
                    5 -> 1
                    4 -> 3
                    3 -> 10
                    2 -> 15
                    1 -> 30
                    else -> 1
                }.toLong() * 1000

                // At the end of the window, the runnable copies the buckets under the lock, sums
                // their intensities per the sensitivity rules, may raise the notification, then
                // clears the buckets and lets the next event open a new window.
                val runnable = Runnable {
                    var delayTreshHold: Long
                    var movementIntensitySum = 0
                    var filteredMovements: List<P1Monitor.MovementIndication>?
                    synchronized(measuredMotions) {
                        filteredMovements = measuredMotions.toList()
                    }

                    // Each level sets a threshold and may ignore early seconds. Example, level 3:
                    // buckets at second 2 (intensity 2), second 5 (2) and second 7 (2). Second 2
                    // is dropped by the > 4 filter, so the sum is 4. Since 4 > 3, the notification
                    // is checked with intensity 4/2 = 2.
                    when (childInfo.motionSensitivity) {
                        5 -> {
                            delayTreshHold = 0
                        }
                        4 -> {
                            delayTreshHold = 2
                        }
                        3 -> {
                            delayTreshHold = 3
                            filteredMovements = filteredMovements!!.filter { it.timestampSecond > 4 }
                        }
                        2 -> {
                            delayTreshHold = 5
                            filteredMovements = filteredMovements!!.filter { it.timestampSecond > 8 }
                        }
                        1 -> {
                            delayTreshHold = 10
                            filteredMovements = filteredMovements!!.filter { it.timestampSecond > 16 }
                        }
                        else -> {
                            delayTreshHold = 0
                        }
                    }

                    filteredMovements!!.forEach { movementIntensitySum += it.measuredIntensityOverPeriod }

                    if (movementIntensitySum > delayTreshHold) {
                        // Halving matches the motion graph's scale, where each bar is also the
                        // event count divided by 2.
                        checkShowMovementNotification(movementIntensitySum/2f)
                    }

                    synchronized(measuredMotions) {
                        measuredMotions.clear()
                    }

                    motionTimerRunning = false

                }

                mHandler.postDelayed(runnable, delayRate)
            }
        }

    }

    /**
     * Only logs the RSSI, locally and to QoSLogger when the child is known. The !! on device.id
     * throws if the device has no id.
     */
    fun onReceivedReadRemoteRSSI(device: Device, rssi: Int) {
        Log.i(tag, "Received RSSI event from device${device.id}, RSSI:${rssi}")
        val childInfo = latestChildInfo
        if (childInfo != null) {
            QoSLogger.logActiveSleepSessionRSSI(service, device.id!!, rssi, childInfo)
        }
    }


    /**
     * Collects motion events for one second after the first of them. On finish it adds one bar,
     * placed at the seconds elapsed since startTime, whose height is the count divided by 2. For
     * example, 4 events make a bar of height 2. It then resets the counter so the next event
     * starts a new second.
     */
    private val motionGraphCountdownTimer = object : CountDownTimer(1000, 1000) { //Counts measured motions up for one full second
        override fun onFinish() {
            if (motionGraphCounter > 0) {
                val barEntryYValue = motionGraphCounter/2f // the bar height is half the number of motion reports counted
                val barEntryTimeStampMillisDiff = (Calendar.getInstance().time.time - this@SleepSession.startTime.time)/1000
                val barEntry = BarEntry(barEntryTimeStampMillisDiff.toFloat(), barEntryYValue)
                // Moving the marker here makes later fetch merges skip stored motion points at or
                // before this locally drawn bar.
                latestMotionXValue = barEntryTimeStampMillisDiff.toFloat()
                synchronized(motionBarEntries) {
                    motionBarEntries.add(barEntry)
                }

                // The bar is sent to DynamoDB only when an AWS identity manager exists and the
                // first P1 device is locally connected. Unlike the alarm pushes, this entry is not
                // flagged as an alarm.
                if (IdentityManager.getDefaultIdentityManager() != null) {
                    val p1Device = attachedDevices.filter { it.device.type == DeviceType.P1 }.map { it.device }.firstOrNull()
                    if (p1Device != null && service.isLocallyConnectedToDevice(p1Device)) {
                        latestSensordataTS = Config.getStandardTimeUTCString()

                        val sensorDataEntry = SensorDataEntry()
                        sensorDataEntry.deviceId = p1Device.id
                        val payloadMap = HashMap<String, String>()
                        payloadMap["Motion"] = barEntryYValue.toString()
                        sensorDataEntry.value = payloadMap
                        sensorDataEntry.type = SensorDataType.MOTION
                        sensorDataEntry.timeOfMeasure = latestSensordataTS
                        AWSDynamoUtils.updateDynamoDBDataAsync(sensorDataEntry,sensordataPushCallback)
                    }
                }
            }
            motionGraphTimerRunning = false
            motionGraphCounter = 0
        }

        override fun onTick(millisUntilFinished: Long) {
        }

    }

    /**
     * Repeats the last temperature value at the current time so the line reaches the moment of
     * disconnect. The x is the time since startTime divided by 1000, in seconds. Nothing happens
     * when the series is empty.
     */
    private fun fillOutLastTemperatureEntry() {
        if (temperatureBarEntries.isNotEmpty()) {
            val lastEntry = temperatureBarEntries.last()
            val barTimeInSecondsStamp = (Config.getStandardLocalTime().time - startTime.time).toFloat()/1000
            val newBar = Entry(barTimeInSecondsStamp, lastEntry.y)
            temperatureBarEntries.add(newBar)
        }
    }

    /**
     * Attaches the device if its id is new, which also triggers the sensor-data fetch, then logs
     * the connection when the child is known.
     */
    fun onDeviceConnected(device: Device) {
        Log.i(tag, "Received onDeviceConnected event from device${device.id}")
        val isAlreadyAttached = attachedDevices.filter{it.device.id ==  device.id}.map{it.device}.firstOrNull()
        if (isAlreadyAttached == null) {
            addAttachedDevice(device)
        }

        val childData = latestChildInfo
        if (childData != null) {
            QoSLogger.logSleepSessionDeviceConnected(service, device.id!!, childData)
        }

        // The flag is set only when a P1 device connects, and is cleared only when a P1
        // device disconnects. RSSI polling therefore starts only on the first P1 connection after
        // that.
        if (!isConnectedToP1Device && device.type == DeviceType.P1) {
            // Set first: scheduleReadRSSI polls only while the flag holds.
            isConnectedToP1Device = true
            if (service.isLocallyConnectedToDevice(device)) {
                scheduleReadRSSI()
            }
        }
    }

    /**
     * Disconnects with reason "UserInitiated" are not sent to QoSLogger. All disconnects clear the
     * P1 flag when a P1 device drops, which stops RSSI polling at its next run, and extend the
     * temperature line.
     */
    fun onDeviceDisconnected(device: Device, disconnectReason: String) {
        Log.i(tag, "Received onDeviceDisconnected event from device${device.id}, reason:${disconnectReason}")

        if (disconnectReason != "UserInitiated") {
            val batteryLevel = HandheldUtil.getBatteryPercentage(service)
            val childData = latestChildInfo
            if (childData != null) {
                QoSLogger.logSleepSessionDisconnect(service, device.id!!, disconnectReason, batteryLevel, childData!!)
            }
        }

        if (device.type == DeviceType.P1) {
            isConnectedToP1Device = false
        }

        fillOutLastTemperatureEntry()
    }

    /**
     * Posts the unreachable notification only while the service runs in the foreground and the
     * child can be resolved. It keeps no state, so repeated calls post again under the same
     * notification id.
     */
    fun showDeviceUnreachableNotification(device: Device) {
        val child = latestChildInfo
        if (service.isRunningForeground && child != null) {
            val nMgr = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.notify(SleepSessionServiceHelper.DEVICE_UNREACHABLE_NOTIFICATION_ID, NotificationUtil.createDeviceNotFoundNotification(service, child, device))
        }
    }

    /**
     * Adds the once-per-device rule: nothing is shown while the session is paused or after this
     * counter was already notified.
     */
    private fun showDeviceUnreachableNotification(deviceConnectionCounter: DeviceConnectionCounter) {
        if(!sleepSessionPaused && ! deviceConnectionCounter.deviceUnreachableNotified) {
            showDeviceUnreachableNotification(deviceConnectionCounter.device)
            deviceConnectionCounter.deviceUnreachableNotified = true
        }
    }

    /**
     * Alarm path for out-of-range temperatures, with its own 30-second cooldown.
     * temperatureNotificationEnabled!! and latestUserConfigInfo!! throw if they are null when
     * reached. The remote fan-out mirrors the motion path: AppSync to the first household, plus
     * SNS to every listener of this child with temperature alerts enabled.
     */
    private fun onTemperatureExceedsTreshold(temperatureSHTValue: Long) {
        val child = latestChildInfo
        if (!temperatureNotificationShown && child != null && child.temperatureNotificationEnabled!!) {
            if (service.isRunningForeground) {
                pushTemperatureNotificationAlarmEvent(temperatureSHTValue)
                val nMgr = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification = NotificationUtil.createTemperatureThresholdExceededNotification(service, child)
                nMgr.notify(SleepSessionServiceHelper.TEMPERATURE_EXCEEDED_NOTIFICATION_ID, notification)
                temperatureNotificationShown = true
                temperatureNotificationCountdownTimer.start()

                if (WiFiUtils.isConnectedToInternet(service) && service.ablyClient != null && service.snsClient != null) {
                    val ablyClient = service.ablyClient!!
                    val currentHousehold = service.latestUserConfigInfo!!.households.first()
                    AWSAppSyncUtil.sendAppsyncDeviceTemperatureNotification(service, ablyClient, currentHousehold, child)

                    val childSNSList = service.getSnsListeners().filter{it.childId == child.id && it.temperatureNotificationEnabled}

                    for (snsListener in childSNSList) {
                        val snsClient = service.snsClient!!
                        AWSSNSUtil.sendTemperatureNotification(snsClient, snsListener, temperatureSHTValue, child)
                    }
                }
            }
        }
    }



    /**
     * Starts a new discovery cycle: it clears the session round count and every device's attempt
     * counter and notified flag.
     */
    fun resetDiscoverRound() {
        disconnectedDeviceDiscoverRoundSession = 0
        for (deviceConnectionCounter in attachedDevices) {
            deviceConnectionCounter.connectionAttemptCounter = 0
            deviceConnectionCounter.deviceUnreachableNotified = false
        }
    }

    /**
     * Called once per discovery round in which the device was not found. An attached device counts
     * up from 0; on the call where its counter already equals 6 (the seventh), the unreachable
     * notification is shown once and QoS is logged.
     */
    fun increaseDiscoverRound(device: Device) {
        val child = latestChildInfo
        disconnectedDeviceDiscoverRoundSession += 1
        val deviceConnectionCounter = attachedDevices.filter { it.device.id == device.id }.singleOrNull()

        // The counter stops at 6 only if the child resolves on that call. If the child is null
        // then, the counter moves past 6 and this branch is not reached again until
        // resetDiscoverRound.
        if (deviceConnectionCounter != null && child != null && deviceConnectionCounter.connectionAttemptCounter == 6) {
            showDeviceUnreachableNotification(deviceConnectionCounter)
            QoSLogger.logActiveSleepSessionDevicesNotDiscoverable(service, child)
        } else if (deviceConnectionCounter != null) {
            deviceConnectionCounter.connectionAttemptCounter = deviceConnectionCounter.connectionAttemptCounter + 1
        }

        // Devices without a counter rely on the session-wide round count, so the notification
        // shows only on the call where that count equals exactly 6.
        if (!sleepSessionPaused && deviceConnectionCounter == null && disconnectedDeviceDiscoverRound == 6) {
            showDeviceUnreachableNotification(device)
        }
    }

    /**
     * Adds a temperature point, checks the child's bounds, and pushes the reading to DynamoDB when
     * it changed enough. Readings of 0 or below, and readings with no resolvable child, are
     * ignored entirely.
     */
    fun onTemperatureRead(temperatureSHTValue: Double) {
        Log.i(tag, "Received onTemperatureSHTReadFinished event from a P1 device")

        val childInfo = latestChildInfo

        if (temperatureSHTValue > 0 && childInfo != null) {
            val barEntryTimeStampMillisDiff = (Calendar.getInstance().time.time - this@SleepSession.startTime.time)/1000
            latestTemperatureXValue = barEntryTimeStampMillisDiff.toFloat()
            synchronized(temperatureBarEntries) {
                temperatureBarEntries.add(BarEntry(latestTemperatureXValue!!, temperatureSHTValue.toFloat()))
            }

            // The bounds are compared after rounding to a whole degree, so 24.6 becomes 25 and
            // exceeds an upper bound of 24, while 24.4 becomes 24 and does not.
            val temperatureSHTValueLong = Math.round(temperatureSHTValue)

            if (temperatureSHTValueLong > childInfo.temperatureUpperBound || temperatureSHTValueLong < childInfo.temperatureLowerBound) {
                onTemperatureExceedsTreshold(temperatureSHTValueLong)
            }

            if (IdentityManager.getDefaultIdentityManager() != null) {
                val p1Device = attachedDevices.filter { it.device.type == DeviceType.P1 }.map { it.device }.firstOrNull()
                if (p1Device != null && service.isLocallyConnectedToDevice(p1Device)){
                    // Pushes only the first reading, or a reading more than 0.5 from the last
                    // pushed one. For example, after 21.0 a reading of 21.4 is skipped and 21.6 is
                    // sent and becomes the new reference.
                    if (lastPushedTemperatureAWS == null || 0.5 < abs(lastPushedTemperatureAWS!! - temperatureSHTValue)) {
                        lastPushedTemperatureAWS = temperatureSHTValue

                        latestSensordataTS = Config.getStandardTimeUTCString()

                        val sensorDataEntry = SensorDataEntry()
                        sensorDataEntry.deviceId = p1Device.id
                        val payloadMap = HashMap<String, String>()
                        payloadMap["Temperature"] = temperatureSHTValue.toString()
                        sensorDataEntry.value = payloadMap
                        sensorDataEntry.type = SensorDataType.TEMPERATURE
                        sensorDataEntry.timeOfMeasure = latestSensordataTS
                        AWSDynamoUtils.updateDynamoDBDataAsync(sensorDataEntry, sensordataPushCallback)
                    }
                }



            }
        }

    }

    /**
     * Each movement event feeds two independent counters: the one-second graph bucket, and the
     * per-second buckets of the alarm window.
     */
    fun onMovementDetected(device: Device) {
        Log.i(tag, "Received onGetMotionNotification event from device${device.id}")

        synchronized(this) {
            motionGraphCounter = motionGraphCounter + 1

            // Only the first event of a second starts the timer. Later events in that second only
            // raise the count that onFinish reads.
            if (!motionGraphTimerRunning) {
                motionGraphTimerRunning = true
                motionGraphCountdownTimer.start()
            }
        }

        // The event that opens a window is not put into a bucket; only events that arrive while
        // the window runs are counted. motionTimerStartTime is always set before
        // motionTimerRunning becomes true, which the !! in the else branch relies on.
        if (!motionTimerRunning) {
            scheduleMotionTimer()
        } else {
            val now = Calendar.getInstance().timeInMillis
            val timeSinceStart = now - motionTimerStartTime!!.time
            val secondsSinceStart = TimeUnit.MILLISECONDS.toSeconds(timeSinceStart)
            synchronized(measuredMotions) {
                // Events are grouped by whole seconds since the window opened. For example, events
                // at 2.3 s and 2.9 s both land in the bucket for second 2, giving it intensity 2.
                val currentSecondMeasuredMotion = measuredMotions.filter { it.timestampSecond == secondsSinceStart.toInt() }.singleOrNull()
                if (currentSecondMeasuredMotion == null) {
                    val newMeasuredMotion = P1Monitor.MovementIndication(secondsSinceStart.toInt(), 1)
                    measuredMotions.add(newMeasuredMotion)
                } else {
                    currentSecondMeasuredMotion.measuredIntensityOverPeriod = currentSecondMeasuredMotion.measuredIntensityOverPeriod + 1
                }
            }



        }
    }
}

/*
 * Watches a device over the cloud by polling a DynamoDB-backed connection record and sensor data
 * through AWSDynamoUtils, without a direct link to the device. Construction reports the device as
 * connected and starts a countdown timer. Each time the timer finishes it looks up the connection
 * data and sends a ping, and the lookup callback restarts the timer, so the check repeats. Sensor
 * data fetches resume from the latest fetched timeOfMeasure, or from the sleep session start if
 * nothing has been fetched yet. Results go to the callback, plus a sound notice when any entry is
 * AUDIO. The destroyed flag, read by the timers and callbacks, ends this loop after destroy().
 */
package garlatec.parvel2app

import android.os.CountDownTimer
import android.util.Log

import java.util.Date

import javax.security.auth.Destroyable

import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.SensorDataEntry
import garlatec.parvel2app.dataobjects.SensorDataType
import garlatec.parvel2app.utils.SensorDataRequest
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class CloudP2Monitor(override val device: Device, val monitorCallback: CloudMonitorCallback) : CloudMonitor, Destroyable {

    private val tag = "CloudP2Monitor"

    /**
     * Starts true; the connection-data callback and disconnectFromDevice change it.
     */
    private var connectedToDevice = true
    override var sleepSessionStartTime: Date? = null
    /**
     * Holds the timeOfMeasure of the first entry from the latest non-empty fetch and is the lower
     * bound for the next request, so later fetches resume from there.
     */
    override var latestSensorDataFetchTime : String? = null

    private var destroyed = false

    /**
     * Null results and results that arrive after destroy() are dropped entirely, so nothing is
     * reported for them.
     */
    private val sensorDataFetchCallback = object: AWSDynamoDBAsyncFetchCallback<List<SensorDataEntry>>{

        override fun onSuccessful(result: List<SensorDataEntry>?) {
            if(result != null && !destroyed){
                if(result.isNotEmpty()){
                    latestSensorDataFetchTime = result.first().timeOfMeasure
                    monitorCallback.onNewCloudSensorDataValues(device, result)
                }

                //Parse sound data:
               if( result.any { sensorDataEntry: SensorDataEntry -> sensorDataEntry.type == SensorDataType.AUDIO }){
                   monitorCallback.onSoundDetected(device, this@CloudP2Monitor)
               }
            }
        }

        override fun onFailure(exception: Exception) {
           Log.e(tag, "Could not fetch sensorData from dynamoDB.")
        }

    }

    override val lastReadTemperature: Double? get() {
        return null
    }

    /**
     * When started and allowed to run for SOUND_SENSOR_DATA_FETCH_DELAY (5000 ms), it triggers one
     * fetch; ticks do nothing.
     */
    val sensorDataFetchTimer = object : CountDownTimer(Config.SOUND_SENSOR_DATA_FETCH_DELAY, 1000) {
        override fun onFinish() {
            startSensorDataFetch()
        }

        override fun onTick(millisUntilFinished: Long) {

        }
    }

    private fun startSensorDataFetch(){
        // Does nothing until sleepSessionStartTime is set, so the call in init has no effect while
        // it is still null.
        if(sleepSessionStartTime != null && !destroyed){
            // With no earlier fetch, the session start is sent as an ISO UTC string, for example a
            // local 22:00 at UTC+1 becomes T21:00:00.000Z.
            val timeOfMeasureBegin : String = latestSensorDataFetchTime ?: Config.getStandardTimeUTCString(sleepSessionStartTime!!)
            val request = SensorDataRequest(device, timeOfMeasureBegin)
            val fetchTask = AWSDynamoUtils.Companion.AsyncDynamoDBSensorDataFetcher(sensorDataFetchCallback)
            fetchTask.execute(request)
        }
    }

    /**
     * One-shot 60 s countdown that dynamoCallback restarts, so each cycle runs timer, lookup,
     * callback, timer again.
     */
    private val checkDeviceOnlineCountdownTimer = object : CountDownTimer(Config.REPORT_DEVICE_ONLINE_INTERVALL, 1000) {
        var checkConnectionData = false

        override fun onFinish() {
            // The flag is set and then cleared within the same call, so every finish does the
            // lookup unless destroyed.
            if(checkConnectionData == false){
                checkConnectionData = true
            }
            if (checkConnectionData && !isDestroyed()) {
                AWSDynamoUtils.getDeviceConnectionData(device, dynamoCallback)
                checkConnectionData = false
            }
            if(!isDestroyed()) {
                // The ping is sent on every finish, whatever the lookup later returns.
                monitorCallback.sendDevicePing(device)
            }
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    private val dynamoCallback: AWSDynamoDBAsyncFetchCallback<ConnectionData> = object : AWSDynamoDBAsyncFetchCallback<ConnectionData> {
        override fun onSuccessful(result: ConnectionData?) {
            // A missing record, like a record without entryTimestamp, counts as a lost connection.
            if (result == null) {
                connectedToDevice = false
                monitorCallback.onDeviceDisconnected(device, "LOST_CONNECTION_TO_ONLINE_DEVICE")
            }else{
                if(result.entryTimestamp == null){
                    connectedToDevice = false
                    monitorCallback.onDeviceDisconnected(device, "LOST_CONNECTION_TO_ONLINE_DEVICE")
                }else {
                    //Check if still online:
                    val lastReportTime = Config.getStandardLocalTimeFromUTCString(result.entryTimestamp!!).time
                    val currentTime = Config.getStandardLocalTime().time
                    // Integer division floors the time: a report 179 s old gives 2 minutes and
                    // stays connected, while one 180 s old gives 3 and is reported as
                    // disconnected.
                    val minutesPassed = (currentTime -lastReportTime) / 1000 / 60

                    if (minutesPassed > 2) {
                        connectedToDevice = false
                        monitorCallback.onDeviceDisconnected(device, "LOST_CONNECTION_TO_ONLINE_DEVICE")
                    } else {
                        connectedToDevice = true
                        monitorCallback.onDeviceConnected(device, this@CloudP2Monitor)
                    }
                }
                // Forwarded whenever a record exists, even when it has no timestamp.
                monitorCallback.newConnectionDataReceived(result)
            }
            // Restarting on success and on failure keeps the polling going after errors, until
            // destroy() is called.
            if (!destroyed) {
                checkDeviceOnlineCountdownTimer.start()
            }
        }

        override fun onFailure(exception: Exception) {
            if (!destroyed) {
                checkDeviceOnlineCountdownTimer.start()
            }
        }
    }

    /**
     * The device is reported as connected before any check runs; the first lookup comes only when
     * the timer first finishes, after REPORT_DEVICE_ONLINE_INTERVALL.
     */
    init{
        monitorCallback.onDeviceConnected(device, this)
        checkDeviceOnlineCountdownTimer.start()
        startSensorDataFetch()
    }

    override fun setSleepSessionStarted() { }

    override fun setSleepSessionStopped() {
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun destroy() {
        destroyed = true
        // Both timers are cancelled; a lookup already in flight sees destroyed and
        // does not restart it on success.
        checkDeviceOnlineCountdownTimer.cancel()
        sensorDataFetchTimer.cancel()
    }

    override fun beginReadRemoteRSSI() {
    }

    /**
     * Only sets the flag; polling continues, and the next fresh lookup sets it back to true.
     */
    override fun disconnectFromDevice() {
        connectedToDevice = false
    }

    override val isConnectedToDevice: Boolean get() {
        return connectedToDevice
    }

    override fun connectToDevice() {

    }
}

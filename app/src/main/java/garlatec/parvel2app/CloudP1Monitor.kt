/*
 * Two CountDownTimers drive all cloud traffic for one device. The online-check timer is started in
 * init and re-armed after every reply or failure; it fetches the device's connection entry and
 * sends a ping, and the reply decides connected or disconnected from the entry's age. The
 * sensor-data timer is restarted by each notificationFromDeviceReceived call and then fetches
 * entries from latestSensorDataFetchTime onward. destroy sets destroyed and cancels both timers,
 * and every callback checks that flag, so late replies change nothing.
 */
package garlatec.parvel2app

import android.os.CountDownTimer
import android.util.Log

import java.util.Date

import javax.security.auth.Destroyable

import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.SensorDataEntry
import garlatec.parvel2app.utils.SensorDataRequest
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

/**
 * Cloud mirror of a P1 (GO) that another phone is connected to and reports over Ably: temperature
 * and movement arrive as events, the connection entry is checked every REPORT_DEVICE_ONLINE_INTERVALL
 * like CloudP2Monitor does, and the alarm entries the other phone stores are fetched when it
 * notifies about them.
 */
class CloudP1Monitor(override val device: Device, val monitorCallback: CloudMonitorCallback, connectionData: ConnectionData) : CloudMonitor, Destroyable {

    private val tag = "CloudP1Monitor"

    /**
     * Starts true because init reports the device as connected right away.
     */
    private var connectedToDevice = true
    /**
     * Seeded from the connection entry given at creation, then replaced by event temperatures and
     * by non-null temperatures in fetched entries.
     */
    private var currentLastReadTemperature: Double? = connectionData.temperature
    override var sleepSessionStartTime: Date? = null
    override var latestSensorDataFetchTime: String? = null

    private var destroyed = false

    private val sensorDataFetchCallback = object : AWSDynamoDBAsyncFetchCallback<List<SensorDataEntry>> {
        override fun onSuccessful(result: List<SensorDataEntry>?) {
            if (result != null && result.isNotEmpty()) {
                // The first entry's timeOfMeasure becomes the lower bound of the next fetch; an
                // empty or null result keeps the old bound and reports nothing.
                latestSensorDataFetchTime = result.first().timeOfMeasure
                monitorCallback.onNewCloudSensorDataValues(device, result)
            }
        }

        override fun onFailure(exception: Exception) {
            Log.e(tag, "Could not fetch sensorData from dynamoDB.")
        }
    }

    /**
     * Gives the reporting phone time to store its entry before it is fetched.
     */
    private val sensorDataFetchTimer = object : CountDownTimer(Config.SOUND_SENSOR_DATA_FETCH_DELAY, 1000) {
        override fun onFinish() {
            startSensorDataFetch()
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    private fun startSensorDataFetch() {
        val start = sleepSessionStartTime
        // Nothing is fetched until sleepSessionStartTime is assigned; setSleepSessionStarted below
        // leaves it untouched.
        if (start != null && !destroyed) {
            // The first fetch starts at the session start as a standard UTC string; later ones
            // start from the stored measure time.
            val timeOfMeasureBegin: String = latestSensorDataFetchTime ?: Config.getStandardTimeUTCString(start)
            AWSDynamoUtils.Companion.AsyncDynamoDBSensorDataFetcher(sensorDataFetchCallback).execute(SensorDataRequest(device, timeOfMeasureBegin))
        }
    }

    private val checkDeviceOnlineCountdownTimer: CountDownTimer = object : CountDownTimer(Config.REPORT_DEVICE_ONLINE_INTERVALL, 1000) {
        override fun onFinish() {
            if (!destroyed) {
                // Each finish fetches the entry and pings the device. The timer is re-armed only
                // from dynamoCallback, so checks run one after another and never overlap.
                AWSDynamoUtils.getDeviceConnectionData(device, dynamoCallback)
                monitorCallback.sendDevicePing(device)
            }
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    private val dynamoCallback: AWSDynamoDBAsyncFetchCallback<ConnectionData> = object : AWSDynamoDBAsyncFetchCallback<ConnectionData> {
        override fun onSuccessful(result: ConnectionData?) {
            if (destroyed) return
            val reportTime = result?.entryTimestamp
            // Age is counted in whole minutes by integer division, so the device counts as gone
            // only from 3 minutes: 179 s gives 2 and stays connected, 180 s gives 3. A missing
            // entry or timestamp also counts as disconnected.
            if (reportTime == null || (Config.getStandardLocalTime().time - Config.getStandardLocalTimeFromUTCString(reportTime).time) / 1000 / 60 > 2) {
                connectedToDevice = false
                monitorCallback.onDeviceDisconnected(device, "LOST_CONNECTION_TO_ONLINE_DEVICE")
            } else {
                connectedToDevice = true
                if (result.temperature != null) currentLastReadTemperature = result.temperature
                monitorCallback.onDeviceConnected(device, this@CloudP1Monitor)
            }
            // The entry is passed on in both cases, even when it was judged stale.
            if (result != null) monitorCallback.newConnectionDataReceived(result)
            if (!destroyed) checkDeviceOnlineCountdownTimer.start()
        }

        override fun onFailure(exception: Exception) {
            // A failure only re-arms the check and leaves the connection state as it was.
            if (!destroyed) checkDeviceOnlineCountdownTimer.start()
        }
    }

    /**
     * Reports connected before any cloud check; the first check follows after one full interval.
     */
    init {
        monitorCallback.onDeviceConnected(device, this)
        checkDeviceOnlineCountdownTimer.start()
    }

    /**
     * The reporting phone sent an event for this device (an alarm notification or a temperature
     * change): the device is reachable, and stored alarm entries are fetched.
     */
    fun notificationFromDeviceReceived() {
        connectedToDevice = true
        // Cancelling and then starting restarts the delay, so a burst of notifications leads to a
        // single fetch after the last one.
        sensorDataFetchTimer.cancel()
        sensorDataFetchTimer.start()
    }

    fun appsyncTemperatureChanged(temperature: Double) {
        currentLastReadTemperature = temperature
        monitorCallback.onTemperatureRead(device, temperature, this)
    }

    fun appsyncMovementDetected() {
        monitorCallback.onMovementDetected(device, this)
    }

    override val lastReadTemperature: Double? get() {
        return currentLastReadTemperature
    }

    /**
     * Session start and stop do nothing here; the fetch start comes only from the
     * sleepSessionStartTime property.
     */
    override fun setSleepSessionStarted() {
    }

    override fun setSleepSessionStopped() {
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    /**
     * The flag is set first, so a reply already under way sees destroyed and neither reports nor
     * re-arms.
     */
    override fun destroy() {
        destroyed = true
        checkDeviceOnlineCountdownTimer.cancel()
        sensorDataFetchTimer.cancel()
    }

    override fun beginReadRemoteRSSI() {
    }

    /**
     * Only the flag changes. The online check keeps running, and the next fresh entry sets the
     * flag back to true.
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

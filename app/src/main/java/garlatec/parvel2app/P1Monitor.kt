/*
 * Keeps a Bluetooth beacon link to one P1 device and relays its events to a MonitorCallback.
 * Connecting builds a BeaconConnection with this object as its ConnectionCallback. Once
 * onConnected has enabled motion notifications, the monitor marks itself connected, starts
 * periodic temperature reads and, while pings keep arriving, periodic online reports to DynamoDB.
 * Several CountDownTimer objects share the mutable flags: the ping timer turns reporting off when
 * no ping arrives in a window, and the other timers re-arm only while the link is up. On
 * disconnection the cached temperature is cleared, the link is closed through an RFCOMM socket,
 * and the reason is reported once.
 */
package garlatec.parvel2app

import android.os.CountDownTimer
import android.util.Log
import beaconmanager.Beacon
import beaconmanager.connection.BeaconConnection
import beaconmanager.connection.ConnectionCallback
import beaconmanager.connection.RemoteRSSICallback
import beaconmanager.connection.WriteCallback
import com.amazonaws.mobile.auth.core.IdentityManager
import java.util.UUID
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class P1Monitor(
    val beacon: Beacon,
    override val device: Device, // The device related to the monitor
    val sleepSessionService: SleepSessionService,
    val monitorCallback: MonitorCallback // The callback to receive events from the monitor
) : ConnectionCallback, DeviceMonitor {
    /**
     * The anonymous timer and callback objects need this reference to pass the outer instance,
     * because inside them `this` means the anonymous object.
     */
    private val monitor = this
    private val tag = "P1SleepMntr"

    /**
     * Becomes true only after the motion-notification write succeeds, not on the raw connect.
     * Disconnect events are forwarded only while it is true, so each connection reports its loss
     * at most once.
     */
    private var beaconIsConnectedToDevice = false
    private var connection: BeaconConnection? = null
    private var currentLastReadTemperature:Double? = null
    private var isMonitoringSleepSession = false
    /**
     * onDisconnected reads this to choose the reported reason. It is set by disconnectFromDevice
     * and is not reset anywhere here.
     */
    var deviceDisconnectUserInitiated = false

    private var reportContinuousDeviceConnectionData: Boolean = false
    var lastAppsyncSynchronizedTemperature: Double? = null
    /**
     * Stays false for five seconds after a motion notification, but only while continuous
     * reporting is on.
     */
    var lastAppsyncMovementCooldownTimerHasExpired: Boolean = true

    /**
     * One-shot five-second window with ticks ignored. Calling start() again during a run restarts
     * the full five seconds.
     */
    private val appsyncMovementCooldownTimer = object: CountDownTimer(5*1000, 1000)
    {
        override fun onTick(ms: Long) {}

        override fun onFinish() {
            lastAppsyncMovementCooldownTimerHasExpired = true
        }
    }

    /**
     * Re-arms itself after each read request, so reads repeat every interval. The chain stops once
     * the connection is down, and onConnected starts it again.
     */
    private val requestTemperatureCountdownTimer = object: CountDownTimer(Config.P1_READ_TEMPERATURE_INTERVALL,1000) {
        override fun onTick(ms: Long) {}

        override fun onFinish() {
            if (connection != null && connection!!.isConnected) {
                connection!!.BeginReadTemperatureSHT()
                this.start()
            }
        }
    }

    private val reportDeviceOnlineCountdownTimer = object: CountDownTimer(Config.REPORT_DEVICE_ONLINE_INTERVALL,1000){
        override fun onTick(ms: Long) {}

        override fun onFinish(){
            // The upload happens only when an identity manager exists, but the timer still
            // re-arms. If the link is down or reporting is off, the chain ends until onConnected
            // restarts it.
            if (connection != null && connection!!.isConnected && isContinuouslyReportingConnectionData()) {
                if(IdentityManager.getDefaultIdentityManager()!=null) {
                    val connData = ConnectionData(monitor)
                    // When the device has active sleep sessions, the report is marked active and
                    // lists their child ids. Otherwise ConnectionData is sent as constructed.
                    var sessions = sleepSessionService.getActiveSleepSessionsForDevice(device)
                    if(sessions.isNotEmpty()) {
                        connData.setActiveInSession(true)
                        connData.activeSessions = sessions.map { it.childId }
                    }
                    AWSDynamoUtils.updateDynamoDBDataAsync(connData)
                }
                start()
            }
        }
    }

    /**
     * Each 60-second window without a ping switches reporting off and ends the chain. For example,
     * a ping at 10 s leaves receivedPing true at 60 s, so the flag is cleared and a new window
     * runs; with no ping by 120 s, reporting stops.
     */
    private val pingTimeoutCountdownTimer = object: CountDownTimer(60*1000,1000){
        override fun onTick(ms: Long) {}

        override fun onFinish(){
            if(!receivedPing){
                reportContinuousDeviceConnectionData = false
            }
            else {
                receivedPing = false
                start()
            }
        }
    }

    private var receivedPing : Boolean = false

    /**
     * Rejects any non-P1 device at construction, so every instance is bound to a P1.
     */
    init {
        if(this.device.type != DeviceType.P1)
        {
            throw Exception("P1Monitor cannot handle other devices than P1")
        }
    }

    override val lastReadTemperature: Double? get() {
        return currentLastReadTemperature
    }

    override val isConnectedToDevice: Boolean get() {
        return beaconIsConnectedToDevice
    }

    fun isContinuouslyReportingConnectionData(): Boolean {
        return reportContinuousDeviceConnectionData
    }

    /**
     * Changes to the session state count as a ping, which keeps reporting alive.
     */
    override fun setSleepSessionStopped() {
        isMonitoringSleepSession = false
        setReceivedPing()
    }

    override fun setSleepSessionStarted(){
        isMonitoringSleepSession = true
        setReceivedPing()
    }

    /**
     * Only the first ping in a window starts the timeout timer, so later pings do not restart it.
     * Every call turns reporting back on.
     */
    fun setReceivedPing(){
        if(!receivedPing) {
            receivedPing = true
            pingTimeoutCountdownTimer.start()
        }
        reportContinuousDeviceConnectionData = true
    }

    /**
     * Creates a new BeaconConnection on every call. RSSI readings from it are forwarded to the
     * callback tagged with this monitor.
     */
    private fun reconnectToDevice(){
        connection = BeaconConnection(sleepSessionService, beacon, this, object: RemoteRSSICallback {
            override fun onReceivedReadRemoteRSSI(rssi: Int) {
                monitorCallback.onMeasuredRSSI(device,rssi,monitor)
            }
        })
        Log.d(tag, "Connecting to P1 device with secret password ${device.id}")
        connection!!.connectBeaconWithPassword(Config.P1_DEVICE_PASSWORD)
    }

    override fun connectToDevice(){
        // Returns early while the current connection is up, so repeated calls do not open a second
        // link.
        if(connection != null && connection!!.isConnected)
        {
            return
        }
        reconnectToDevice()
    }

    override fun onAuthenticated() {
        Log.d(tag, "Received onAuthenticated event from device${device.id}")
    }

    override fun onAuthenticationError() {
        beaconIsConnectedToDevice = false
        Log.e(tag, "Received onAuthenticationError event from device${device.id}")

        monitorCallback.onDeviceDisconnected(device,"onAuthenticationError")
    }

    /**
     * The temperature is cleared so that lastReadTemperature does not expose a value from the lost
     * link. The callback gets "UserInitiated" after disconnectFromDevice, otherwise the given
     * reason or "Unspecified".
     */
    override fun onDisconnected(reason: String?) {
        currentLastReadTemperature = null

        createSocketAndCloseDevice()

        if (!deviceDisconnectUserInitiated) {
            if(beaconIsConnectedToDevice) {
                monitorCallback.onDeviceDisconnected(device, reason ?: "Unspecified")
            }
            beaconIsConnectedToDevice=false
        } else {
            if(beaconIsConnectedToDevice) {
                monitorCallback.onDeviceDisconnected(device, "UserInitiated")
            }
            beaconIsConnectedToDevice=false
        }

    }

    override fun onConnected() {
        // If succeeded then notify the monitor callback

        connection!!.setMotionNotificationState(true,object: WriteCallback {
            override fun onSuccess() {
                // Connected before the callback: the sessions it reaches check the local connection (RSSI polling).
                beaconIsConnectedToDevice=true
                monitorCallback.onDeviceConnected(device, monitor)
                setReceivedPing()

                // setReceivedPing has just turned reporting on, so the condition below holds and
                // the online report timer starts.
                requestTemperatureCountdownTimer.start()

                if(reportContinuousDeviceConnectionData)
                    reportDeviceOnlineCountdownTimer.start()
            }

            // The connected flag stays false here, so a later onDisconnected does not report this
            // device a second time.
            override fun onError() {
                Log.e(tag, "Could not enable motionNotification on device ${device.id}")
                monitorCallback.onDeviceDisconnected(device, "SetMotionNotificationStateFailed")
                createSocketAndCloseDevice()
                if (connection != null && connection!!.isConnected)
                    connection!!.disconnect()
            }
        })
    }

    override fun beginReadRemoteRSSI(){
        connection!!.BeginReadRemoteRSSI()
    }

    override fun onGetMotionNotification() {
        monitorCallback.onMovementDetected(device, monitor)

        // The upload cooldown is armed only while reporting is on. A burst of motion keeps
        // restarting the window.
        if(isContinuouslyReportingConnectionData()) {
            lastAppsyncMovementCooldownTimerHasExpired = false
            appsyncMovementCooldownTimer.start()
        }
    }

    override fun onGetButtonNotification(state: Int) {
        Log.i(tag, "Received onGetButtonNotification event from device${device.id}")
    }

    override fun onTemperatureSHTReadFinished() {
        currentLastReadTemperature = connection!!.currentTemperature
        monitorCallback.onTemperatureRead(device,currentLastReadTemperature!!,monitor)
    }

    override fun disconnectFromDevice(){
        deviceDisconnectUserInitiated = true

        if (connection != null && connection!!.isConnected) {
            connection!!.disconnect()
        }
    }
    /**
     * Opens and at once closes an RFCOMM socket to the GATT connection's remote device, using a
     * fixed service UUID. If any step throws, the exception goes to the QoS log and the GATT link
     * is disconnected and closed directly.
     */
    private fun createSocketAndCloseDevice(){
        try{
            Log.e(tag, "Closing P1 socket by opening RF com.")

            val device = connection!!.bluetoothGatt.device

            val sock = device.createRfcommSocketToServiceRecord(UUID.fromString("EBEFD083-70A2-47C8-9837-E7B5634DF524"))
            sock.outputStream.close()
            sock.inputStream.close()
            sock.close()
        } catch(e:Exception){
            Log.e(tag, "Failed to bind to RFCOMM by UUID. msg=" + e.message)
            QoSLogger.logException(sleepSessionService,tag,
                "Failed to bind to RFCOMM by UUID",
                e)

            connection!!.bluetoothGatt.disconnect()
            connection!!.bluetoothGatt.close()
        }
    }
    /**
     * Acts only while connected and leaves deviceDisconnectUserInitiated unset. The resulting
     * onDisconnected therefore reports the connection's own reason.
     */
    override fun destroy(){
        if (connection != null && connection!!.isConnected)
        {
            createSocketAndCloseDevice()
            connection!!.disconnect()
        }
    }

    /**
     * Plain mutable holder pairing a timestamp in seconds with a movement intensity.
     */
    public class MovementIndication(
        var timestampSecond: Int,
        var measuredIntensityOverPeriod: Int
    )
}

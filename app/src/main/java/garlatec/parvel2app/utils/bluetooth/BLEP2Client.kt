/*
 * Sends JSON method requests to a BLE device over GATT and routes the device's replies to a
 * caller-supplied BLEP2MethodCallback. Each public request method goes through
 * sendBLEP2RequestObject, which serializes the request and splits it into chunks of at most 20
 * bytes. Each chunk is queued as a BLEP2TransmissionContainer, and consumeBLEQueue transmits them
 * one at a time. The GATT callbacks in bleP2ClientCallbackHandler clear the in-flight flag and
 * pull the next chunk. The queue, pendingTransmission, transmissionPendingFlag and one shared 10 s
 * timer are touched by both paths. connect must run first, because bluetoothGatt and
 * bleP2MethodCallback are force-unwrapped afterwards.
 */
package garlatec.parvel2app.utils.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Method
import java.util.LinkedList
import javax.security.auth.Destroyable
import garlatec.parvel2app.dataobjects.Household

/**
 * Holds one GATT connection to one device. Only one chunk is ever in flight, and a failure or
 * timeout empties the whole queue.
 */
class BLEP2Client(
    val device: BluetoothDevice,
    val context: Context,
    val foundRSSI: Int
) : Destroyable {
    private val tag = "bleP2Client"

    private var bluetoothGatt: BluetoothGatt? = null
    private var bleP2MethodCallback: BLEP2MethodCallback? = null
    /**
     * Chunks waiting to be written, in send order; they are taken out only by consumeBLEQueue.
     */
    private val bleQueue = LinkedList<BLEP2TransmissionContainer>()
    /**
     * The container whose write, read or reply is currently being handled. It stays set after it
     * finishes until consumeBLEQueue replaces it.
     */
    private var pendingTransmission: BLEP2TransmissionContainer? = null
    /**
     * True from transmit until a read or write outcome arrives; while it is set, consumeBLEQueue
     * does nothing.
     */
    private var transmissionPendingFlag = false
    private var isConnected: Boolean = false

    /**
     * Drops the ARGS field of BLEP2RequestObject, used only for requests sent without a reply.
     * Those requests must fit in the single 20-byte write that sendBLEP2RequestObject checks for.
     */
    private val noReplyExclusionStrategy = object : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>?): Boolean {
            return false
        }

        override fun shouldSkipField(f: FieldAttributes?): Boolean {
            return (f != null) && (f.declaringClass == BLEP2RequestObject::class.java && f.name == "ARGS")
        }
    }

    /**
     * One shared 10 s window, restarted by connect, by every send and by each acknowledged chunk;
     * ticks are ignored. On expiry it drops queued chunks and reports a failure, which
     * disconnects.
     */
    private val requestTimeoutTimer: CountDownTimer = object : CountDownTimer(10000, 1000) {
        override fun onFinish() {
            bleQueue.clear()
            transmissionPendingFlag = false

            transmissionFinishedCallbackHandler.onFailue()
        }

        override fun onTick(p0: Long) {

        }
    }

    /**
     * Receives finished exchanges. Replies are routed by their METHOD string, and only STATUS "OK"
     * counts as success.
     */
    private val transmissionFinishedCallbackHandler = object : BLEP2TransmissionCallback {
        override fun onMethodResponse(genericResponseObject: BLEP2GenericResponseObject) {
            Log.v(tag, "Received method response, device: ${device.address}")
            val method = genericResponseObject.METHOD
            when (method) {
                BLEP2Methods.RegisterUnit.name -> {
                    // After a successful RegisterUnit, a REG request goes out without a reply. If
                    // building or sending it throws, for example because it exceeds 20 bytes,
                    // failure is reported instead of success.
                    if (genericResponseObject.STATUS == "OK") {
                        try {
                            val request = BLEP2RequestObject(BLEP2Methods.REG.name)
                            sendBLEP2RequestObject(request, false)
                        }catch (ex: Exception){
                            bleP2MethodCallback!!.onRegisterUnitFailed()
                            return
                        }
                        bleP2MethodCallback!!.onRegisterUnitOK()
                    } else
                        bleP2MethodCallback!!.onRegisterUnitFailed()
                }
                BLEP2Methods.UnregisterUnit.name -> {
                    // Mirrors RegisterUnit: after a successful UnregisterUnit, a URE request goes
                    // out without a reply before success is reported.
                    if (genericResponseObject.STATUS == "OK") {
                        try {
                            val request = BLEP2RequestObject(BLEP2Methods.URE.name)
                            sendBLEP2RequestObject(request, false)
                        }catch (ex: Exception){
                            bleP2MethodCallback!!.onUnregisterUnitFailed()
                            return
                        }
                        bleP2MethodCallback!!.onUnregisterUnitOK()
                    } else
                        bleP2MethodCallback!!.onUnregisterUnitFailed()
                }
                BLEP2Methods.PlayFindMeSound.name -> {
                    if (genericResponseObject.STATUS == "OK") {
                        bleP2MethodCallback!!.onPlaySoundOK()
                    } else
                        bleP2MethodCallback!!.onPlaySoundFailed()
                }
                BLEP2Methods.SetupWIFI.name -> {
                    if (genericResponseObject.STATUS == "OK") {
                        bleP2MethodCallback!!.onSetupWifiOK()
                    } else
                        bleP2MethodCallback!!.onSetupWifiFailed()
                }
                BLEP2Methods.GetWIFIStatus.name -> {
                    if (genericResponseObject.STATUS == "OK") {
                        // BODY is a ", "-separated list of ordinal indices, so "0, 2" maps to
                        // P2ConnectivityActive.values()[0] and values()[2]. A null or empty BODY
                        // gives an empty list, while a non-number or an out-of-range index throws
                        // here.
                        val connectivityStatusses : List<P2ConnectivityActive> = if(genericResponseObject.BODY == null || genericResponseObject.BODY!!.isEmpty()) emptyList() else genericResponseObject.BODY!!.split(", ").map { P2ConnectivityActive.values()[it.toInt()] }
                        // The first reply argument is passed along, or null when ARGS is absent.
                        bleP2MethodCallback!!.onGetWifiStatusOK(connectivityStatusses, genericResponseObject.ARGS?.get(0))
                    } else
                        bleP2MethodCallback!!.onGetWifiStatusFailed()
                }
                else -> Log.e(
                    tag,
                    "Received unknown method BLEResponse, STATUS:${genericResponseObject.STATUS} ,METHOD:${genericResponseObject.METHOD}, BODY:${genericResponseObject.BODY}"
                )
            }
        }

        // disconnect() only acts while isConnected is true, so this is safe to reach before a
        // connection exists. The flag is then cleared either way.
        override fun onFailue() {
            disconnect()
            isConnected = false
            bleP2MethodCallback!!.onGeneralFailure()
        }
    }

    private val bleP2ClientCallbackHandler = object : BLEP2ClientCallback {
        override fun onCharacteristicReadSuccess(characteristic: BluetoothGattCharacteristic) {
            Log.v(tag, "Received characteristic read success, device: ${device.address}")
            transmissionPendingFlag = false
            val value = characteristic.value
            // Hands the read bytes to the in-flight container before the queue advances.
            pendingTransmission!!.collect(value)

            consumeBLEQueue()
        }

        override fun onServicesDiscovered() {
            Log.v(tag, "Services discovered, device: ${device.address}")
            // Stops the timer that connect started: a connection counts as ready only once
            // services are discovered.
            requestTimeoutTimer.cancel()
            // Turns on notifications for both characteristics exposed by the GATT handler, then
            // reports the device as connected.
            bluetoothGatt!!.setCharacteristicNotification(
                gattCallbackHandler.genericNotifyCharacteristic,
                true
            )
            bluetoothGatt!!.setCharacteristicNotification(
                gattCallbackHandler.motionNotifyCharacteristic,
                true
            )

            bleP2MethodCallback!!.onP2DeviceConnected()
        }

        override fun onCharacteristicWriteSuccess() {
            Log.v(tag, "Received characteristic write success, device: ${device.address}")
            transmissionPendingFlag = false
            pendingTransmission!!.collect()

            requestTimeoutTimer.cancel()
            // Each acknowledged chunk gets its own fresh 10 s window while a chunk or reply is still
            // awaited, so long messages do not time out midway.
            if (bleQueue.isNotEmpty() || !pendingTransmission!!.canCollectNext())
                requestTimeoutTimer.start()

            consumeBLEQueue()
        }

        override fun onCharacteristicReadFailure() {
            Log.e(tag, "Received characteristic read failure from device: ${device.address}")

            // A failed read drops every remaining chunk, so a partially sent request is never
            // resumed.
            bleQueue.clear()
            transmissionPendingFlag = false

            transmissionFinishedCallbackHandler.onFailue()
        }

        override fun onCharacteristicWriteFailure() {
            Log.e(tag, "Received characteristic write failure, device: ${device.address}")

            // A failed write drops all queued chunks. It also cancels the timer, so the failure is
            // reported only once.
            bleQueue.clear()
            transmissionPendingFlag = false
            transmissionFinishedCallbackHandler.onFailue()
            requestTimeoutTimer.cancel();
        }

        override fun onDeviceConnected() {
            Log.v(tag, "Device connected: ${device.address}")
            isConnected = true
        }

        override fun onRemoteDeviceRebootRequired() {
            Log.v(tag, "Remote device reboot required: ${device.address}")

            requestTimeoutTimer.cancel()
            isConnected = false
            // Leaves the GATT connection as it is and only reports that the remote device must
            // reboot.
            bleP2MethodCallback!!.onDeviceRebootRequired()
        }

        override fun onDeviceDisconnected() {
            Log.v(tag, "Device disconnected: ${device.address}")

            requestTimeoutTimer.cancel()
            isConnected = false
            //Used to remove any cached bluetooth devices that cause issues when connecting
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    try {
                        Log.v(tag,"Refreshing bluetooth device to remove any cached b " +
                                "3luetooth devices!")
                        val refresh: Method = BluetoothGatt::class.java.getMethod("refresh")
                        if (!(refresh.invoke(bluetoothGatt) as Boolean)) {
                            Log.e(tag, "Refreshing bluetooth device failed!")
                        }
                    } catch (e: Exception) {
                        Log.e(tag, "Refreshing bluetooth device failed!", e)
                    }
                }
            }, 600)

            bleP2MethodCallback!!.onP2DeviceDisconnected()
        }

        override fun onCharacteristicChangedGenericNotify(data: ByteArray) {
            Log.v(tag, "Received characteristic changed, device: ${device.address}")
            // A notification can arrive when no container is pending; in that case the data is
            // ignored.
            if (pendingTransmission != null) {
                pendingTransmission!!.collectNotify(data)
            }

            // A notification means the device answered, so the timeout stops and any queued chunks
            // continue.
            requestTimeoutTimer.cancel()
            consumeBLEQueue()
        }
    }

    /**
     * Built at construction time and handed to connectGatt. Its write and notify characteristics
     * are what later sends use.
     */
    private val gattCallbackHandler: BLEP2ClientGattCallbackHandler =
        BLEP2ClientGattCallbackHandler(this@BLEP2Client, bleP2ClientCallbackHandler)

    fun connect(bleP2MethodCallback: BLEP2MethodCallback) {
        this.bleP2MethodCallback = bleP2MethodCallback
        // autoConnect is false, so this is a direct LE connection attempt. The timer below fails
        // it if services are not discovered within 10 s.
        this.bluetoothGatt = device.connectGatt(
            context,
            false,
            gattCallbackHandler,
            BluetoothDevice.TRANSPORT_LE
        )
        this.requestTimeoutTimer.cancel()
        this.requestTimeoutTimer.start()
    }

    fun unregisterUnit(household: Household) {
            // household.id is force-unwrapped, so a household without an id throws before anything
            // is queued.
            sendBLEP2RequestObject(BLEP2RequestObject(BLEP2Methods.UnregisterUnit.name, household.id!!))
    }

    fun registerUnit(household: Household, deviceId: String) {
            sendBLEP2RequestObject(BLEP2RequestObject(BLEP2Methods.RegisterUnit.name, household.id!!, deviceId))
    }

    fun playFindMeSound() {
        sendBLEP2RequestObject(BLEP2RequestObject(BLEP2Methods.PlayFindMeSound.name))
    }

    fun setupWifi(ssid: String, password: String, householdId: String? = null) {
        // householdId, when given, is sent as a third argument after ssid and password.
        sendBLEP2RequestObject(if(householdId != null) BLEP2RequestObject(BLEP2Methods.SetupWIFI.name, ssid, password, householdId)
        else BLEP2RequestObject(BLEP2Methods.SetupWIFI.name, ssid, password))
    }

    fun getWifiStatus() {
        sendBLEP2RequestObject(BLEP2RequestObject(BLEP2Methods.GetWIFIStatus.name))
    }

    /**
     * With fetchReply set, the request can span several chunks and its reply is awaited. Without
     * it, ARGS is left out and the JSON must fit in one 20-byte write.
     */
    internal fun sendBLEP2RequestObject(req: BLEP2RequestObject, fetchReply:Boolean = true) {
        val gson: Gson

        gson = if(fetchReply){
            Gson()
        } else{
            GsonBuilder()
                .addSerializationExclusionStrategy(noReplyExclusionStrategy)
                .create()
        }

        val json = gson.toJson(req)
        val jsonUnicode = BLEUtils.stringToUTFBytes(json)
        val bytes = jsonUnicode

        if(fetchReply) {
            setPartitionedCharacteristicValue(
                gattCallbackHandler.genericWriteCharacteristic!!,
                bytes,
                transmissionFinishedCallbackHandler
            )
        } else {
            // Throws before anything is queued, so an oversized no-reply request leaves the queue
            // unchanged.
            if(bytes.size > 20)
                throw Exception("BLE Message exceeds 20 bytes for it to be executed in one write without successCallback!")

            setPartitionedCharacteristicValue(
                gattCallbackHandler.genericWriteCharacteristic!!,
                bytes,
                null
            )
        }

        // Every send restarts the shared 10 s window, so a new request also extends the wait for
        // any earlier one still in progress.
        this.requestTimeoutTimer.cancel()
        this.requestTimeoutTimer.start()
        Log.i(tag, "Sent Request:" + BLEUtils.bytesToHex(bytes))
    }

    fun disconnect(){
        if(isConnected)
            this.bluetoothGatt!!.disconnect()
    }

    internal fun consumeBLEQueue() {
        if (transmissionPendingFlag)
            return

        // Moves to the next container only when the current one is done or absent. poll returns
        // null on an empty queue, which leaves the client idle.
        if (pendingTransmission == null || pendingTransmission!!.canCollectNext()) {
            pendingTransmission = bleQueue.poll()
        } else
            return

        if (pendingTransmission != null) {
            transmissionPendingFlag = true
            pendingTransmission!!.transmit(bluetoothGatt!!)
        }
    }

    private fun setPartitionedCharacteristicValue(
        characteristic: BluetoothGattCharacteristic,
        valueToPartitionAndSend: ByteArray,
        transmissionFinishedCallback: BLEP2TransmissionCallback?
    ) {
        var transmissionContainer: BLEP2TransmissionContainer? = null
        // Each step covers bytes i+1 to i+20. For 45 bytes, i takes the values -1, 19 and 39,
        // giving chunks of 20, 20 and 5 bytes at offsets 0, 20 and 40. A message of 20 bytes or
        // fewer goes in the else branch as one container. An empty array queues nothing.
        for (i in -1 until valueToPartitionAndSend.size - 1 step 20) {
            if (valueToPartitionAndSend.size > 20) {
                var partitionArray : ByteArray = ByteArray(20)
                if ((valueToPartitionAndSend.size) - (i + 1) >= 20) {
                    System.arraycopy(valueToPartitionAndSend, i+1, partitionArray, 0, 20)
                } else {
                    partitionArray = ByteArray(valueToPartitionAndSend.size - (i + 1))
                    System.arraycopy(valueToPartitionAndSend, i+1, partitionArray, 0, partitionArray.size)
                }

                transmissionContainer =
                    BLEP2TransmissionContainer(partitionArray, characteristic, null)

                addToBLEQueue(transmissionContainer, false)
            } else {
                transmissionContainer = BLEP2TransmissionContainer(
                    valueToPartitionAndSend,
                    characteristic,
                    null
                )
                addToBLEQueue(transmissionContainer, false)
                break
            }
        }

        // Only the last chunk gets the reply consumer, so the response is awaited only after the
        // whole message is written. With an empty input the container is still null here.
        if (transmissionFinishedCallback != null) {
            transmissionContainer!!.addCallbackConsumer(
                BLEP2NotifyConsumer(this.gattCallbackHandler, this, transmissionFinishedCallback)
            )
        }

        // Chunks are queued with consumeQueue false and the queue is consumed only once, after
        // every piece of this message is in place.
        consumeBLEQueue()
    }

    fun enableADB(){
        // Sent without a reply, so the request must serialize to 20 bytes or fewer or it throws.
        sendBLEP2RequestObject(BLEP2RequestObject(BLEP2Methods.ADB.name), false)
    }

    /**
     * Generates an overload without consumeQueue for Java callers; that overload defaults
     * consumeQueue to true.
     */
    @JvmOverloads
    fun addToBLEQueue(
        transmissionContainer: BLEP2TransmissionContainer,
        consumeQueue: Boolean = true
    ) {
        bleQueue.add(transmissionContainer)

        if (!transmissionPendingFlag && consumeQueue)
            consumeBLEQueue()
    }

    override fun destroy() {}
}

/*
 * Relays one Bluetooth LE GATT connection's events to a BLEP2ClientCallback and keeps the
 * characteristics found by service discovery. On connect, discovery is scheduled after a delay.
 * When discovery finishes, the P2 or hub service is chosen, its four characteristics are cached,
 * and servicesDiscovered is set so later connects through the same handler skip discovery. Read
 * and write results become success or failure callbacks, and notifications are sent on by
 * characteristic UUID.
 */
package garlatec.parvel2app.utils.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.util.Log
import garlatec.parvel2app.Config
import garlatec.parvel2app.qos.QoSLogger

/**
 * Routes GATT events to bleP2ClientCallback and caches the characteristics found during service
 * discovery.
 */
class BLEP2ClientGattCallbackHandler(val bleP2Client: BLEP2Client, val bleP2ClientCallback: BLEP2ClientCallback) : BluetoothGattCallback() {
    private val tag = "bleP2ClientGattCbck"
    /**
     * Null until onServicesDiscovered finds the P2 or hub service; each stays null if that service
     * lacks the characteristic.
     */
    public var genericReadCharacteristic: BluetoothGattCharacteristic?
    public var genericNotifyCharacteristic: BluetoothGattCharacteristic?
    public var motionNotifyCharacteristic: BluetoothGattCharacteristic?
    public var genericWriteCharacteristic: BluetoothGattCharacteristic?
    public var servicesDiscovered: Boolean

    /**
     * Starts with nothing cached; servicesDiscovered is only ever set to true in this class, never
     * cleared.
     */
    init {
        this.servicesDiscovered = false
        this.genericReadCharacteristic = null
        this.genericNotifyCharacteristic = null
        this.motionNotifyCharacteristic = null
        this.genericWriteCharacteristic = null
    }
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bleP2ClientCallback.onDeviceConnected()
            // Attempt to discover the services
            if (!servicesDiscovered) {

                // Discover services after 1200ms
                val handler = Handler(Looper.getMainLooper())
                // Runs on the main looper 1200 ms after connecting; nothing cancels it, so it also
                // runs if the link drops within that delay.
                handler.postDelayed({
                    // A false return means discovery never started, so onServicesDiscovered will
                    // not fire and only this log records it.
                    if (!gatt.discoverServices()){
                        Log.e(tag, "Discover BLE services could not be started!")
                    }
                }, 1200)


            } else {
                // The characteristics cached by an earlier discovery are reused as they are, so
                // callers are told straight away without asking the device again.
                bleP2ClientCallback.onServicesDiscovered()
            }
            Log.i(tag, "Connected to P2 device")
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Callers hear of the drop before the GATT object is released.
            bleP2ClientCallback.onDeviceDisconnected()
            // Closing releases this BluetoothGatt; reconnecting needs a new one.
            gatt.close()
            // Here status is the GATT status code passed with the state change, not the new state.
            Log.i(tag, "Lost connection to P2 device, status: " + status )
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bleP2ClientCallback.onCharacteristicWriteSuccess()
        } else {
            // Any status other than GATT_SUCCESS ends up here, not only GATT_FAILURE.
            Log.e(tag, "Received GATT_FAILURE RESPONSE, clearing BLEQueue, status: $status")
            bleP2ClientCallback.onCharacteristicWriteFailure()
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bleP2ClientCallback.onCharacteristicReadSuccess(characteristic)
        } else {
            Log.e(tag, "Received GATT_FAILURE RESPONSE, clearing BLEQueue")
            bleP2ClientCallback.onCharacteristicReadFailure()
        }
    }

    /**
     * The deprecated getter reads the value cached on the characteristic.
     */
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val data = characteristic.value
        // Notifications from any other UUID are ignored.
        if (characteristic.uuid == Config.GENERIC_NOTIFY_UUID) {
            bleP2ClientCallback.onCharacteristicChangedGenericNotify(data)
        } else if (characteristic.uuid == Config.MOTION_NOTIFY_UUID) {
            // Motion notifications are only decoded and logged; nothing is sent to the callback.
            val motionDetectedString: String = BLEUtils.utf8BytesToString(characteristic.value)
            Log.i(tag, "Received motion notification from device: $motionDetectedString")
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Get characteristics
        if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(Config.SERVICE_P2_UUID) != null) {
            // The P2 service is checked first, so a device that has both P2 and hub services is
            // used through P2. Any characteristic that service lacks is stored as null.
            this.genericReadCharacteristic = gatt.getService(Config.SERVICE_P2_UUID).getCharacteristic(Config.GENERIC_READ_UUID)
            this.genericNotifyCharacteristic = gatt.getService(Config.SERVICE_P2_UUID).getCharacteristic(Config.GENERIC_NOTIFY_UUID)
            this.motionNotifyCharacteristic = gatt.getService(Config.SERVICE_P2_UUID).getCharacteristic(Config.MOTION_NOTIFY_UUID)
            this.genericWriteCharacteristic = gatt.getService(Config.SERVICE_P2_UUID).getCharacteristic(Config.GENERIC_WRITE_UUID)

            // The flag is set before callers are notified, so code run from the callback sees
            // discovery as done.
            this.servicesDiscovered = true

            bleP2ClientCallback.onServicesDiscovered()
        } else if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(Config.SERVICE_HUB_UUID) != null) {
            // Same lookups as for P2, so callers use one set of fields whichever service the
            // device offers.
            this.genericReadCharacteristic = gatt.getService(Config.SERVICE_HUB_UUID).getCharacteristic(Config.GENERIC_READ_UUID)
            this.genericNotifyCharacteristic = gatt.getService(Config.SERVICE_HUB_UUID).getCharacteristic(Config.GENERIC_NOTIFY_UUID)
            this.motionNotifyCharacteristic = gatt.getService(Config.SERVICE_HUB_UUID).getCharacteristic(Config.MOTION_NOTIFY_UUID)
            this.genericWriteCharacteristic = gatt.getService(Config.SERVICE_HUB_UUID).getCharacteristic(Config.GENERIC_WRITE_UUID)

            this.servicesDiscovered = true

            bleP2ClientCallback.onServicesDiscovered()
        } else if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(BLEUtils.convertFromInteger(0x1800)) != null) {
            // Reached when discovery succeeded and neither P2 nor hub service exists, but the
            // service built from 0x1800 does. The error is recorded, the link is dropped and
            // released, and callers are told the device needs a reboot.
            QoSLogger.logError(context = bleP2Client.context,
                tag = tag,
                message = "onServicesDiscovered: remote device not advertising all attributes!")

            Log.e(tag, "onServicesDiscovered: remote device not advertising all attributes!")

            gatt.disconnect()
            gatt.close()

            bleP2ClientCallback.onRemoteDeviceRebootRequired()
        } else {
            // Reached on a failed discovery status or when none of the three services is found.
            // Only logging happens here: no callback fires and the connection stays open.
            QoSLogger.logError(context = bleP2Client.context,
                tag = tag,
                message= "onServicesDiscovered: found no services from device..")

            Log.e(tag, "onServicesDiscovered: found no services from device..")
        }
    }
}

/*
 * Interface for the GATT events of a P2 client: connect and disconnect, service discovery, the
 * success or failure of characteristic reads and writes, raw notify payloads on the generic
 * channel, and a request to reboot the remote device.
 */
package garlatec.parvel2app.utils.bluetooth

import android.bluetooth.BluetoothGattCharacteristic

interface BLEP2ClientCallback {
    fun onDeviceConnected()
    fun onDeviceDisconnected()
    fun onServicesDiscovered()
    fun onCharacteristicReadSuccess(characteristic: BluetoothGattCharacteristic)
    fun onCharacteristicReadFailure()
    fun onCharacteristicWriteSuccess()
    fun onCharacteristicWriteFailure()
    fun onCharacteristicChangedGenericNotify(data: ByteArray)
    fun onRemoteDeviceRebootRequired()
}

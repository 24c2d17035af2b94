/*
 * Interface for hearing about Bluetooth adapter state changes and getting back the broadcast
 * receiver once it is registered.
 */
package garlatec.parvel2app.utils.bluetooth

import android.content.BroadcastReceiver

interface BLEAdapterStateChangeCallback {
    fun onStateChanged(bluetoothAdapterState: Int)
    fun onBluetoothReceiverRegistered(receiver: BroadcastReceiver)
}

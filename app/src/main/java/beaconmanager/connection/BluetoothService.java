/*
 * Callbacks through which a GATT service wrapper receives refreshed characteristic values and
 * write completion statuses.
 */
package beaconmanager.connection;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BluetoothService {
    void update(BluetoothGattCharacteristic characteristic);
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);
}

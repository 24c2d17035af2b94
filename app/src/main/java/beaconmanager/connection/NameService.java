package beaconmanager.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Holds the characteristics of the beacon's main service (JaaleeUuid.BEACON_SERVICE: password,
 * names, sound and notifications) and hands each write result to the callback registered for it.
 */
public class NameService implements BluetoothService {
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
    private final HashMap<UUID, WriteCallback> writeCallbacks = new HashMap<UUID, WriteCallback>();

    public void processGattServices(final List<BluetoothGattService> list) {
        for (BluetoothGattService service : list) {
            if (JaaleeUuid.BEACON_SERVICE.equals(service.getUuid())) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    characteristics.put(characteristic.getUuid(), characteristic);
                }
            }
        }
    }

    public void update(BluetoothGattCharacteristic characteristic) {
        characteristics.put(characteristic.getUuid(), characteristic);
    }

    /**
     * Registers the callback only for a known characteristic and replaces any earlier one; returns
     * null for an unknown UUID.
     */
    public BluetoothGattCharacteristic beforeCharacteristicWrite(UUID characteristic, WriteCallback callback) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristics.get(characteristic);
        if (callback != null && bluetoothGattCharacteristic != null) {
            writeCallbacks.put(characteristic, callback);
        }
        return bluetoothGattCharacteristic;
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Removing the callback means it fires at most once per write.
        WriteCallback callback = writeCallbacks.remove(characteristic.getUuid());
        if (callback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess();
            } else {
                callback.onError();
            }
        }
    }
}

/*
 * Caches GATT characteristics by UUID and converts the beacon's temperature characteristic to
 * degrees Celsius. processGattServices fills the cache after service discovery, update replaces
 * entries with freshly read or notified values, and getBeaconSHTTemperature decodes the current
 * cached value. A write takes two steps: beforeCharacteristicWrite returns the cached
 * characteristic and registers a WriteCallback under its UUID, then onCharacteristicWrite removes
 * that callback and reports success or error.
 */
package beaconmanager.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TemperatureService implements BluetoothService {
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
    /**
     * Holds at most one pending callback per UUID, so a new registration replaces an older one.
     */
    private final HashMap<UUID, WriteCallback> writeCallbacks = new HashMap<UUID, WriteCallback>();

    public void processGattServices(final List<BluetoothGattService> list) {
        for (BluetoothGattService service : list) {
            // Only the temperature characteristic of the temperature service is cached, and other
            // services are ignored.
            if (JaaleeUuid.BEACON_TEMPERATURE_SERVICE.equals(service.getUuid()) && service.getCharacteristic(JaaleeUuid.BEACON_TEMPERATURE_CHAR) != null) {
                characteristics.put(JaaleeUuid.BEACON_TEMPERATURE_CHAR, service.getCharacteristic(JaaleeUuid.BEACON_TEMPERATURE_CHAR));
            }
        }

    }

    public boolean hasCharacteristic(UUID temperatureLedStatusUuid) {
        return characteristics.containsKey(temperatureLedStatusUuid);
    }

    public void update(BluetoothGattCharacteristic characteristic) {
        characteristics.put(characteristic.getUuid(), characteristic);
    }

    public double getBeaconSHTTemperature() {

        // Requires the temperature characteristic to be cached; otherwise temperature is null and
        // the unboxing below throws NullPointerException.
        Integer temperature = characteristics.containsKey(JaaleeUuid.BEACON_TEMPERATURE_CHAR) ?
                getUnsignedInt16(characteristics.get(JaaleeUuid.BEACON_TEMPERATURE_CHAR).getValue()) : null;

        if (characteristics.containsKey(JaaleeUuid.BEACON_TEMPERATURE_CHAR)) {
        	
        	int temp = getUnsignedInt16(characteristics.get(JaaleeUuid.BEACON_TEMPERATURE_CHAR).getValue());
        	
        }

        // Converts the raw SHT sensor reading to degrees Celsius
        return temperature.intValue() / 65536.0F * 175.72 + -46.85;
    }

    private static int getUnsignedInt16(byte[] array) {
        // The value is big-endian, with byte 0 as the high byte, so {0x01, 0x02} yields 258; the
        // array needs at least two bytes.
        return unsignedByteToInt(array[1]) +
                ((unsignedByteToInt(array[0])) << 8);
    }


    public BluetoothGattCharacteristic beforeCharacteristicWrite(UUID characteristic, WriteCallback callback) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristics.get(characteristic);
        // Returns null without registering the callback when the characteristic was never
        // discovered.
        if (callback != null && bluetoothGattCharacteristic != null) {
            writeCallbacks.put(characteristic, callback);
        }
        return bluetoothGattCharacteristic;
    }

    public BluetoothGattCharacteristic GetCharacteristic(){
        return characteristics.get(JaaleeUuid.BEACON_TEMPERATURE_CHAR);
    }


    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Removing the callback makes each registration fire at most once.
        WriteCallback callback = writeCallbacks.remove(characteristic.getUuid());
        if (callback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess();
            } else {
                callback.onError();
            }
        }
    }

    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        if (characteristics.size() == 0) {
            // Returns null, not an empty collection, when nothing is cached.
            return null;
        }
        List<BluetoothGattCharacteristic> arrayList = new ArrayList<BluetoothGattCharacteristic>(characteristics.values());
        arrayList.removeAll(Collections.singleton(null));
        return arrayList;
    }

    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
}

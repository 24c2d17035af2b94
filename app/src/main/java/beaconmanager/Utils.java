package beaconmanager;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

public class Utils {
    private static final int AD_TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int AD_TYPE_UUID16_COMPLETE = 0x03;
    private static final int AD_TYPE_NAME_SHORT = 0x08;
    private static final int AD_TYPE_NAME_COMPLETE = 0x09;
    private static final int BEACON_SERVICE_UUID16 = 0xFFF0;

    /**
     * Walks the advertisement's AD structures (length, type, data). Returns a Beacon only when a
     * 16-bit service UUID list holds 0xFFF0, otherwise null. The name comes from the advertised
     * local name, else from the device.
     */
    public static Beacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        boolean hasBeaconService = false;
        String name = null;
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length ends the significant part; a structure running past the end is dropped.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int dataStart = index + 2;
            int dataEnd = index + length + 1;
            if (type == AD_TYPE_UUID16_INCOMPLETE || type == AD_TYPE_UUID16_COMPLETE) {
                for (int i = dataStart; i + 1 < dataEnd; i += 2) {
                    // 16-bit UUIDs are little-endian
                    int uuid16 = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
                    if (uuid16 == BEACON_SERVICE_UUID16) {
                        hasBeaconService = true;
                    }
                }
            } else if (type == AD_TYPE_NAME_COMPLETE || (type == AD_TYPE_NAME_SHORT && name == null)) {
                name = new String(scanRecord, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8);
            }
            index = dataEnd;
        }

        if (!hasBeaconService) {
            return null;
        }
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                // without BLUETOOTH_CONNECT the name stays unknown
            }
        }
        return new Beacon(name, device.getAddress(), rssi);
    }
}

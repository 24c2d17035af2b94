package beaconmanager.connection;

/**
 * Battery level of the beacon, read from JaaleeUuid.BEACON_BATTERY_LIFE_CHAR.
 */
public class BatteryLifeService {
    /**
     * The first byte as an unsigned value, 0 to 255.
     */
    public static int getUnsignedByte(byte[] array) {
        return array[0] & 0xFF;
    }
}

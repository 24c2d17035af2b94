package beaconmanager.connection;

import java.util.UUID;

/**
 * GATT layout of the P1 (Jaalee) beacon. Every UUID is a 16-bit value in the Bluetooth base UUID
 * 0000xxxx-0000-1000-8000-00805f9b34fb.
 *
 * Service 0xFFF0 (also the service UUID the beacon advertises):
 *   0xFFF1 KEEP_CONNECT         write: password bytes (the hex digits decoded, "166666" -> 16 66 66);
 *                               a successful write authenticates the link, a wrong password ends it
 *   0xFFF2 STATE                read
 *   0xFFF3 SWITCH               read/write
 *   0xFFF4 CONN_TIMEOUT         read/write
 *   0xFFF5 AUDIO_STATE          write 0x01 plays the find-me sound
 *   0xFFF6 FFF6                 read/write
 *   0xFFF7 NAME                 write: password bytes followed by the UTF-8 name (old firmware)
 *   0xFFF8 NEW_NAME             write: the UTF-8 name
 *   0xFFF9 BATTERY_LIFE         read: one unsigned byte, percent
 *   0xFFFA MOTION_NOTIFICATION  notify (CCCD 0x2902): first byte 1 means motion
 *   0xFFFB BUTTON_NOTIFICATION  notify (CCCD 0x2902): first byte 1 is a press, 3 a long press
 * Service 0xFFE0 (temperature):
 *   0xFFE1 TEMPERATURE          read: raw SHT value, 2 bytes big-endian (-46.85 + raw / 65536 * 175.72 °C)
 */
public class JaaleeUuid {
    public static final UUID BEACON_SERVICE = fromShort(0xFFF0);
    public static final UUID BEACON_KEEP_CONNECT_CHAR = fromShort(0xFFF1);
    public static final UUID BEACON_STATE_CHAR = fromShort(0xFFF2);
    public static final UUID BEACON_SWITCH_CHAR = fromShort(0xFFF3);
    public static final UUID BEACON_CONN_TIMEOUT_CHAR = fromShort(0xFFF4);
    public static final UUID BEACON_AUDIO_STATE_CHAR = fromShort(0xFFF5);
    public static final UUID BEACON_FFF6 = fromShort(0xFFF6);
    public static final UUID BEACON_NAME = fromShort(0xFFF7);
    public static final UUID BEACON_NEW_NAME_CHAR = fromShort(0xFFF8);
    public static final UUID BEACON_BATTERY_LIFE_CHAR = fromShort(0xFFF9);
    public static final UUID BEACON_MOTION_NOTIFICATION_CHAR = fromShort(0xFFFA);
    public static final UUID BEACON_BUTTON_NOTIFICATION_CHAR = fromShort(0xFFFB);

    public static final UUID BEACON_TEMPERATURE_SERVICE = fromShort(0xFFE0);
    public static final UUID BEACON_TEMPERATURE_CHAR = fromShort(0xFFE1);

    private static UUID fromShort(int uuid16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid16));
    }
}

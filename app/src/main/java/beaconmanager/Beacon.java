package beaconmanager;

/**
 * A P1 beacon seen in an LE scan: its advertised name (may be null), MAC address and signal
 * strength at that sighting.
 */
public class Beacon {
    private final String name;
    private final String macAddress;
    private final int rssi;

    public Beacon(String name, String macAddress, int rssi) {
        this.name = name;
        this.macAddress = macAddress;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    // Read by AddUnitActivity's nested DevicesFoundCallback: every Beacon is a GO, type 0 (1 is a
    // HUB, 2 a GROW); its MAC address is the only id a scan gives; its Bluetooth name is its name.
    public int getDeviceType() {
        return 0;
    }

    public String getBondingID() {
        return macAddress;
    }

    public String getBluetoothName() {
        return name;
    }
}

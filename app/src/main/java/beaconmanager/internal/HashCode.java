package beaconmanager.internal;

/**
 * Bytes written as a hexadecimal string: fromString("166666") holds {0x16, 0x66, 0x66}.
 */
public final class HashCode {
    private final byte[] bytes;

    private HashCode(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Needs an even number (at least two) of hex digits, otherwise throws IllegalArgumentException.
     */
    public static HashCode fromString(String string) {
        if (string.length() < 2 || string.length() % 2 != 0) {
            throw new IllegalArgumentException("Expected an even number of hex digits, got: " + string);
        }
        byte[] bytes = new byte[string.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(string.charAt(2 * i), 16);
            int low = Character.digit(string.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Illegal hex digit in: " + string);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return new HashCode(bytes);
    }

    public byte[] asBytes() {
        return bytes.clone();
    }
}

package beaconmanager.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import beaconmanager.Beacon;
import beaconmanager.internal.HashCode;
import beaconmanager.utils.L;

/**
 * GATT client connection to one beacon. connectBeaconWithPassword connects, discovers the
 * services, authenticates by writing the password to JaaleeUuid.BEACON_KEEP_CONNECT_CHAR, reads
 * the temperature and then reports onConnected. A link lost before that is reported as an
 * authentication error, a later one through onDisconnected.
 * <p>
 * When an extra BluetoothGattCallback is given, every GATT event is forwarded to it instead of
 * this default handling (only the link state is still tracked here); that callback then drives
 * the steps itself: processDiscoveredServices, onAuthenticationCompleted, notifyConnected, ...
 */
// The characteristic value getters/setters deprecated in API 33 are used, as by the callers.
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BeaconConnection {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Beacon beacon;
    private final RemoteRSSICallback remoteRSSICallback;
    private final BluetoothGattCallback extraGattCallback;
    private final TemperatureService temperatureService = new TemperatureService();

    public final ConnectionCallback connectionCallback;
    public final NameService mNameService = new NameService();
    /**
     * Service UUID to the handler of that service's write results.
     */
    public final Map<UUID, BluetoothService> uuidToService = new HashMap<UUID, BluetoothService>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by notifyConnected; until then a lost link counts as an authentication error.
     */
    public boolean didReadCharacteristics = false;

    private BluetoothGatt bluetoothGatt;
    private String password;
    private volatile boolean connected = false;
    private boolean disconnectRequested = false;
    private WriteCallback motionNotificationCallback;

    public BeaconConnection(Context context, Beacon beacon, ConnectionCallback connectionCallback, RemoteRSSICallback remoteRSSICallback) {
        this(context, beacon, connectionCallback, remoteRSSICallback, null);
    }

    public BeaconConnection(Context context, Beacon beacon, ConnectionCallback connectionCallback, BluetoothGattCallback bluetoothGattCallback) {
        this(context, beacon, connectionCallback, null, bluetoothGattCallback);
    }

    private BeaconConnection(Context context, Beacon beacon, ConnectionCallback connectionCallback,
                             RemoteRSSICallback remoteRSSICallback, BluetoothGattCallback extraGattCallback) {
        this.context = context;
        this.beacon = beacon;
        this.connectionCallback = connectionCallback;
        this.remoteRSSICallback = remoteRSSICallback;
        this.extraGattCallback = extraGattCallback;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            bluetoothGatt = gatt;
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (extraGattCallback != null) {
                extraGattCallback.onConnectionStateChange(gatt, status, newState);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                L.d("Connected to GATT server, discovering services");
                if (!gatt.discoverServices()) {
                    authenticationFailed();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                L.w("Disconnected from GATT server");
                gatt.close();
                if (!didReadCharacteristics && !disconnectRequested) {
                    notifyAuthenticationError();
                } else {
                    notifyDisconnected("[BluetoothGatt_ConnectionStateChange[Status:" + status + ",NewState:" + newState + "]]");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (extraGattCallback != null) {
                extraGattCallback.onServicesDiscovered(gatt, status);
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.v("Services discovered");
                processDiscoveredServices(gatt.getServices());
            } else {
                L.w("Could not discover services, status: " + status);
                authenticationFailed();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (extraGattCallback != null) {
                extraGattCallback.onCharacteristicWrite(gatt, characteristic, status);
                return;
            }
            BluetoothService service = uuidToService.get(characteristic.getService().getUuid());
            if (service != null) {
                service.onCharacteristicWrite(characteristic, status);
            }
            if (JaaleeUuid.BEACON_KEEP_CONNECT_CHAR.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onAuthenticationCompleted(gatt);
                } else {
                    L.w("Password was not accepted, status: " + status);
                    authenticationFailed();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (extraGattCallback != null) {
                extraGattCallback.onCharacteristicRead(gatt, characteristic, status);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                L.w("Failed to read characteristic " + characteristic.getUuid());
                if (!didReadCharacteristics) {
                    authenticationFailed();
                }
                return;
            }
            if (JaaleeUuid.BEACON_TEMPERATURE_CHAR.equals(characteristic.getUuid())) {
                temperatureService.update(characteristic);
                // The first temperature read is the last step of connecting.
                if (!didReadCharacteristics) {
                    notifyConnected();
                } else {
                    notifyTemperatureSHTRead();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (extraGattCallback != null) {
                extraGattCallback.onCharacteristicChanged(gatt, characteristic);
                return;
            }
            byte[] value = characteristic.getValue();
            if (value == null || value.length == 0) {
                return;
            }
            if (JaaleeUuid.BEACON_MOTION_NOTIFICATION_CHAR.equals(characteristic.getUuid())) {
                if (value[0] == 1) {
                    connectionCallback.onGetMotionNotification();
                }
            } else if (JaaleeUuid.BEACON_BUTTON_NOTIFICATION_CHAR.equals(characteristic.getUuid())) {
                if (value[0] == 1) {
                    connectionCallback.onGetButtonNotification(1);
                } else if (value[0] == 3) {
                    connectionCallback.onGetButtonNotification(2);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (extraGattCallback != null) {
                extraGattCallback.onDescriptorWrite(gatt, descriptor, status);
                return;
            }
            if (JaaleeUuid.BEACON_MOTION_NOTIFICATION_CHAR.equals(descriptor.getCharacteristic().getUuid())
                    && motionNotificationCallback != null) {
                WriteCallback callback = motionNotificationCallback;
                motionNotificationCallback = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (extraGattCallback != null) {
                extraGattCallback.onReadRemoteRssi(gatt, rssi, status);
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (remoteRSSICallback != null) {
                    remoteRSSICallback.onReceivedReadRemoteRSSI(rssi);
                }
            } else {
                L.w("Failed to read remote RSSI, status: " + status);
            }
        }
    };

    /**
     * Starts connecting; the outcome arrives through the ConnectionCallback. Without Bluetooth or
     * with an unusable address, onAuthenticationError is reported at once.
     */
    public void connectBeaconWithPassword(String password) {
        this.password = password;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            L.w("Bluetooth is off, cannot connect to " + beacon.getMacAddress());
            notifyAuthenticationError();
            return;
        }
        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(beacon.getMacAddress());
        } catch (IllegalArgumentException e) {
            L.e("Invalid beacon address: " + beacon.getMacAddress());
            notifyAuthenticationError();
            return;
        }
        bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (bluetoothGatt == null) {
            L.e("connectGatt failed for " + beacon.getMacAddress());
            notifyAuthenticationError();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * The temperature in °C from the last read, or null before any.
     */
    public Double getCurrentTemperature() {
        BluetoothGattCharacteristic characteristic = temperatureService.GetCharacteristic();
        if (characteristic == null || characteristic.getValue() == null || characteristic.getValue().length < 2) {
            return null;
        }
        return temperatureService.getBeaconSHTTemperature();
    }

    /**
     * Ends the link; onDisconnected follows when it is down.
     */
    public void disconnect() {
        disconnectRequested = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Registers the discovered services and starts authentication by writing the password; the
     * write result arrives in onCharacteristicWrite.
     */
    public void processDiscoveredServices(List<BluetoothGattService> services) {
        mNameService.processGattServices(services);
        temperatureService.processGattServices(services);
        for (BluetoothGattService service : services) {
            if (JaaleeUuid.BEACON_SERVICE.equals(service.getUuid())) {
                uuidToService.put(service.getUuid(), mNameService);
            } else if (JaaleeUuid.BEACON_TEMPERATURE_SERVICE.equals(service.getUuid())) {
                uuidToService.put(service.getUuid(), temperatureService);
            }
        }

        BluetoothGattCharacteristic passwordCharacteristic = mNameService.beforeCharacteristicWrite(JaaleeUuid.BEACON_KEEP_CONNECT_CHAR, null);
        if (passwordCharacteristic == null || password == null) {
            L.e("Beacon has no password characteristic");
            authenticationFailed();
            return;
        }
        try {
            passwordCharacteristic.setValue(HashCode.fromString(password.toLowerCase()).asBytes());
        } catch (IllegalArgumentException e) {
            L.e("Password is not a hex string");
            authenticationFailed();
            return;
        }
        if (!bluetoothGatt.writeCharacteristic(passwordCharacteristic)) {
            authenticationFailed();
        }
    }

    /**
     * Called when the password write succeeded. Without an extra callback the temperature is
     * read next, and its result completes the connection.
     */
    public void onAuthenticationCompleted(BluetoothGatt gatt) {
        connectionCallback.onAuthenticated();
        if (extraGattCallback == null) {
            BluetoothGattCharacteristic temperature = temperatureService.GetCharacteristic();
            if (temperature == null) {
                notifyConnected();
            } else if (!gatt.readCharacteristic(temperature)) {
                authenticationFailed();
            }
        }
    }

    public void notifyConnected() {
        didReadCharacteristics = true;
        connectionCallback.onConnected();
    }

    public void notifyDisconnected(String errorMsg) {
        connectionCallback.onDisconnected(errorMsg);
    }

    public void notifyAuthenticationError() {
        connectionCallback.onAuthenticationError();
    }

    public void notifyTemperatureSHTRead() {
        connectionCallback.onTemperatureSHTReadFinished();
    }

    /**
     * Reports the error and ends a link that is still up, so it is not left half set up.
     */
    private void authenticationFailed() {
        notifyAuthenticationError();
        if (connected) {
            disconnect();
        }
    }

    public void BeginReadRemoteRSSI() {
        if (bluetoothGatt != null) {
            bluetoothGatt.readRemoteRssi();
        }
    }

    public void BeginReadTemperatureSHT() {
        BluetoothGattCharacteristic temperature = temperatureService.GetCharacteristic();
        if (bluetoothGatt != null && temperature != null) {
            bluetoothGatt.readCharacteristic(temperature);
        }
    }

    /**
     * Plays the find-me sound by writing 0x01 to the audio characteristic.
     */
    public void CallBeacon(WriteCallback callback) {
        BluetoothGattCharacteristic characteristic = mNameService.beforeCharacteristicWrite(JaaleeUuid.BEACON_AUDIO_STATE_CHAR, callback);
        if (bluetoothGatt == null || characteristic == null) {
            callback.onError();
            return;
        }
        characteristic.setValue(new byte[]{0x01});
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            mNameService.onCharacteristicWrite(characteristic, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Turns motion notifications on or off, locally and in the characteristic's CCCD; the
     * callback gets the result of the descriptor write.
     */
    public void setMotionNotificationState(boolean enable, WriteCallback callback) {
        BluetoothGattCharacteristic characteristic = mNameService.beforeCharacteristicWrite(JaaleeUuid.BEACON_MOTION_NOTIFICATION_CHAR, null);
        BluetoothGattDescriptor descriptor = characteristic != null ? characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) : null;
        if (bluetoothGatt == null || descriptor == null || !bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            callback.onError();
            return;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        motionNotificationCallback = callback;
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            motionNotificationCallback = null;
            callback.onError();
        }
    }

    /**
     * a followed by b.
     */
    public static byte[] arraycat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Big-endian and needs at least two bytes: {0x01, 0x02} gives 258.
     */
    public static int getUnsignedInt16(byte[] array) {
        return (array[1] & 0xFF) + ((array[0] & 0xFF) << 8);
    }
}

package beaconmanager;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import beaconmanager.service.ServiceReadyCallback;
import beaconmanager.utils.L;

/**
 * Entry point for scanning: connect reports ready on the main thread once a Bluetooth adapter is
 * available; disconnect cancels a report not yet delivered.
 */
public class BeaconManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BeaconManager(Context context) {
        // The context is only used in connect, so it may be an activity that is not created yet.
        this.context = context;
    }

    public void connect(final ServiceReadyCallback callback) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            L.w("Bluetooth is not available on this device");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
    }
}

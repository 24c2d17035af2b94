package beaconmanager.utils;

import android.util.Log;

/**
 * Logging for the beacon package under one tag.
 */
public class L {
    private static final String TAG = "BeaconManager";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

package beaconmanager.service;

/**
 * Told once the beacon manager can be used for scanning.
 */
public interface ServiceReadyCallback {
    void onServiceReady();
}

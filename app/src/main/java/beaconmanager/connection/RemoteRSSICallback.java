/*
 * Receives the signal strength value from a remote RSSI read.
 */
package beaconmanager.connection;

public interface RemoteRSSICallback {
	void onReceivedReadRemoteRSSI(int rssi);
}

/*
 * Listener for beacon connection events: link state, temperature reads, button and motion
 * notifications, and authentication.
 */
package beaconmanager.connection;

public interface ConnectionCallback {
	void onDisconnected(String errorMsg);
	void onConnected();
	void onTemperatureSHTReadFinished();
    void onGetButtonNotification(int button);
    void onGetMotionNotification();
    void onAuthenticated();
    void onAuthenticationError();
}

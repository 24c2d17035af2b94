/*
 * Outcome of a characteristic write, which TemperatureService.onCharacteristicWrite reports from
 * the GATT status.
 */
package beaconmanager.connection;

public interface WriteCallback {
	void onSuccess();
	void onError();
}

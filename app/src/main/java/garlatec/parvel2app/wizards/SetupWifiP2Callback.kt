/*
 * Callback receiving P2 connectivity statuses after a Wi-Fi setup, or its failure.
 */
package garlatec.parvel2app.wizards

import garlatec.parvel2app.utils.bluetooth.P2ConnectivityActive

public interface SetupWifiP2Callback {
    fun onStatusReceived(status: List<P2ConnectivityActive>, localConnectionAvailable: Boolean = false)
    fun onSetupFailed();
}

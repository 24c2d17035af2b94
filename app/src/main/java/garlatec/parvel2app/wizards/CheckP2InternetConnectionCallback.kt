/*
 * Callback that receives P2 connectivity statuses, or a failure, from a status fetch.
 */
package garlatec.parvel2app.wizards

import garlatec.parvel2app.utils.bluetooth.P2ConnectivityActive

public interface CheckP2InternetConnectionCallback {
    fun onStatusReceived(status: List<P2ConnectivityActive>, localConnectionAvailable: Boolean = false)
    fun onFetchStatusFailed();
}

/*
 * Callbacks fired by the Wi-Fi receiver on connect, disconnect and disable.
 */
package garlatec.parvel2app.utils

import android.net.wifi.WifiInfo

interface WifiConnectionStateChangedCallback {
    fun onConnected(currentNetworkInfo: WifiInfo)
    fun onDisconnected()
    fun onDisabled()
}

/*
 * Wraps the Android Wi-Fi and connectivity services in stateless helpers for reading the Wi-Fi
 * IPv4 address, checking connectivity, judging whether the current network uses WPA or WEP,
 * opening Wi-Fi settings and turning Wi-Fi broadcasts into callbacks. Each call fetches the system
 * service afresh, so nothing is shared between calls.
 */
package garlatec.parvel2app.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale

class WiFiUtils {

    companion object {

        var TAG = "WiFiUtils"
            private set

        /**
         * Returns the Wi-Fi IPv4 address as dotted text, or null when connection info is missing
         * or no address is found; when WifiInfo reports 0, it falls back to the first non-loopback
         * IPv4 address on an interface whose name contains "wlan".
         */
        fun getWifiIp(context: Context): String? {

            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifiManager.connectionInfo
            if (info != null) {
                var ip = info.ipAddress
                // if no address assigned could be a RNDIS adapter or something else, let's try to get our
                // addresses in a slightly different way.
                if (info.ipAddress == 0) {
                    try {
                        val enumeration = NetworkInterface.getNetworkInterfaces()
                        while (enumeration.hasMoreElements()) {
                            val networkInterface = enumeration.nextElement()
                            if (networkInterface.name.contains("wlan")) {
                                val inetAddressEnumeration = networkInterface.inetAddresses
                                while (inetAddressEnumeration.hasMoreElements()) {
                                    val inetAddress = inetAddressEnumeration.nextElement()
                                    // A 4-byte address is IPv4, so IPv6 addresses on the same
                                    // interface are passed over.
                                    if (!inetAddress.isLoopbackAddress && inetAddress.address.size == 4) {
                                        Log.d(TAG, inetAddress.hostAddress)
                                        return inetAddress.hostAddress
                                    }
                                }
                            }
                        }
                    } catch (ex: SocketException) {
                        // A failed interface listing is only logged, and the method then returns
                        // null.
                        Log.e(TAG, ex.toString())
                    }
                } else {
                    // got it the default way just fine
                    val ip1 = ip and 0xFF
                    val ip2 = ip shr 8 and 0xFF
                    val ip3 = ip shr 16 and 0xFF
                    val ip4 = ip shr 24 and 0xFF
                    return String.format(Locale.ROOT, "%d.%d.%d.%d", ip1, ip2, ip3, ip4)
                }
            }
            return null
        }

        fun isConnectedToInternet(
            context: Context
        ): Boolean {
            // Returns true only when an active network exists and reports connected; any transport
            // counts, and no reachability check is made.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val activeNetwork = cm!!.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

        fun getNetworkInfo(
            context: Context
        ): WifiInfo {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            return wifiManager!!.connectionInfo
        }

        /**
         * Check if the connected network is protected by a password
         */
        fun networkIsProtected(
            context: Context,
            wifiInfo: WifiInfo
        ): Boolean {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            // strip "" of the ssid
            val ssid = wifiInfo.ssid
            // WifiInfo quotes the SSID, so a quoted "Home" of length 6 becomes Home through
            // substring(1..4).
            val strippedSsid = ssid.substring(1..(wifiInfo.ssid.length - 2))
            // in case SSID is broadcast, we can scan and check if it uses encryption
            val results: List<ScanResult> = wifiManager!!.scanResults
            // An SSID absent from the latest scan results is treated as protected.
            val resultIt = results.firstOrNull { it.SSID == strippedSsid } ?: return true
            // parse outs the advertised capabilities
            val capabilities = resultIt.capabilities
            Log.d(TAG, wifiInfo.ssid + " capabilities : " + capabilities)
            // A capability string like "[WPA2-PSK-CCMP][ESS]" matches WPA and returns true, while
            // "[ESS]" alone matches neither WPA nor WEP and returns false.
            if (capabilities.contains("WPA")) {
                return true
            }
            return if (capabilities.contains("WEP")) {
                true
            } else false
        }


        /**
         * Will launch the Wi-Fi settings so that the user can connect to the access point
         */
        fun requestEnableWifi(
            activity: Activity
        ) {
            val intent = Intent()
            intent.action = Settings.ACTION_WIFI_SETTINGS
            // Opens the system Wi-Fi settings with request code 0, so the result returns to the
            // activity's onActivityResult.
            activity.startActivityForResult(intent, 0)
        }

        /**
         * Registers the receiver on the given context at once for network-state and Wi-Fi-state
         * broadcasts; the returned receiver is what a caller later unregisters.
         */
        fun createWiFiConnectionReceiver(context: Context, wifiConnectionStateChangedCallback: WifiConnectionStateChangedCallback): BroadcastReceiver {
            val filter = IntentFilter()
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context2: Context?, intent: Intent?) {
                    val action = intent!!.action
                    if (action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                        val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                        // A connected network reports the current WifiInfo, read through the outer
                        // context; any other network state counts as a disconnect.
                        if (networkInfo.isConnected) {
                            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            wifiConnectionStateChangedCallback.onConnected(wifiManager.connectionInfo)
                        } else {
                            wifiConnectionStateChangedCallback.onDisconnected()
                        }
                    } else if (action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                        // Wifi disabled?
                        val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)
                        // Only the fully disabled state fires onDisabled, and transitional states
                        // are ignored.
                        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                            wifiConnectionStateChangedCallback.onDisabled()
                        }
                    }
                }
            }
            context.registerReceiver(receiver, filter)
            return receiver
        }
    }
}

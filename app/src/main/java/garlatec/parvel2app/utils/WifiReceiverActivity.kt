/*
 * Lets an activity hold a Wi-Fi broadcast receiver, null when none.
 */
package garlatec.parvel2app.utils

import android.content.BroadcastReceiver

interface WifiReceiverActivity {
    var wifiBroadcastReceiver: BroadcastReceiver?
}

/*
 * Reports device state: the battery charge as a whole percentage, read from the sticky battery
 * broadcast, and whether one fixed package is installed.
 */
package garlatec.parvel2app.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager

class HandheldUtil {
    companion object {

        fun getBatteryPercentage(context: Context): Int {
            val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // A null receiver registers nothing and only returns the last sticky battery
            // broadcast, if there is one.
            val batteryStatus: Intent? = context.registerReceiver(null, iFilter)

            val level: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

            // For example, level 45 with scale 100 gives 45.
            return ((level.toFloat() / scale.toFloat()) * 100.0f).toInt()
        }

        fun isHomeAppInstalled(context: Context): Boolean {
            try {
                // The package is absent when this throws NameNotFoundException, which leads to
                // false.
                context.packageManager.getPackageInfo("garlatec.parvel2monitor", 0)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return false
        }


    }
}

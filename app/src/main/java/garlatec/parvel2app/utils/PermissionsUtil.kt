/*
 * Checks and requests the fine-location runtime permission. The request result reaches the
 * activity's permission callback tagged with PERMISSIONS_REQUEST_CODE, and callers compare against
 * that code to recognise this request.
 */
package garlatec.parvel2app.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionsUtil {
    companion object {
        /**
         * Readable anywhere but settable only inside this companion, so result handlers match the
         * same code the request sends.
         */
        var PERMISSIONS_REQUEST_CODE = 313
            private set

        fun checkEnabledAccessFineLocation(context: Context): Boolean {
            return (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
                    == PackageManager.PERMISSION_GRANTED)
        }

        fun requestEnableAccessFineLocation(activity: Activity) {

            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSIONS_REQUEST_CODE
            )
        }
    }

}

/*
 * Reports the result of writing the rolled-back household after a failed BLE registration; success
 * is only logged, while failure shows an error dialog telling the user to remove the device and
 * try again.
 */
package garlatec.parvel2app.activity

import android.util.Log
import java.util.Locale
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

internal class RestoreHouseholdCallback internal constructor(private val runnable: RestoreHouseholdRunnable) : AWSDynamoDBAsyncUpdateCallback {

    override fun onCompleted() {
        Log.v(runnable.registerCallback.householdCallback.addUnitActivity.tag, "Restore of household successful after a registration failure.")
    }

    override fun onFailure(e: Exception) {
        Log.e(runnable.registerCallback.householdCallback.addUnitActivity.tag, "Restoration of household failed during a failure on registration!")
        // Dialog work is posted through runOnUiThread; the confirm label is upper-cased with
        // Locale.ROOT so the result does not depend on the device locale.
        runnable.registerCallback.householdCallback.addUnitActivity.runOnUiThread {
            val errorDialog = CustomDialog()
            errorDialog.confirmButtonText = runnable.registerCallback.householdCallback.addUnitActivity.getString(R.string.ok_label).toUpperCase(Locale.ROOT)
            errorDialog.errorTitle = runnable.registerCallback.householdCallback.addUnitActivity.getString(R.string.registration_failed)
            errorDialog.errorMessage = runnable.registerCallback.householdCallback.addUnitActivity.getString(R.string.remove_device_try_again)
            errorDialog.show(runnable.registerCallback.householdCallback.addUnitActivity.supportFragmentManager, "device_lost")
        }
    }
}

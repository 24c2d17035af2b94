/*
 * Dismiss listener that dismisses the captured AlertDialog whenever the dialog it is registered on
 * is dismissed.
 */
package garlatec.parvel2app

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

internal class MonitorFragmentShowJoinedExternalSleepsession2(private val alertDialog: AlertDialog): DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        alertDialog.dismiss()
    }
}

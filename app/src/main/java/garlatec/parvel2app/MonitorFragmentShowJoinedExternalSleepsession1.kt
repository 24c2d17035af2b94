/*
 * Click listener that dismisses the captured AlertDialog, whichever view was clicked.
 */
package garlatec.parvel2app

import android.view.View

import androidx.appcompat.app.AlertDialog

internal class MonitorFragmentShowJoinedExternalSleepsession1(private val alertDialog: AlertDialog): View.OnClickListener {
    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }
}

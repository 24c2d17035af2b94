/*
 * Closes the given searching dialog on any click; the clicked view is ignored.
 */
package garlatec.parvel2app.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class SearchingDialogClickListener internal constructor(private val alertDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }
}

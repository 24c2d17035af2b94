package garlatec.parvel2app.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Dismisses the added unit dialog on click
 */
internal class AddedUnitDialogClickListener internal constructor(private val alertDialog: AlertDialog) : View.OnClickListener {

    /**
     * Any click, whatever the view, only dismisses the dialog.
     */
    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }
}

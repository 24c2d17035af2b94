/*
 * Dialog callbacks: confirm receives a view; dismiss may receive null.
 */
package garlatec.parvel2app

import android.view.View

interface DialogCallback {
    fun onDialogConfirm(view: View)
    fun onDialogDismiss(view: View?)
}

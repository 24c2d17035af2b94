/*
 * Dialog callback that, on confirm, starts an ACTION_VIEW intent for the store page from the
 * adapter's fragment, so a browser or store handler opens it; dismissing the dialog does nothing.
 */
package garlatec.parvel2app.adapter

import android.content.Intent
import android.net.Uri
import android.view.View
import garlatec.parvel2app.DialogCallback

class VisitStoreDialogCallback(private val listener: VisitStoreSuggestionListener) : DialogCallback {

    override fun onDialogConfirm(view: View) {
        listener.adapter.fragment.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://shop.example/?utm_source=Sample%20App&utm_medium=Android&utm_campaign=Alert%20buttons"
                )
            )
        )
    }

    override fun onDialogDismiss(view: View?) {}
}

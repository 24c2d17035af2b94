/*
 * On click, shows the store-suggestion dialog with a VisitStoreDialogCallback; that callback
 * reaches the fragment through this listener's public adapter property.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import android.view.View
import garlatec.parvel2app.utils.account.StoreSuggestionUtil

class VisitStoreSuggestionListener(val adapter: KidDashboardAdapter): View.OnClickListener {

    override fun onClick(v: View?) {
        val ctx: Context = adapter.fragment.requireContext()
        StoreSuggestionUtil.showVisitParvelStore(
            ctx,
            VisitStoreDialogCallback(this)
        )
    }
}

/*
 * Click listener that ignores every click, shared as one instance.
 */
package garlatec.parvel2app.activity

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) {}
}

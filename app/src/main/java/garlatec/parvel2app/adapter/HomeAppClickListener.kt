/*
 * On click, launches the companion home app and finishes the current activity when that app is
 * installed; otherwise shows a dialog asking the user to install it. Each mainActivity!! throws if
 * the fragment has no activity.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import garlatec.parvel2app.utils.HandheldUtil
import garlatec.parvel2app.utils.UIHelper

class HomeAppClickListener(private val holder: KidDashboardAdapter.ViewHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        val context: Context = holder.adapter.fragment.requireContext()
        if (HandheldUtil.isHomeAppInstalled(context)) {
            val launchIntent: Intent? =
                holder.adapter.fragment.mainActivity!!.packageManager.getLaunchIntentForPackage(
                    "garlatec.parvel2monitor"
                )
            holder.adapter.fragment.mainActivity!!.startActivity(launchIntent)
            // Finishing comes after startActivity, so this activity closes only once the other
            // app's launch has been requested.
            holder.adapter.fragment.mainActivity!!.finish()
        }
        else {
            UIHelper.showInstallHomeAppDialog(holder.adapter.fragment.mainActivity!!)
        }
    }

}

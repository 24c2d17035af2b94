/*
 * Handles the wizard's Wi-Fi setup button by posting a SetupClickRunnable to the UI thread, which
 * does the work using this listener's dialog, hub flag and connection.
 */
package garlatec.parvel2app.activity

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection

class AddGrowWizardSetupClickListener(
    val wizard: ShowAddGrowWizardRunnable,
    val alertDialog: AlertDialog,
    val isHubDevice: Boolean,
    val connection: ConfigureDevicePlayP2WifiCfgConnection
) : View.OnClickListener {

    override fun onClick(v: View?) {
        ThreadUtils.runOnUiThread(SetupClickRunnable(this))
    }
}

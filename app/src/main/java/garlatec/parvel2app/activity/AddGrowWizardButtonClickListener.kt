/*
 * Handles the wizard's register button by animating the tapped button and asking the activity to
 * register the wizard's device and household over the given connection.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection

class AddGrowWizardButtonClickListener(
    val wizard: ShowAddGrowWizardRunnable,
    val alertDialog: AlertDialog,
    val connection: ConfigureDevicePlayP2WifiCfgConnection
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The clicked view must be a Button, or the cast throws.
        UIHelper.startProgressAnimationButton(
            wizard.addUnitActivity as Context,
            v as Button
        )
        wizard.addUnitActivity.registerGrow(
            wizard.device,
            wizard.household,
            alertDialog,
            connection
        )
    }
}

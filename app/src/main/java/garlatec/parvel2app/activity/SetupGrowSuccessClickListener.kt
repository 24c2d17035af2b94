/*
 * After the Wi-Fi entry step opened by SetupClickRunnable succeeds, this reopens the add-grow
 * wizard for the same device and household with wifiSetupDone true.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.view.View

class SetupGrowSuccessClickListener(val runnable: SetupClickRunnable): View.OnClickListener {

    override fun onClick(v: View?) {
        runnable.listener.wizard.addUnitActivity.showAddGrowWizard(
            runnable.listener.wizard.addUnitActivity as Context,
            runnable.listener.wizard.device,
            runnable.listener.wizard.household,
            true
        )
    }
}

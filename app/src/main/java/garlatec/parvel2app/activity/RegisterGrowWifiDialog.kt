package garlatec.parvel2app.activity

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.Household

/**
 * The add-grow wizard (ShowAddGrowWizardRunnable's dialog) as a dialog fragment: it shows the
 * connectivity check of a GROW/HOME found over BLE, and ConnectionStatusCallback then registers the
 * device, shows its status, or opens the Wi-Fi entry step (which reports to the activity's
 * registerGrowWifiDialogCallback and reopens this wizard with wifiSetupDone once the device reports
 * back).
 */
class RegisterGrowWifiDialog(
    private val device: Device? = null,
    private val wizardContext: Context? = null,
    private val household: Household? = null,
    private val wifiSetupDone: Boolean = false
) : DialogFragment() {

    // The fragment manager makes a shown wizard again without arguments (after a rotation); the unit's BLE
    // link went with the old activity, so that wizard closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (device == null) { showsDialog = false; dismiss() }
    }

    private var dialogCallback: RegisterGrowWifiDialogCallbackInterface? = null

    fun setDialogCallback(callback: RegisterGrowWifiDialogCallbackInterface) {
        dialogCallback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Only the wizard steps close it.
        isCancelable = false
        return ShowAddGrowWizardRunnable(requireActivity() as AddUnitActivity, wizardContext!!, device!!, household!!, wifiSetupDone)
            .createWizardDialog()
    }
}

package garlatec.parvel2app.activity

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.Locale
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection

/**
 * The add-grow wizard as a dialog fragment: it shows the connectivity check of a GROW/HOME found
 * over BLE, and ConnectionStatusCallback then registers the device, shows its status, or opens the
 * Wi-Fi entry step (which reports to the activity's registerGrowWifiDialogCallback and reopens
 * this wizard with wifiSetupDone once the device reports back).
 */
class RegisterGrowWifiDialog(
    private val device: Device,
    private val wizardContext: Context,
    private val household: Household,
    private val wifiSetupDone: Boolean
) : DialogFragment() {

    private var dialogCallback: RegisterGrowWifiDialogCallbackInterface? = null

    fun setDialogCallback(callback: RegisterGrowWifiDialogCallbackInterface) {
        dialogCallback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val addUnitActivity = requireActivity() as AddUnitActivity
        val view: View = LayoutInflater.from(wizardContext).inflate(R.layout.setup_grow_internet_dialog, null)
        if (addUnitActivity.isAddingHubDevice) {
            view.findViewById<TextView>(R.id.dialog_title).text =
                addUnitActivity.getString(R.string.configure).uppercase(Locale.getDefault()) + " PARVEL HOME"
        }
        view.layoutParams = LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT)

        val progressBarView: RelativeLayout = view.findViewById(R.id.loadingLayout)
        val statusView: LinearLayout = view.findViewById(R.id.statusLayout)
        statusView.visibility = View.GONE
        progressBarView.visibility = View.VISIBLE
        val progressText: TextView = view.findViewById(R.id.progressTxt)
        progressText.text = addUnitActivity.getString(R.string.checking_status).uppercase(Locale.getDefault())

        val alertDialog: AlertDialog = AlertDialog.Builder(wizardContext).create()
        // Only the wizard steps close it.
        isCancelable = false
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setView(view)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val connection = device.playSoundConnection as? ConfigureDevicePlayP2WifiCfgConnection
        if (connection == null) {
            // The BLE connection to the device is gone; nothing can be checked.
            dialogCallback?.onGrowDeviceNotFound(device, household)
            addUnitActivity.runOnUiThread { alertDialog.dismiss() }
            return alertDialog
        }
        val isHubDevice = device.type == DeviceType.HUB

        // The wizard steps read the activity, device, household and wifiSetupDone from this holder.
        val wizard = ShowAddGrowWizardRunnable(addUnitActivity, wizardContext, device, household, wifiSetupDone)
        addUnitActivity.registerBtnClickGrowCallback = AddGrowWizardButtonClickListener(wizard, alertDialog, connection)
        addUnitActivity.setupWifiBtnClickGrowCallback = AddGrowWizardSetupClickListener(wizard, alertDialog, isHubDevice, connection)

        connection.checkWifiInternetConnection(
            ConnectionStatusCallback(wizard, connection, isHubDevice, progressBarView, statusView, progressText, alertDialog, view)
        )
        return alertDialog
    }
}

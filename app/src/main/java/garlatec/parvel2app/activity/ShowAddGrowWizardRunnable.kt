/*
 * Builds and shows the add-grow wizard dialog for one device and household. createWizardDialog
 * puts the dialog into a loading state and stores fresh register and setup listeners bound to it
 * on the activity. It then starts the connectivity check, whose ConnectionStatusCallback later
 * swaps the spinner for a status, registration or Wi-Fi step. The wifiSetupDone flag comes from
 * the caller and is passed on to the Wi-Fi entry dialog.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection

class ShowAddGrowWizardRunnable(
    val addUnitActivity: AddUnitActivity,
    val context: Context,
    val device: Device,
    val household: Household, val wifiSetupDone: Boolean
) :
    Runnable {

    override fun run() {
        createWizardDialog().show()
    }

    /**
     * Builds the wizard dialog in its loading state and starts the connectivity check; the caller
     * shows the dialog.
     */
    fun createWizardDialog(): AlertDialog {
        val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = layoutInflater.inflate(R.layout.setup_grow_internet_dialog, null)
        // Hub setup replaces the layout's default title.
        if (addUnitActivity.isAddingHubDevice) {
            val titleTextView: TextView = view.findViewById<TextView>(R.id.dialog_title)
            titleTextView.setText(
                addUnitActivity.getString(R.string.configure)
                    .uppercase(Locale.getDefault()) + " PARVEL HOME"
            )
        }

        view.setLayoutParams(LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT))

        val progressBarView: RelativeLayout = view.findViewById(R.id.loadingLayout)
        val statusView: LinearLayout = view.findViewById(R.id.statusLayout)
        // The spinner shows first; ConnectionStatusCallback decides what replaces it.
        statusView.setVisibility(View.GONE)
        progressBarView.setVisibility(View.VISIBLE)

        val progressText: TextView = view.findViewById(R.id.progressTxt)
        progressText.setText(addUnitActivity.getString(R.string.checking_status).uppercase(Locale.getDefault()))

        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        // Back presses and outside taps cannot close the dialog; it closes only when the wizard's
        // callbacks dismiss it.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setView(view)

        // The window exists once create() has run, and the transparent background leaves only the
        // inflated layout visible.
        alertDialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val isHubDevice: Boolean = device.type == DeviceType.HUB
        // The device must carry a non-null ConfigureDevicePlayP2WifiCfgConnection, or this cast
        // throws.
        val connection: ConfigureDevicePlayP2WifiCfgConnection =
            device.playSoundConnection!! as ConfigureDevicePlayP2WifiCfgConnection

        // These are stored before the check starts because ConnectionStatusCallback passes both
        // listeners to showStatus with !!. Each call replaces listeners bound to an earlier
        // dialog.
        addUnitActivity.registerBtnClickGrowCallback =
            AddGrowWizardButtonClickListener(
                this,
                alertDialog,
                connection
            )
        addUnitActivity.setupWifiBtnClickGrowCallback =
            AddGrowWizardSetupClickListener(
                this,
                alertDialog,
                isHubDevice,
                connection
            )

        connection.checkWifiInternetConnection(
            ConnectionStatusCallback(
                this,
                connection,
                isHubDevice,
                progressBarView,
                statusView,
                progressText,
                alertDialog,
                view
            )
        )
        // The dialog is returned unshown; run() shows it.
        return alertDialog
    }

}

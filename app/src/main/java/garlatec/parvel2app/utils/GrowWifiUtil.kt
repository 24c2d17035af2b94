/*
 * Builds the dialogs that walk a user through giving a device Wi-Fi credentials and then show how
 * the device ended up connected. showEnterWifiInfo inflates a form and prefills the SSID from the
 * phone's current connection. Through initWifiForView it also registers a broadcast receiver that
 * keeps that field and a warning row in step with the phone's Wi-Fi state. On Continue it hands
 * the SSID and password to connection.beginConfigureWifiConnection together with the callback.
 * showStatus turns a list of active connectivity flags into a message and buttons, and
 * showPendingDialog shows a progress dialog that cannot be cancelled.
 */
package garlatec.parvel2app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.thekhaeng.pushdownanim.PushDownAnim

import java.util.Locale

import garlatec.parvel2app.R
import garlatec.parvel2app.utils.bluetooth.P2ConnectivityActive
import garlatec.parvel2app.wizards.ConfigureDevicePlayP2WifiCfgConnection
import garlatec.parvel2app.wizards.SetupWifiP2Callback

/**
 * Holds no instance state; everything lives in the companion, and the only state kept between
 * calls is the receiver stored on the activity.
 */
class GrowWifiUtil {
    companion object {

        /**
         * WifiInfo reports an SSID that decodes as UTF-8 wrapped in double quotes; "\"Home\""
         * gives "Home". Placeholders and hex values are unquoted and give null.
         */
        private fun readableSsid(ssid: String): CharSequence? =
            if (ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid.subSequence(1, ssid.length - 1) else null

        /**
         * Replaces the activity's Wi-Fi receiver with one bound to this dialog view. Each callback
         * posts its view changes to the UI thread because the callbacks are not assumed to arrive
         * there.
         */
        private fun initWifiForView(
            wifiDialogView: View,
            activity: WifiReceiverActivity
        ) {
            val wifiSSID = wifiDialogView.findViewById<EditText>(R.id.wifiSSID)
            val wifiStatusInfo = wifiDialogView.findViewById<LinearLayout>(R.id.wifiStatusInfo)
            val statusInfoTxt = wifiDialogView.findViewById<TextView>(R.id.statusInfoTxt)

            // Unregistering the previous receiver keeps one receiver per activity. Without it,
            // opening the dialog again would stack receivers, and the old ones would keep writing
            // into views of dialogs that are already gone.
            if (activity.wifiBroadcastReceiver != null) {
                (activity as AppCompatActivity).unregisterReceiver(activity.wifiBroadcastReceiver)
            }

            // Stored on the activity so the next call can find it and unregister it.
            activity.wifiBroadcastReceiver = WiFiUtils.createWiFiConnectionReceiver(
                activity as AppCompatActivity, object : WifiConnectionStateChangedCallback {
                    override fun onConnected(connectionInfo: WifiInfo) {
                        ThreadUtils.runOnUiThread(object : Runnable {
                            override fun run() {
                                // Only a readable (quoted) SSID is filled in.
                                readableSsid(connectionInfo.ssid)?.let { wifiSSID.setText(it) }
                                val frequencyMHz =
                                    connectionInfo.frequency // frequency in MHz
                                // The inclusive range 4900–5900 MHz covers the 5 GHz band. For
                                // example, 5180 shows the warning, while 2412 (2.4 GHz) hides the
                                // row.
                                if ((frequencyMHz >= 4900) && (frequencyMHz <= 5900)) {
                                    wifiStatusInfo.visibility = View.VISIBLE
                                    statusInfoTxt.text =
                                        (activity as AppCompatActivity).getText(R.string.warning_connectedTo5GWifi)
                                } else {
                                    wifiStatusInfo.visibility = View.GONE
                                }
                            }
                        })
                    }

                    // On disconnect the status row shows a message, but the SSID field keeps
                    // whatever was last filled in.
                    override fun onDisconnected() {
                        ThreadUtils.runOnUiThread(object : Runnable {
                            override fun run() {
                                wifiStatusInfo.visibility = View.VISIBLE
                                statusInfoTxt.text =
                                    (activity as AppCompatActivity).getString(R.string.phone_not_connected_to_wifi_connect_to_a_wifi_network)
                            }
                        })
                    }

                    override fun onDisabled() {
                        ThreadUtils.runOnUiThread(object : Runnable {
                            override fun run() {
                                wifiStatusInfo.visibility = View.VISIBLE
                                statusInfoTxt.text =
                                    (activity as AppCompatActivity).getString(R.string.wifi_disabled_connect_phone_to_home_wifi)
                            }
                        })
                    }
                })
        }

        /**
         * Expects a view that already holds these ids and switches it from its loading state to
         * the status state. The branches are tested in order and the first match wins. Only
         * membership in status counts, so duplicates change nothing, and an empty list falls
         * through to the final else.
         */
        fun showStatus(
            context: Context,
            setup_grow_internet_dialogView: View,
            status: List<P2ConnectivityActive>,
            localConnectionWorking: Boolean,
            onContinueCallback: View.OnClickListener,
            onSetupWifiCallback: View.OnClickListener,
            isHubDevice: Boolean
        ) {
            val loadingLayout =
                setup_grow_internet_dialogView.findViewById<RelativeLayout>(R.id.loadingLayout)
            val statusLayout =
                setup_grow_internet_dialogView.findViewById<LinearLayout>(R.id.statusLayout)

            loadingLayout.visibility = View.GONE
            statusLayout.visibility = View.VISIBLE

            val statusInfoTxt = setup_grow_internet_dialogView.findViewById<TextView>(
                R.id.statusInfoTxt
            )
            val tvMsg = setup_grow_internet_dialogView.findViewById<TextView>(
                R.id.tv_msg
            )
            val btnContinue = setup_grow_internet_dialogView.findViewById<Button>(
                R.id.btn_continue
            )
            val btnContinue2 = setup_grow_internet_dialogView.findViewById<Button>(
                R.id.btn_continue2
            )
            // This name is substituted into each status string below.
            var deviceName = "Parvel® GROW"
            if (isHubDevice) {
                deviceName = "Parvel® HOME"
            }

            // Example: status [WIFI, AWS, INTERNET] with localConnectionWorking true fails this
            // branch and the next one (AWS is present). It also fails the SIM branches, so it
            // reaches the generic message with btnContinue2 hidden.
            if (status.contains(P2ConnectivityActive.WIFI) &&
                status.contains(P2ConnectivityActive.AWS) &&
                status.contains(P2ConnectivityActive.INTERNET) &&
                !localConnectionWorking
            ) {
                statusInfoTxt.text =
                    context.getString(
                        R.string.wifi_connected_but_device_not_reachable,
                        deviceName
                    )
            } else if (status.contains(P2ConnectivityActive.WIFI) &&
                !status.contains(P2ConnectivityActive.AWS) &&
                !status.contains(P2ConnectivityActive.INTERNET)
            ) {
                // Wi-Fi is up but neither AWS nor INTERNET is present. The message and the second
                // button are hidden, so only btnContinue remains.
                tvMsg.visibility = View.GONE
                statusInfoTxt.text =
                    context.getString(
                        R.string.connected_to_wifi_but_no_internet,
                        deviceName
                    )
                btnContinue2.visibility = View.GONE
            } else if (status.contains(P2ConnectivityActive.AWS) &&
                status.contains(P2ConnectivityActive.SIM) &&
                status.contains(P2ConnectivityActive.INTERNET)
            ) {
                statusInfoTxt.text =
                    context.getString(
                        R.string.connected_through_sim_consider_adding_wifi,
                        deviceName
                    )
            } else if (status.contains(P2ConnectivityActive.SIM)) {
                // Reached when SIM is present but the full AWS and INTERNET combination above did
                // not match.
                statusInfoTxt.text =
                    context.getString(
                        R.string.could_not_connect_using_sim_consider_adding_wifi,
                        deviceName
                    )

                btnContinue2.visibility = View.GONE
            } else {
                // check internet connection on phone+GROW
                tvMsg.visibility = View.GONE
                statusInfoTxt.text =
                    context.getString(R.string.check_internet_and_that_device_is_connected)
                btnContinue2.visibility = View.GONE
            }

            // Only the label changes for a hub; the click still goes to onSetupWifiCallback below.
            if (isHubDevice)
                btnContinue.text = context.getString(R.string.cancel).uppercase(Locale.ROOT)

            val errorLayout2 =
                setup_grow_internet_dialogView.findViewById<LinearLayout>(
                    R.id.errorLayout2
                )
            errorLayout2.visibility = View.GONE

            // btnContinue is wired to onSetupWifiCallback and btnContinue2 to onContinueCallback.
            // A button hidden above still gets its listener but cannot be tapped.
            PushDownAnim.setPushDownAnimTo(btnContinue)
                .setScale(0.9f)
                .setOnClickListener(
                    onSetupWifiCallback
                )

            PushDownAnim.setPushDownAnimTo(btnContinue2)
                .setScale(0.9f)
                .setOnClickListener(onContinueCallback)
        }

        /**
         * Returns the dialog after it is already showing, so the caller can dismiss it.
         * wifiSetupDone set to true switches the intro to the failure image and message.
         */
        fun showEnterWifiInfo(
            activity: WifiReceiverActivity,
            connection: ConfigureDevicePlayP2WifiCfgConnection,
            wifiSetupDone: Boolean,
            callback: SetupWifiP2Callback
        ): AlertDialog {
            val context = activity as AppCompatActivity
            val inflater = LayoutInflater.from(context)
            val wifiDialogView =
                inflater.inflate(R.layout.setup_grow_wifi_dialog, null)
            wifiDialogView.layoutParams =
                LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)

            val loadingLayout =
                wifiDialogView.findViewById<RelativeLayout>(R.id.loadingLayout)
            val configureWifiLayout = wifiDialogView.findViewById<LinearLayout>(
                R.id.configureWifiLayout
            )

            loadingLayout.visibility = View.GONE
            configureWifiLayout.visibility = View.VISIBLE
            val tvMsg = wifiDialogView.findViewById<TextView>(
                R.id.tv_msg
            )

            if (wifiSetupDone) {
                val wifiConnFailedInfoImg =
                    wifiDialogView.findViewById<ImageView>(R.id.connectionFailedImg)
                wifiConnFailedInfoImg.visibility = View.VISIBLE
                tvMsg.text = context.getString(R.string.device_could_not_connect_to_wifi)
            } else {
                // The intro always names "Parvel GROW" here, unlike the hub-aware name used in
                // showStatus.
                tvMsg.text =
                    context.getString(R.string.configure_device_connection_intro, "Parvel GROW")
            }

            val tvMsg2 = wifiDialogView.findViewById<TextView>(
                R.id.tv_msg2
            )

            tvMsg2.text =
                context.getString(R.string.please_enter_wifi_info)

            val wifiSSID = wifiDialogView.findViewById<EditText>(
                R.id.wifiSSID
            )
            val wifiPassword = wifiDialogView.findViewById<EditText>(R.id.wifiPassword)

            val btnContinue = wifiDialogView.findViewById<Button>(
                R.id.btn_continue
            )
            val errorLayout =
                wifiDialogView.findViewById<LinearLayout>(R.id.errorLayout)
            errorLayout.visibility = View.GONE

            val wifiStatusInfo = wifiDialogView.findViewById<LinearLayout>(R.id.wifiStatusInfo)

            val progressTxt =
                wifiDialogView.findViewById<TextView>(
                    R.id.progressTxt
                )
            // Created before the click listener is built so the listener can reach dialog.window
            // when it clears focus.
            val dialog =
                AlertDialog.Builder(context).create()

            wifiStatusInfo.visibility = View.GONE

            // The receiver only reports later changes, so the prefill below covers a connection
            // that already exists when the dialog opens.
            initWifiForView(wifiDialogView, activity)

            // fill in current connected wifi:
            val connManager =
                activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The SSID is read only when association has completed. In any other supplicant state
            // the field is left empty for the user to type.
            if (connManager.connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                readableSsid(connManager.connectionInfo.ssid)?.let { wifiSSID.setText(it) }
            }

            PushDownAnim.setPushDownAnimTo(btnContinue)
                .setScale(0.9f)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Only the password is checked; an empty SSID field is passed on as an
                        // empty string.
                        if (wifiPassword.text.isNullOrEmpty()) {
                            errorLayout.visibility = View.VISIBLE
                            wifiDialogView.findViewById<TextView>(
                                R.id.errorText
                            )
                                .text =
                                activity.getString(
                                    R.string.enter_wifi_password_required_for_security
                                )
                            // Returning here keeps the form on screen with the error row visible
                            // so the user can fix the input.
                            return
                        }
                        UIHelper.clearFocus(activity, dialog.window)
                        // The form is swapped for the loading view before configuration starts,
                        // and nothing in this method brings the form back.
                        loadingLayout.visibility = View.VISIBLE
                        progressTxt.text = activity.getString(
                            R.string.setting_up_wifi
                        ).uppercase(
                            Locale.ROOT
                        )
                        configureWifiLayout.visibility = View.GONE
                        // The SSID and password are sent exactly as typed, with no trimming.
                        connection.beginConfigureWifiConnection(
                            wifiSSID.text.toString(),
                            wifiPassword.text.toString(),
                            callback
                        )
                    }
                })
            dialog.setView(wifiDialogView)
            // A transparent window background lets the layout's own background define the dialog's
            // look. After create(), window is non-null, which the !! relies on.
            dialog.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            dialog.show()

            return dialog
        }

        /**
         * Reuses the internet-status layout in its loading state with the given message. The back
         * button and outside touches cannot close it, so the caller must dismiss the returned
         * dialog.
         */
        fun showPendingDialog(
            message: String,
            context: Context
        ): AlertDialog {
            val inflater = LayoutInflater.from(context)
            val waitForReadyView =
                inflater.inflate(R.layout.setup_grow_internet_dialog, null)
            waitForReadyView.layoutParams =
                LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)

            val loadingLayout =
                waitForReadyView.findViewById<RelativeLayout>(R.id.loadingLayout)
            val statusLayout =
                waitForReadyView.findViewById<LinearLayout>(R.id.statusLayout)
            statusLayout.visibility = View.GONE
            loadingLayout.visibility = View.VISIBLE
            waitForReadyView.findViewById<TextView>(R.id.progressTxt).text = message

            val waitForReadyDialog =
                AlertDialog.Builder(context).create()

            waitForReadyDialog.setCancelable(false)
            waitForReadyDialog.setCanceledOnTouchOutside(false)
            waitForReadyDialog.setView(waitForReadyView)
            waitForReadyDialog.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            waitForReadyDialog.show()
            return waitForReadyDialog
        }
    }
}

/*
 * Runs one-off operations on a BLE-connected P2 device: playing a find-me sound, enabling ADB,
 * configuring Wi-Fi, checking Wi-Fi and internet status, and registering the unit. Each public
 * entry point stores a pending flag along with its arguments and callback. If already connected it
 * calls the device client directly; otherwise it connects, and onP2DeviceConnected replays every
 * pending flag. Results arrive on the shared bleP2MethodCallback, which clears the matching flag
 * and notifies the caller on the UI thread. Wi-Fi setup is confirmed by re-polling the status and
 * then pinging the device over HTTP, and destroy() tears all of this down.
 */
package garlatec.parvel2app.wizards

import android.content.res.ColorStateList
import android.os.Handler
import android.util.Log
import android.widget.ImageButton
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.util.Locale
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.utils.PlaySoundConfigureWifiConnection
import garlatec.parvel2app.utils.bluetooth.BLEP2Client
import garlatec.parvel2app.utils.bluetooth.BLEP2MethodCallback
import garlatec.parvel2app.utils.bluetooth.P2ConnectivityActive

class ConfigureDevicePlayP2WifiCfgConnection(
    val activity: FragmentActivity,
    val deviceClient: BLEP2Client,
    val household: Household? = null
) : PlaySoundConfigureWifiConnection {

    private val tag = "cfgDeviceP2WifiCfgConn"

    /**
     * Volley queue used only for the HTTP ping that confirms the device is reachable over Wi-Fi;
     * it is stopped in destroy().
     */
    private val httpQueue: RequestQueue = Volley.newRequestQueue(activity)

    private var playSoundBtn: ImageButton? = null
    private var debugBtn: ImageButton? = null

    /**
     * Pending-operation flags. Each is set by its entry point, read by onP2DeviceConnected to
     * replay the call after a connect, and cleared by the matching result handler or on
     * disconnect.
     */
    private var playFindMeSound = false
    private var setupWifi = false
    private var enableADB = false
    private var checkWifiInternetStatus = false
    private var registerUnit = false

    private var wifiStatusCallback: CheckP2InternetConnectionCallback? = null
    private var setupWifiCallback: SetupWifiP2Callback? = null

    /**
     * Counts delayed status re-polls during Wi-Fi setup; it is reset per setup attempt and polling
     * stops once it reaches 5.
     */
    private var wifiStatusChecks = 0
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this object must
     * be created on a thread that has one.
     */
    private val mHandler = Handler()
    /**
     * SSID and password are kept so onP2DeviceConnected can issue setupWifi after connecting; its
     * !! relies on beginConfigureWifiConnection having set both first.
     */
    var wifiConfigureSSID: String? = null
    private var wifiConfigurePassword: String? = null

    private var registerUnitP2Callback: RegisterUnitP2Callback? = null
    /**
     * Registration arguments are held for the same deferred replay after a connect.
     */
    private var deviceIdToRegister: String? = null
    private var householdToRegister: Household? = null

    /**
     * Changed only by onP2DeviceConnected and onP2DeviceDisconnected; decides whether entry points
     * call the client directly or connect first.
     */
    var isConnected: Boolean = false

    override fun playFindMeSound(playButton: ImageButton) {
        connectAndPlaySound(playButton)
    }

    override fun enableADB(debugBtn: ImageButton) {
        // Kept so restoreDebugBtn can re-enable the button later; restoreDebugBtn dereferences it
        // with !!.
        this.debugBtn = debugBtn
        activity.runOnUiThread {
            ImageViewCompat.setImageTintList(
                debugBtn, ColorStateList.valueOf(
                    activity.getColor(R.color.colorWhite)
                )
            )
            // Shows a progress animation and disables the button until the request has been
            // issued, so repeated taps cannot start another one.
            debugBtn.setImageResource(R.drawable.custom_progress_animation)
            debugBtn.isEnabled = false
        }
        enableADB = true
        if (!isConnected)
            deviceClient.connect(bleP2MethodCallback)
        else {
            // No ADB result callback is awaited, so the button is restored as soon as the call is
            // issued.
            deviceClient.enableADB()
            restoreDebugBtn()
        }
    }

    /**
     * The UI change is posted to the main thread, but the flag is cleared at once on the calling
     * thread.
     */
    private fun restoreDebugBtn() {
        activity.runOnUiThread {
            debugBtn!!.setImageResource(R.drawable.ic_link)
            debugBtn!!.isEnabled = true
        }
        enableADB = false
    }

    fun beginConfigureWifiConnection(
        ssid: String,
        wifiPassword: String,
        callback: SetupWifiP2Callback
    ) {
        // Resetting the counter gives each setup attempt a fresh budget of five re-polls.
        wifiStatusChecks = 0
        setupWifiCallback = callback
        setupWifi = true
        wifiConfigureSSID = ssid
        wifiConfigurePassword = wifiPassword
        if (!isConnected)
            deviceClient.connect(bleP2MethodCallback)
        else
            deviceClient.setupWifi(ssid, wifiPassword, household?.id)
    }


    /**
     * The result is reported from onGetWifiStatusOK, onGetWifiStatusFailed or a disconnect.
     */
    fun checkWifiInternetConnection(callback: CheckP2InternetConnectionCallback) {
        checkWifiInternetStatus = true
        wifiStatusCallback = callback
        if (!isConnected)
            deviceClient.connect(bleP2MethodCallback)
        else
            deviceClient.getWifiStatus()
    }

    /**
     * The result is reported from onRegisterUnitOK, onRegisterUnitFailed, a general failure or a
     * disconnect.
     */
    fun registerUnit(
        household: Household,
        deviceId: String,
        callback: RegisterUnitP2Callback
    ) {
        householdToRegister = household
        deviceIdToRegister = deviceId
        registerUnit = true
        registerUnitP2Callback = callback
        if (!isConnected)
            deviceClient.connect(bleP2MethodCallback)
        else
            deviceClient.registerUnit(household, deviceId)

    }

    private fun connectAndPlaySound(playButton: ImageButton) {
        playFindMeSound = true
        playSoundBtn = playButton
        // The button shows a sound-waves icon and stays disabled until the play result, a failure
        // or a disconnect restores it.
        activity.runOnUiThread {
            ImageViewCompat.setImageTintList(
                playSoundBtn!!, ColorStateList.valueOf(
                    activity.getColor(R.color.colorWhite)
                )
            )
            playSoundBtn!!.setImageResource(R.drawable.ic_sound_waves)
            playSoundBtn!!.isEnabled = false
        }
        if (!isConnected)
            deviceClient.connect(bleP2MethodCallback)
        else
            deviceClient.playFindMeSound()
    }

    /**
     * One callback object serves every operation. Because several flags can be set at once, a
     * single device event may notify more than one caller.
     */
    private val bleP2MethodCallback: BLEP2MethodCallback = object : BLEP2MethodCallback {

        // The flags are left set here, except that a registration failure is reported once; only the
        // disconnect path and the individual result handlers clear them.
        fun showExecutionFailed() {
            if (checkWifiInternetStatus && wifiStatusCallback != null)
                ThreadUtils.runOnUiThread { wifiStatusCallback!!.onFetchStatusFailed() }
            if (setupWifi && setupWifiCallback != null)
                ThreadUtils.runOnUiThread { setupWifiCallback!!.onSetupFailed() }
            if (playFindMeSound)
                restorePlayFindMeSoundButtonImage()
            if (enableADB)
                restoreDebugBtn()
            // The flag is cleared before posting, so a following disconnect does not report the
            // same registration failure again.
            if (registerUnit && registerUnitP2Callback != null) {
                registerUnit = false
                ThreadUtils.runOnUiThread { registerUnitP2Callback!!.onFailed() }
            }
        }

        override fun onGeneralFailure() {
            Log.e(tag, "Received method execution failure from ${deviceClient.device.address}")
            showExecutionFailed()
        }

        // The failure is reported exactly as in onGeneralFailure, then a dialog uses the restart
        // message as both its upper-cased title and its body.
        override fun onDeviceRebootRequired() {
            onGeneralFailure()
            ThreadUtils.runOnUiThread {
                val dialog = CustomDialog()
                dialog.setConfirmButtonText(activity.getString(R.string.ok_label))
                dialog.setErrorTitle(activity.getString(R.string.device_restart_required).toUpperCase(Locale.ROOT))
                dialog.setErrorMessage(activity.getString(R.string.device_restart_required))
                dialog.show(activity.supportFragmentManager, "device_reboot_required")
            }
        }

        override fun onUnregisterUnitOK() {
        }

        override fun onUnregisterUnitFailed() {
        }

        // Only the setup flag is cleared here; a pending status check stays pending.
        override fun onSetupWifiFailed() {
            Log.e(tag, "Received onSetupWifiFailed from ${deviceClient.device.address}")
            setupWifi = false
            if (setupWifiCallback != null)
                ThreadUtils.runOnUiThread { setupWifiCallback!!.onSetupFailed() }
        }

        override fun onGetWifiStatusOK(bleP2ConnectivityActive: List<P2ConnectivityActive>, ip: String?) {
            // The device counts as online only when both WIFI and INTERNET are reported; otherwise
            // the code either re-polls or gives up.
            if (!bleP2ConnectivityActive.contains(P2ConnectivityActive.WIFI) || !bleP2ConnectivityActive.contains(
                    P2ConnectivityActive.INTERNET
                )
            ) {
                // call repeatedly fetch wifi status until a timeout
                if (setupWifi && wifiStatusChecks < 5) {
                    mHandler.postDelayed(
                        {
                            wifiStatusChecks += 1
                            deviceClient.getWifiStatus()
                        },
                        4000
                    )
                } else {
                    Log.v(
                        tag,
                        "P2 device ${deviceClient.device.address} wifi configuration failed, responded with status:"
                    )
                    bleP2ConnectivityActive.forEach {
                        Log.v(tag, "P2 device responded with wifiStatus ${it.name}")
                    }
                    // Both callers are notified if both a status check and a setup were pending.
                    if (checkWifiInternetStatus && wifiStatusCallback != null) {
                        checkWifiInternetStatus = false
                        ThreadUtils.runOnUiThread { wifiStatusCallback!!.onStatusReceived(bleP2ConnectivityActive) }
                    }
                    if (setupWifi && setupWifiCallback != null) {
                        setupWifi = false
                        ThreadUtils.runOnUiThread { setupWifiCallback!!.onStatusReceived(bleP2ConnectivityActive) }
                    }
                }
            } else {
                // Both WIFI and INTERNET are present, so reachability is confirmed with an HTTP
                // GET to port 10200 on the IP the device reported.
                Log.v(
                    tag,
                    "P2 device ${deviceClient.device.address} wifi configuration successful, device ip: $ip"
                )
                // ping the device over wifi to confirm it is reachable
                val pingRequest = StringRequest(
                    Request.Method.GET,
                    "http://$ip:10200/currentSysInfo",
                    { response ->
                        Log.v(
                            tag,
                            "P2 device ${deviceClient.device.address} wifi ping successful, response:$response"
                        )
                        // On a successful ping the second argument true is passed alongside the
                        // connectivity list.
                        if (checkWifiInternetStatus && wifiStatusCallback != null) {
                            checkWifiInternetStatus = false
                            ThreadUtils.runOnUiThread {
                                wifiStatusCallback!!.onStatusReceived(
                                    bleP2ConnectivityActive,
                                    true
                                )
                            }
                        }
                        if (setupWifi && setupWifiCallback != null) {
                            setupWifi = false
                            ThreadUtils.runOnUiThread {
                                setupWifiCallback!!.onStatusReceived(
                                    bleP2ConnectivityActive,
                                    true
                                )
                            }
                        }
                    },
                    { error ->
                        Log.e(
                            tag,
                            "P2 device ${deviceClient.device.address} wifi ping failed, cause: ${error.cause} message: ${error.message}"
                        )
                        // Because of the else-if, a pending status check is reported from this
                        // error path only when no setup is pending.
                        if (setupWifi && setupWifiCallback != null) {
                            setupWifi = false
                            ThreadUtils.runOnUiThread { setupWifiCallback!!.onStatusReceived(bleP2ConnectivityActive) }
                        }
                        else if (checkWifiInternetStatus && wifiStatusCallback != null) {
                            checkWifiInternetStatus = false
                            ThreadUtils.runOnUiThread { wifiStatusCallback!!.onStatusReceived(bleP2ConnectivityActive) }
                        }
                    })
                httpQueue.add(pingRequest)
            }
        }

        // Fetching the status failed, so each pending status check and setup is reported as failed
        // and its flag cleared.
        override fun onGetWifiStatusFailed() {
            Log.e(
                tag,
                "Received onGetWifiStatusFailed from P2 device ${deviceClient.device.address} "
            )
            if (checkWifiInternetStatus && wifiStatusCallback != null) {
                checkWifiInternetStatus = false
                ThreadUtils.runOnUiThread { wifiStatusCallback!!.onFetchStatusFailed() }
            }
            if (setupWifi && setupWifiCallback != null) {
                setupWifi = false
                ThreadUtils.runOnUiThread { setupWifiCallback!!.onSetupFailed() }
            }
        }

        // Setup is accepted over BLE, but the outcome is decided by the status poll, so the flow
        // continues in onGetWifiStatusOK.
        override fun onSetupWifiOK() {
            Log.v(tag, "Received onSetupWifiOK from P2 device ${deviceClient.device.address} ")
            deviceClient.getWifiStatus()
        }

        override fun onRegisterUnitOK() {
            registerUnit = false
            Log.v(tag, "Received onRegisterUnitOK from ${deviceClient.device.address}")
            if (registerUnitP2Callback != null) {
                ThreadUtils.runOnUiThread { registerUnitP2Callback!!.onSuccess() }
            }
        }

        override fun onRegisterUnitFailed() {
            registerUnit = false
            Log.e(tag, "Received onRegisterUnit FAILED from ${deviceClient.device.address}")
            if (registerUnitP2Callback != null) {
                ThreadUtils.runOnUiThread { registerUnitP2Callback!!.onFailed() }
            }
        }

        // Every pending operation is replayed in a fixed order. ADB has no result callback, so its
        // flag is cleared and the button restored right away.
        override fun onP2DeviceConnected() {
            isConnected = true
            Log.v(tag, "Received onP2DeviceConnected from ${deviceClient.device.address}")
            if (setupWifi) deviceClient.setupWifi(
                wifiConfigureSSID!!,
                wifiConfigurePassword!!,
                household?.id
            )
            if (playFindMeSound) deviceClient.playFindMeSound()
            if (checkWifiInternetStatus) deviceClient.getWifiStatus()
            if (registerUnit) deviceClient.registerUnit(householdToRegister!!, deviceIdToRegister!!)
            if (enableADB) {
                enableADB = false
                deviceClient.enableADB()
                restoreDebugBtn()
            }
        }

        // Puts back the white tint and the speaker icon, and re-enables the button that
        // connectAndPlaySound disabled.
        private fun restorePlayFindMeSoundButtonImage() {
            activity.runOnUiThread {
                ImageViewCompat.setImageTintList(
                    playSoundBtn!!,
                    ColorStateList.valueOf(activity.getColor(R.color.colorWhite))
                )
                playSoundBtn!!.setImageResource(R.drawable.ic_speaker)
                playSoundBtn!!.isEnabled = true
            }
        }

        // Success and failure both just end the pending sound and restore the button.
        override fun onPlaySoundOK() {
            playFindMeSound = false
            restorePlayFindMeSoundButtonImage()
        }

        override fun onPlaySoundFailed() {
            playFindMeSound = false
            restorePlayFindMeSoundButtonImage()
        }

        override fun onP2DeviceDisconnected() {
            Log.e(tag, "Received onP2DeviceDisconnected from ${deviceClient.device.address}")
            isConnected = false
            // Failure is reported while the flags are still set. enableADB is cleared inside by
            // restoreDebugBtn, and the rest are cleared below.
            showExecutionFailed()
            registerUnit = false
            playFindMeSound = false
            setupWifi = false
            checkWifiInternetStatus = false
        }
    }


    /**
     * Removing all callbacks and messages drops any queued status re-polls, so none fire after
     * teardown.
     */
    override fun destroy() {
        if (isConnected) deviceClient.disconnect()
        mHandler.removeCallbacksAndMessages(null)
        httpQueue.stop()
    }
}

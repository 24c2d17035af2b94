/*
 * Runs the main screen after login: it reads campaign parameters from a dynamic link, sends
 * logged-out users to the login screen, and starts and binds the sleep-session service. Once
 * bound, the service is configured with the user's settings and the known devices it reports as
 * online are marked connected. It then wires bottom navigation and rebuilds the current screen
 * when the service reports outside changes. On destroy the binding is dropped, and the service is
 * stopped only when no sleep session is active.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.instacart.library.truetime.TrueTime
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import garlatec.parvel2app.ActivityCallback
import garlatec.parvel2app.Config
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.SettingsManager
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceBoundCallback
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.UnhandledExceptionHandler

class MainActivity : AppCompatActivity(), ActivityCallback {
    private val tag = "MainAct"
    private var settingsMgr: SettingsManager? = null
    /**
     * Becomes false only at the end of onCreate, so it stays true if onCreate returned early to go
     * to login.
     */
    var isActivityStarting = true
    /**
     * Order matters: the link listener is registered before the login check, so attribution is
     * recorded even when the user is sent to login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Dynamic link attribution parameters
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }

                if (deepLink != null) {
                    // These hold the plain parameter value: "?utm_source=x" gives "x",
                    // and a missing parameter gives "".
                    val utm_source = deepLink.getQueryParameter("utm_source") ?: ""
                    val utm_medium = deepLink.getQueryParameter("utm_medium") ?: ""
                    val utm_campaign = deepLink.getQueryParameter("utm_campaign") ?: ""

                    // The attribution is stored in the singleton first, so both events below log
                    // the same bundle; nothing is logged when the intent carries no link.
                    MySingleton.attributionSource =
                        MySingleton.Companion.AttributionSource(utm_source, utm_medium, utm_campaign)

                    // Create campaign event
                    MySingleton.firebaseAnalytics.logEvent(
                        "campaign_details",
                        MySingleton.attributionSource?.bundle
                    )

                    // Create app_open event
                    MySingleton.firebaseAnalytics.logEvent(
                        FirebaseAnalytics.Event.APP_OPEN,
                        MySingleton.attributionSource?.bundle
                    )

                }
            }
            .addOnFailureListener(this) { e ->
                Log.w(tag, "getDynamicLink:onFailure", e)
            }

        //Check whether user is logged in or not and redirect to login page.
        if (MySingleton.usrConfigInfo == null) {
            // The false argument means no offline-mode extra is added, unlike gotoLogin's default.
            gotoLogin(false)
            return
        }

        // Installed only for logged-in users, after the redirect check.
        Thread.setDefaultUncaughtExceptionHandler(UnhandledExceptionHandler(this, this.javaClass))

        //Start service
        val serviceIntent = Intent(this, SleepSessionService::class.java)
        // Passes any "Bundle" extra from the launching intent on to the service.
        if (intent.hasExtra("Bundle")){
            serviceIntent.putExtra("Bundle", intent.getBundleExtra("Bundle"))
        }
        //Don't start same again if the mBoundService is attached.
        if (mBoundService == null) {
            // Starting the service as well as binding it keeps it alive after unbinding, until
            // stopService is called in doUnbindService.
            startService(serviceIntent)
            doBindService()
        } else
            doBindService()

        settingsMgr =
            SettingsManager(Config.getSharedPreferences(this))


        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        val view: View? = window?.currentFocus
        // The keyboard is hidden only when a focused view with a window token exists; otherwise
        // there is nothing to hide.
        if (view?.windowToken != null)
            imm.hideSoftInputFromWindow(view.windowToken, 0)

        if (TrueTime.isInitialized()) {
            val trueTimeNow = Date(TrueTime.now().time)
            val systemTimeNow = System.currentTimeMillis()
            // Integer division gives whole minutes, truncated toward zero: 179,999 ms of drift
            // gives 2 and shows no dialog, while 180,000 ms gives 3 and shows it.
            val diff = abs((trueTimeNow.time - systemTimeNow) / 60000)
            if (diff > 2) {
                val dialog = CustomDialog()
                dialog.errorTitle = getString(R.string.time_settings_issue).uppercase(Locale.ROOT)
                dialog.errorMessage = getString(R.string.wrong_date_and_time_configuered)
                dialog.confirmButtonText = getString(R.string.ok_label)
                dialog.show(supportFragmentManager, "timeIncorrect")
            }

        }

        // Setup Navigation
        val navView: BottomNavigationView = findViewById(R.id.bottom_navigation)
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        navView.setupWithNavController(navController)
        // Reached only when every earlier step ran without returning early.
        isActivityStarting = false
    }

    override fun onResume() {
        super.onResume()
        // If no household has any active child, the user is sent to add one and this activity
        // closes.
        if (MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.isEmpty()) {
            val addChildIntent = Intent(this, AddChildActivity::class.java)
            startActivity(addChildIntent)
            finish()
        }
    }

    private fun doBindService() {
        val serviceIntent = Intent(this, SleepSessionService::class.java)
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Kept as a property so the same instance is passed to both bindService and unbindService.
     */
    val mConnection = object : ServiceConnection {
        @SuppressLint("SetTextI18n")
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder must implement SleepSessionServiceCallback, or this cast throws.
            mBoundService = service as SleepSessionServiceCallback
            if (MySingleton.usrConfigInfo != null) {
                // Hands the config and this activity to the service as its callback;
                // setActivityCallback(null) in doUnbindService undoes this.
                mBoundService!!.startupConfigureService(MySingleton.usrConfigInfo!!, this@MainActivity)
                //Mark every known device that the service already reports as online as connected.
                val onlineDevices = mBoundService!!.onlineDevices
                val devicesFoundTotal = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }
                // Matches devices by id, so a device object here is updated even when the service
                // holds a different instance with the same id.
                val devicesToSetDisconnected = devicesFoundTotal.filter { device ->
                    onlineDevices.any { it.id == device.id }
                }
                devicesToSetDisconnected.forEach { it.deviceStatus = DeviceStatus.CONNECTED }
            } else {
                QoSLogger.logError(
                    this@MainActivity,
                    tag,
                    "usrConfigInfo was null when service was binded in main"
                )
            }
            // Runs after configuration, even when the config was null, so listeners are told the
            // service is bound in either case.
            serviceBoundCallback?.onServiceBound()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBoundService = null
        }
    }


    /**
     * With active sessions the service keeps running and searching, and mBoundService keeps its
     * reference. With none, or with no user config, device search stops, the service is stopped
     * and the reference is cleared.
     */
    fun doUnbindService() {
        if (mBoundService != null) {
            val userConfig = MySingleton.usrConfigInfo
            var activeSessions: List<SleepSession> = listOf() //Assume no active sessions
            if (userConfig != null) {
                activeSessions = mBoundService!!.getActiveSleepSessions(userConfig)
                if (activeSessions.isEmpty())
                    mBoundService!!.stopDeviceSearch()
            }
            mBoundService!!.setActivityCallback(null)
            unbindService(mConnection)
            //Only terminate the service if there are no more active sessions.
            if (activeSessions.isEmpty()) {
                stopService(Intent(this, SleepSessionService::class.java))
                mBoundService = null
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared on disconnect or when doUnbindService stops the
     * service.
     */
    var mBoundService: SleepSessionServiceCallback? = null
    /**
     * Invoked from onServiceConnected each time the service binds.
     */
    var serviceBoundCallback: SleepSessionServiceBoundCallback? = null
    /**
     * Each flag adds its extra only when set. With the defaults, the intent carries
     * OFFLINE_MODE_KEY=true and no other extras, and this activity is finished so back does not
     * return to it.
     */
    fun gotoLogin(disableOfflineMode: Boolean = true, showCreateAccount: Boolean = false, loginWithEmail: String? = null) {
        val intent = Intent(this, LoginActivity::class.java)
        if (disableOfflineMode)
            intent.putExtra("OFFLINE_MODE_KEY", true)
        if (showCreateAccount)
            intent.putExtra("SHOW_CREATE_ACCOUNT_KEY", true)

        if (loginWithEmail != null)
            intent.putExtra("LOGIN_USING_EMAIL", loginWithEmail)

        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, but does nothing if the service never bound.
        doUnbindService()
    }

    /**
     * Of the service events, only an external session start and an external config update act on
     * this activity; the others are empty here.
     */
    override fun onAlarmEventReceived(child: Child) {
    }

    override fun onMovementDetected(device: Device) {
    }

    override fun onSoundDetected(device: Device) {
    }

    override fun stopSleepSessionUI(child: Child) {
    }

    override fun onTemperatureRead(device: Device, temp: Double) {
    }


    override fun showDeviceOnline(device: Device) {
    }


    override fun showDeviceOffline(device: Device) {
    }

    override fun showDeviceSearching(device: Device) {
    }

    override fun showDeviceUnavailable(device: Device){
    }

    override fun onExternalSleepSessionStarted(child: Child) {
        refreshCurrentFragment()
    }

    override fun newDeviceConnectionDataReceived(connectionData: ConnectionData) {
    }

    override fun onUserConfigExternallyUpdated(userConfigInfo: UserConfigInfo) {
        // The check reads the singleton's current config, not the passed userConfigInfo. When the
        // first household has an account email, the login screen opens with that email prefilled.
        if (MySingleton.usrConfigInfo?.userInfo?.cognitoSub == "TEMP_CONGNITO_SUBID" &&
            MySingleton.usrConfigInfo?.households?.firstOrNull()?.accountEmail != null) {
            this.gotoLogin(true, false,
                loginWithEmail = MySingleton.usrConfigInfo?.households?.firstOrNull()?.accountEmail)
        } else
            refreshCurrentFragment()
    }

    override fun onSoundStreamingStarted(device: Device) {
    }

    override fun onSoundStreamingStartedFromNotification(device: Device) {
    }

    override fun onSoundStreamingStopped(device: Device) {
    }

    override fun onBluetoothEnabled() {
    }

    override fun onBluetoothDisabled() {
    }

    override fun notifyRecyclerViewDataSetChanged() {
    }

    private fun refreshCurrentFragment() {
        // Pops the top destination, then navigates back to the fragment id that SettingsManager
        // last saved, which rebuilds that screen with fresh data. settingsMgr must already be set,
        // which happens only after onCreate passes the login check.
        val currFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        currFragment.navController.popBackStack()

        val activeFragmentId = settingsMgr!!.latestFragmentIdActive
        // With no saved id, the pop is all that happens, leaving the previous destination shown.
        if (activeFragmentId != null) {
            try {
                currFragment.navController.navigate(activeFragmentId)
            } catch (e: IllegalArgumentException) {
                Log.e(tag, "Tried to navigate to non-existing fragment!", e)
                // navigate throws IllegalArgumentException when the saved id is not a valid
                // destination, so the home screen is used instead.
                currFragment.navController.navigate(R.id.homeFragment)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only intents carrying notificationIntentExtra go to the monitor screen; other new
        // intents change nothing.
        if (intent != null && intent.hasExtra("notificationIntentExtra")) {
            val currFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            currFragment.navController.navigate(R.id.monitorFragment)
        }
    }
}

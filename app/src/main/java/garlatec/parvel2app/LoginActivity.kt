/*
 * Splash and login screen that starts the AWS mobile client when online and routes the user to the
 * main screen, the add-child screen or the no-account login. If a signed-in user's cached info
 * matches the AWS username, it fetches a measure session for each cached active child in parallel.
 * Each prefetch is counted, so the last success or the first failure opens the main screen once,
 * guarded by mainLoaded. Otherwise startApplicationWithUserInfo loads the cached or the latest
 * user config, and syncSleepLogsMeasureSessionsAndStartApp fetches sessions synchronously. Every
 * launch goes through loadMainWithUserConfigInfoAndMeasureSessions, which plays the logo
 * crossfade, stores the config in MySingleton and routes after a delay.
 */
package garlatec.parvel2app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserState
import com.amazonaws.mobile.client.UserStateDetails
import com.instacart.library.truetime.TrueTime

import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.UnhandledExceptionHandler
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.WiFiUtils
import garlatec.parvel2app.utils.account.LoginUtil
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class LoginActivity : FragmentActivity() {

    private var context: Context? = null

    /**
     * Built in onCreate from the shared preferences returned by Config, before SignInHandler is
     * created, because the handler receives it.
     */
    private lateinit var settingsMgr: SettingsManager

    /**
     * Small logo that startAnimation makes visible and fades in while the large logo fades out;
     * nullable because both come from findViewById.
     */
    private var imageViewLohoSmall: ImageView? = null
    private var imageViewLogo: ImageView? = null

    /**
     * Set by the cached-config callback in onCreate or by syncSleepLogsMeasureSessionsAndStartApp;
     * measureSessionFetchCallback dereferences it with !!, so it must be assigned before any fetch
     * callback can run.
     */
    private var userConfigInfo: UserConfigInfo? = null
    /**
     * Number of prefetches started; the whole batch is added before the first fetch is issued.
     */
    @Volatile var measureSessionsFetchInitiated = 0
    /**
     * Incremented only on success; a failure launches directly instead.
     */
    @Volatile var measureSessionsFetchDone = 0

    /**
     * Accumulates every non-null session from successful callbacks, including sessions of children
     * outside the first household.
     */
    var listOfMeasureSessionsPrefetched: ArrayList<MeasureSession> = ArrayList()

    /**
     * Ensures the callback path starts the main screen at most once, whether the trigger is the
     * last success or a failure.
     */
    @Volatile var mainLoaded = false

    /**
     * Starts true and is cleared whenever no prefetch will be issued; its value is handed to
     * SignInHandler.onUserSignedIn to signal that the callback, not the synchronous path, will
     * launch main.
     */
    @Volatile var asyncMeasureSessionStarted = true

    var signInHandler : SignInHandler? = null

    private val tag = "LoginAct"

    /**
     * Shared by the parallel prefetch in onCreate and by the synchronous fetch in
     * syncSleepLogsMeasureSessionsAndStartApp.
     */
    private val measureSessionFetchCallback = object : AWSDynamoDBAsyncFetchCallback<MeasureSession> {
        override fun onSuccessful(result: MeasureSession?) {
            result?.let { listOfMeasureSessionsPrefetched.add(it) }
            measureSessionsFetchDone += 1

            // Example: three active children give initiated = 3; the first two successes leave
            // done at 1 and 2, and the third makes them equal, so main is launched.
            if (measureSessionsFetchInitiated == measureSessionsFetchDone && !mainLoaded) {
                mainLoaded = true
                // Only sessions whose childId belongs to an active child of the first household
                // are passed on. Example: sessions for child A (household 1) and child B
                // (household 2) leave only A's.
                loadMainWithUserConfigInfoAndMeasureSessions(userConfigInfo!!,
                        userConfigInfo!!.households.first().let { listOfMeasureSessionsPrefetched.filter { m -> it.activeChildList.any { c -> c.id == m.childId } } })
            }
        }

        // A single failed fetch launches main at once with no sessions; later successes then see
        // mainLoaded set and only add to the list.
        override fun onFailure(exception: Exception) {
            val err = "Could not fetch measure session on login."
            QoSLogger.logException(this@LoginActivity, tag, err, exception)
            Log.e(tag, err, exception)
            if (!mainLoaded) {
                mainLoaded = true
                loadMainWithUserConfigInfoAndMeasureSessions(userConfigInfo!!, emptyList())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        /**
         * Read launch options from the intent
         */
        val offlineMode = intent.getBooleanExtra(offlineModeIntentKey, false)
        val createNewAcc = intent.getBooleanExtra(createAccountIntentKey, false)
        // Null when the extra is absent; passed to SignInHandler unchanged.
        val loginUsingEmailKey = if(intent.getStringExtra(loginUsingEmailKey)!=null) intent.getStringExtra(loginUsingEmailKey) else null

        // Catch unknown errors
        Thread.setDefaultUncaughtExceptionHandler(UnhandledExceptionHandler(this, this.javaClass))

        // Get references to relevant view objects
        getViewId()

        this.context = applicationContext

        /**
         * Setup settings manager
         */
        val prefs = Config.getSharedPreferences(this)
        settingsMgr = SettingsManager(prefs)

        // Receives the launch flags read above, and later the signed-in or signed-out outcome of
        // AWS initialization.
        signInHandler = SignInHandler(this, this, offlineMode, createNewAcc, settingsMgr, loginUsingEmailKey)

        /**
         * Only need to try to initialize AWS is there is internet connection.
         */
        if (WiFiUtils.isConnectedToInternet(this)) {

            Log.v(tag, "Connected to internet, initialize aws")

            // The callback decides between signed-in, signed-out and offline start. The TrueTime
            // setup inside it runs only while still connected.
            AWSMobileClient.getInstance().initialize(this, object : Callback<UserStateDetails> {
                override fun onResult(userStateDetails: UserStateDetails?) {
                    Log.v(tag, "AWS initialized")
                    if (WiFiUtils.isConnectedToInternet(this@LoginActivity)) {
                        try {
                            Log.v(tag, "Initialize TrueTime")
                            // The NTP host comes from the "NtpServer" entry of the AWS JSON
                            // config, with Config.NTP_SERVER as fallback; any exception is
                            // swallowed so time sync cannot block login.
                            TrueTime.build().initialize(AWSConfigUtil.getJSONConfig(this@LoginActivity).optString("NtpServer", Config.NTP_SERVER))
                        } catch (t: Exception) {
                            // TrueTime initialization failures are ignored
                        }

                    }

                    // Missing details count as not signed in.
                    val signedIn = userStateDetails != null && userStateDetails.userState == UserState.SIGNED_IN

                    if (signedIn) {

                        Log.v(tag, "AWS Signed in")

                        // Launch measure session fetch at the same time as family is fetched
                        if(CacheUtil.localUserInfoExists(this@LoginActivity)) {

                            Log.v(tag, "Cached user info exists")

                            CacheUtil.getLocalUserInfo(this@LoginActivity).let {
                                // The cached user must match the current AWS username, ignoring
                                // case; otherwise a different account's cached household would
                                // drive the prefetch.
                                if (it.email != null && it.email!!.equals(AWSMobileClient.getInstance().username, ignoreCase = true)) {

                                    Log.v(tag, "Use cached household to fetch measure sessions")

                                    // Fetch cached user config
                                    CacheUtil.getLocalCachedUserConfig(this@LoginActivity, it, object : AWSDynamoDBUserConfigInfoCallback {
                                        override fun onCompleted(userConfigInfo: UserConfigInfo) {

                                            this@LoginActivity.userConfigInfo = userConfigInfo

                                            // Active children are collected across all households,
                                            // while the launch filter in the callback keeps only
                                            // the first household's. Example: households with 2
                                            // and 1 active children start 3 fetches.
                                            userConfigInfo.households.flatMap { it.activeChildList }.let {
                                                // no active child cached: no prefetch started, so the start may not wait for one
                                                if (it.isEmpty()) asyncMeasureSessionStarted = false
                                                // Every fetch is counted before any of them starts, so
                                                // all fetches are already counted when a callback
                                                // compares the two counters.
                                                measureSessionsFetchInitiated += it.size
                                                for (child in it) {
                                                    AWSDynamoUtils.getExistingMeasureSession(child, measureSessionFetchCallback)
                                                }
                                            }

                                            Log.v(tag, "Started fetching measure sessions based on cached household")
                                        }

                                        // Only logged; no launch is triggered from here, so
                                        // start-up continues through signInHandler.
                                        override fun onFailure(exception: Exception) {
                                            val err = "Could not fetch cached userInfo on login."
                                            QoSLogger.logException(this@LoginActivity, tag, err, exception)
                                            Log.e(tag, err, exception)
                                        }
                                    })

                                } else {
                                    asyncMeasureSessionStarted = false
                                }
                            }
                        } else {
                            asyncMeasureSessionStarted = false
                        }

                        Log.v(tag, "Starting onUserSignedIn procedure")

                        // Passes the flag as it stands at this moment.
                        signInHandler!!.onUserSignedIn(AWSMobileClient.getInstance().username, asyncMeasureSessionStarted)

                    } else {
                        Log.v(tag, "AWS Sign in failed")
                        asyncMeasureSessionStarted = false
                        signInHandler!!.onUserSignedOut()
                    }
                }

                // AWS initialization failed: TrueTime is still attempted when online, then the app
                // falls back to the no-account flow.
                override fun onError(e: Exception?) {
                    Log.v(tag, "AWS Initialize error, start offline mode")

                    if (WiFiUtils.isConnectedToInternet(this@LoginActivity)) {
                        try {
                            TrueTime.build().initialize(AWSConfigUtil.getJSONConfig(this@LoginActivity).optString("NtpServer", Config.NTP_SERVER))
                        } catch (t: Exception) {
                            // TrueTime initialization failures are ignored
                        }

                    }

                    if (e != null) {
                        QoSLogger.logException(this@LoginActivity, tag, "Could not initialize awsMobileClient.", e)
                    }

                    // Same fallback as the offline branch below.
                    LoginUtil.handleNoAccountAWSLogin(this@LoginActivity)

                }
            })
        } else {
            Log.v(tag, "No internet connection, start offline mode")
            // Without a connection AWS is never initialized; only the no-account flow runs.
            LoginUtil.handleNoAccountAWSLogin(this)
        }

    }

    /**
     * Get references to relevant activity_login objects
     */
    fun getViewId() {
        // Either reference stays null if the layout lacks the id; startAnimation tolerates that
        // through safe calls.
        imageViewLogo = findViewById(R.id.iv_logo)
        imageViewLohoSmall = findViewById(R.id.iv_logo_small)
    }

    /**
     * Set user configuration information and create bundle to pass to main activity
     *
     * @param userConfigInfo UserConfigInfo object
     * @return populated bundle
     */
    private fun preMain(userConfigInfo: UserConfigInfo): Bundle {

        // preMain can be reached from fetch callbacks off the main thread, so the view animation
        // is posted to the UI thread.
        runOnUiThread {
            startAnimation()
        }

        // Pass information to upcoming activities
        MySingleton.setUsrConfigInfo(userConfigInfo)

        // populate bundle and pass to sub activity
        val extras = Bundle()
        // Stored under "UserConfigInfo" inside the bundle that later travels as the "Bundle" extra
        // of the MainActivity intent.
        extras.putParcelable("UserConfigInfo", userConfigInfo)

        return extras
    }

    /**
     * Call prepare main and add measureSessions if available to
     * extras. Then launch upcoming activity.
     * @param userConfigInfo UserConfigInfo object
     * @param measureSessions list of MeasureSessions, added to extras if not empty
     */
    fun loadMainWithUserConfigInfoAndMeasureSessions(userConfigInfo: UserConfigInfo, measureSessions: List<MeasureSession>) {

        // Starts the logo animation and publishes the config to MySingleton before routing is
        // scheduled.
        val extras = preMain(userConfigInfo)

        if (measureSessions.isNotEmpty()) {
            // Added only when non-empty, so the receiving activity must treat a missing
            // "MeasureSessions" entry as no sessions.
            extras.putParcelableArray("MeasureSessions", measureSessions.toTypedArray())
        }

        // Routing waits one and a half animation times so the crossfade can finish. For example,
        // an animation time of 1000 ms gives a 1500 ms delay.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                // A signed-in start may route twice (cached user info, then the Cognito details); the first one left.
                if (isFinishing) return

                // Only the first household decides. With active children there, the app goes to
                // MainActivity. With no household at all, one is created before adding a child. If
                // households exist but the first has no active child, the app goes straight to
                // AddChildActivity.
                if (userConfigInfo.households.isNotEmpty() && !userConfigInfo.households.first().activeChildList.isEmpty()){

                    // Create intent for new activity
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)

                    // Assign extras to upcoming activity
                    intent.putExtra("Bundle", extras)

                    // Launch new activity
                    startActivity(intent)

                    // Make sure we don't come back to this activity when user presses back button
                    finish()

                } else if(userConfigInfo.households.isEmpty()) {

                    // No household exists: create one, then continue to add child
                    CacheUtil.createHousehold(this@LoginActivity, userConfigInfo, object : AWSDynamoDBUserConfigInfoCallback {

                        // The updated config replaces the one published by preMain; the prepared
                        // bundle is not used on this path.
                        override fun onCompleted(updatedUserConfigInfo: UserConfigInfo) {
                            MySingleton.setUsrConfigInfo(updatedUserConfigInfo)
                            startAddChildActivity(this@LoginActivity)
                        }

                        override fun onFailure(exception: Exception) {
                            QoSLogger.logException(this@LoginActivity, tag, "Failed to create household in dynamoDB.", exception)
                            // If household creation fails, the user is sent back to the login UI.
                            LoginUtil.showLoginUI(this@LoginActivity)
                        }

                    })

                } else {
                    startAddChildActivity(this@LoginActivity)
                }

            }
        },  Config.SPLASH_LOGO_ANIMATION_TIME + Config.SPLASH_LOGO_ANIMATION_TIME/2)

    }

    /**
     * Requires at least one household, since first() throws on an empty list. Both callers only
     * call it after finding active children, which implies a household exists.
     */
    fun syncSleepLogsMeasureSessionsAndStartApp(userConfigInfo: UserConfigInfo, asyncFetchOfMeasureSessionsDone: Boolean) {
        val household = userConfigInfo.households.first()

        Log.v(tag, "Starting sync of sleep session logs")

        // Migrate and synchronize user events
        UserEventsUtil.migrateSynchronizeUserEvents(this, household)

        this.userConfigInfo = userConfigInfo

        // When a parallel prefetch was reported, this path only records the config;
        // measureSessionFetchCallback performs the launch once all fetches report back.
        if(asyncFetchOfMeasureSessionsDone) {

            Log.v(tag, "Skipping sync synchronously.. MainActivity will start from measureSessionFetchCallback!")

        } else {

            Log.v(tag, "Fetch of measure sessions not performed, starting new fetch of measure sessions")

            // Fetches one session per active child of the first household, blocking the calling
            // thread, and drops nulls before launching.
            loadMainWithUserConfigInfoAndMeasureSessions(userConfigInfo, household.activeChildList.map {
                AWSDynamoUtils.getExistingMeasureSessionSynchronously(it, measureSessionFetchCallback)
            }.filterNotNull())
        }
    }

    /**
     * Start application using UserInfo
     * @param userInfo UserInfo
     */
    fun startApplicationWithUserInfo(userInfo: UserInfo, asyncFetchOfMeasureSessionsDone: Boolean) {

        Log.v(tag, "Starting fetching latest household and userConfig")

        // A cached config is preferred, but it is used only if it has at least one active child
        // anywhere; otherwise the latest config is fetched from the database.
        if (CacheUtil.localUserInfoExists(this@LoginActivity)) {

            // If cached userConfig is found, use it instead
            CacheUtil.getLocalCachedUserConfig(this, userInfo, object : AWSDynamoDBUserConfigInfoCallback {
                override fun onCompleted(userConfigInfo: UserConfigInfo) {
                    Log.v(tag, "Household and userConfig fetch completed")

                    if (userConfigInfo.households.flatMap { it.activeChildList }.isNotEmpty()) {
                        syncSleepLogsMeasureSessionsAndStartApp(userConfigInfo, asyncFetchOfMeasureSessionsDone)
                    } else {
                        // If cached userConfig has no active children, fetch latest userConfig
                        fetchLatestUserConfigInfo(userInfo, asyncFetchOfMeasureSessionsDone)
                    }
                }

                override fun onFailure(exception: Exception) {
                    Log.v(tag, "Fetch latest household and userConfig failed!")
                    QoSLogger.logException(this@LoginActivity, tag, "Failed to get user config after login.", exception)
                    // A failure to read the cached config shows the login UI instead of falling
                    // back to the database fetch.
                    LoginUtil.showLoginUI(this@LoginActivity)
                }
            })

        } else {
            // If cached userConfig is not found, fetch latest userConfig
            fetchLatestUserConfigInfo(userInfo, asyncFetchOfMeasureSessionsDone)
        }
    }

    /**
     * Check latest userInfo and userConfig from database and start app
     * @param userInfo UserInfo
     */
    private fun fetchLatestUserConfigInfo(userInfo: UserInfo, asyncFetchOfMeasureSessionsDone: Boolean) {
        // Loads the latest config from the database; the same active-child check as the cached
        // path decides the next step.
        CacheUtil.getUserConfig(this, userInfo, object : AWSDynamoDBUserConfigInfoCallback {
            override fun onCompleted(userConfigInfo: UserConfigInfo) {
                if (userConfigInfo.households.flatMap { it.activeChildList }.isNotEmpty()) {
                    syncSleepLogsMeasureSessionsAndStartApp(userConfigInfo, asyncFetchOfMeasureSessionsDone)
                } else {
                    Log.v(tag, "No household exists in the account, starting app without household")
                    // With no active children, main is loaded with no sessions, and its routing
                    // then creates a household or opens the add-child screen.
                    loadMainWithUserConfigInfoAndMeasureSessions(userConfigInfo, emptyList())
                }
            }

            override fun onFailure(exception: Exception) {
                Log.v(tag, "Fetch latest household and userConfig failed!")
                QoSLogger.logException(this@LoginActivity, tag, "Failed to get user config after login.", exception)
                LoginUtil.showLoginUI(this@LoginActivity)
            }
        })
    }

    /**
     * Start AddChildActivity
     */
    private fun startAddChildActivity(currentActivity: Activity) {
        // Go to "Add child page" if user has no children
        val addChildIntent = Intent(currentActivity, AddChildActivity::class.java)
        currentActivity.startActivity(addChildIntent)
        // Finishing removes the login screen from the back stack, so Back does not return to the
        // splash.
        currentActivity.finish()
    }

    /***********
     * Config  *
     */

    companion object {
        /**
         * Intent extra keys read in onCreate to choose offline mode, account creation and a login
         * email.
         */
        const val offlineModeIntentKey = "OFFLINE_MODE_KEY"
        const val createAccountIntentKey = "SHOW_CREATE_ACCOUNT_KEY"
        const val loginUsingEmailKey = "LOGIN_USING_EMAIL"
    }

    /**
     * Crossfade over SPLASH_LOGO_ANIMATION_TIME: the large logo fades out and is left invisible,
     * while the small one is shown and fades in over the same duration. It touches views, so it
     * must run on the UI thread.
     */
    fun startAnimation() {

        val fadeOut = AlphaAnimation(1f, 0f)
        val animation = AnimationSet(false)
        animation.addAnimation(fadeOut)
        animation.duration = Config.SPLASH_LOGO_ANIMATION_TIME
        imageViewLogo?.startAnimation(animation)
        imageViewLogo?.visibility = View.INVISIBLE

        imageViewLohoSmall?.setVisibility(View.VISIBLE)

        val fadeIn = AlphaAnimation(0f, 1f)
        val animationIn = AnimationSet(false)
        animationIn.addAnimation(fadeIn)
        animationIn.duration = Config.SPLASH_LOGO_ANIMATION_TIME
        imageViewLohoSmall?.startAnimation(animationIn)
    }



}

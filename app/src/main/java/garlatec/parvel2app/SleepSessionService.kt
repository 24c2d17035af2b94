/*
 * An Android bound service that keeps a family's sleep sessions, device monitors, a realtime Ably
 * connection and live audio streaming running while the app's screens come and go. Activities bind
 * to get the binder object, which is both the Binder and the service's command interface;
 * startupConfigureService is meant to run first, because it stores the user config and creates the
 * Volley queue and Ably client that later calls dereference with !!. Sessions, monitors, the Ably
 * client and reply callbacks live in SleepSessionServiceHelper, while the service's own flags
 * track the connection and stream state across asynchronous callbacks. Broadcasts whose actions
 * end in "_SRVC" drive stopping a session, disconnecting and toggling audio. After each broadcast
 * the service tears itself down, or leaves foreground mode, once no sleep session is active.
 */
package garlatec.parvel2app

import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import appsync.objects.MediaCaptureRequest
import appsync.objects.MediaCaptureStarted

import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.services.sns.AmazonSNSClient
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.ConnectionEvent
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.transport.Defaults
import io.ably.lib.types.ClientOptions

import kotlin.concurrent.thread

import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.FoundDevice
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.model.SNSListner
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.DeviceSearchCallback
import garlatec.parvel2app.utils.DeviceSearchUtil
import garlatec.parvel2app.utils.DeviceSearcher
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import garlatec.parvel2app.utils.VideoPlayerUtil
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import garlatec.parvel2app.utils.aws.AWSSNSUtil
import garlatec.parvel2app.utils.bluetooth.BLEAdapterStateChangeCallback
import garlatec.parvel2app.utils.bluetooth.BLEUtils

/**
 * State is split between the fields below and SleepSessionServiceHelper; the delegating properties
 * further down read the helper, so both views stay in step.
 */
class SleepSessionService : Service() {
    val tag = "SleepSrvc"
    /**
     * Alias for this, used inside anonymous objects and lambdas where a bare this would refer to
     * the inner object rather than the service.
     */
    val service: SleepSessionService = this
    /**
     * Built while the service object is constructed, before onCreate runs; it owns the active and
     * stopped sessions, the device monitors, the Ably client and the activity reply callbacks.
     */
    private val sleepSessionServiceHelper: SleepSessionServiceHelper =
        SleepSessionServiceHelper(this)
    /**
     * Callback of the bound screen, or null when no screen is attached; the broadcast receiver
     * treats null as a sign that the service can be torn down once no session is active.
     */
    var activityRef: ActivityCallback? = null
    /**
     * Set only through setUserConfigInfo; several paths use !! on it, so they depend on
     * startupConfigureService having run.
     */
    var latestUserConfigInfo: UserConfigInfo? = null
    var deviceSearcher: DeviceSearcher? = null
    var bluetoothEnabled: Boolean = false
    /**
     * Filled by onStartCommand from the launching intent and consumed once by
     * startupConfigureService, which then sets it to null so the same sessions are not replayed on
     * a later bind.
     */
    var measureSessionsFromLogin: List<MeasureSession>? = null
    /**
     * Thread of the last device search; startDeviceSearch only starts a new one when this is null
     * or has finished, so two scans never overlap from that entry point.
     */
    var searchDeviceThread: Thread? = null
    /**
     * Starts true so the first connected event runs the one-time setup; the suspended, failed and
     * disconnected listeners set it back to true.
     */
    var ablyDisconnected: Boolean = true
    /**
     * Starts true so the first connected event creates the event subscription; only the failed
     * listener sets it back to true, so a plain disconnect does not cause a second subscription.
     */
    private var ablyFailed: Boolean = true
    /**
     * False until the first connected event has been handled; after that, a reconnect re-queries
     * each active child's measure session.
     */
    private var startUpFinished = false
    var httpQueue: RequestQueue? = null
    private var bluetoothReceiver: BroadcastReceiver? = null
    var snsClient: AmazonSNSClient? = null
    var udpListener: UDPListener? = null
    var webRTCListener: WebRTCSoundStreamer? = null
    /**
     * Toggled only by sendAudioStartStopCommand; the HTTP and WebRTC reply callbacks read it again
     * because the user may stop streaming before a reply arrives.
     */
    var isStreamingSound: Boolean = false

    val isRunningForeground: Boolean
        get() = sleepSessionServiceHelper.isRunningForeground
    val activeSleepSessions: MutableList<SleepSession>
        get() = sleepSessionServiceHelper.activeSleepSessions
    val ablyClient: AblyRealtime?
        get() = sleepSessionServiceHelper.ablyClient

    fun getActiveSleepSessionsForDevice(device: Device): List<SleepSession> {
        return sleepSessionServiceHelper.getActiveSleepSessionHavingDeviceAssigned(device)
    }

    fun getSnsListeners(): List<SNSListner> {
        return sleepSessionServiceHelper.snsListeners
    }

    /**
     * One object serves as both the IBinder returned by onBind and the command interface; the
     * broadcast receiver also calls it directly to stop audio.
     */
    private val binder: SleepSessionServiceCallback =
        object : Binder(),
            SleepSessionServiceCallback {
            // Order matters: the callback and config are stored first, the queued login sessions
            // are replayed, the Ably client is created at most once and only when a household
            // exists and a cloud identity is present, Bluetooth is checked when any P1 device is
            // configured, and finally a fresh config is fetched and pushed to the screen.
            override fun startupConfigureService(
                userConfigInfo: UserConfigInfo,
                activityCallback: ActivityCallback?
            ) {
                setActivityCallback(activityCallback)

                setUserConfigInfo(userConfigInfo)

                // Each session is passed to SleepSessionUtil, which starts or stops the matching
                // sleep session through the helper.
                if (measureSessionsFromLogin != null && measureSessionsFromLogin!!.isNotEmpty()) {
                    for (ms in measureSessionsFromLogin!!) {
                        SleepSessionUtil.startStopSleepSessionFromMeasureSession(
                            ms,
                            sleepSessionServiceHelper
                        )
                    }
                    measureSessionsFromLogin = null
                }

                if (userConfigInfo.households.isNotEmpty()) {
                    if (IdentityManager.getDefaultIdentityManager() != null) {
                        if (sleepSessionServiceHelper.ablyClient == null) {
                            // Only the first household is wired to Ably; every later send in this
                            // class also addresses households.first().
                            createAblyClient(userConfigInfo.households.first())
                        }
                    }
                }

                // latestUserConfigInfo was set from userConfigInfo just above, so this reads the
                // same households.
                val deviceList = latestUserConfigInfo!!.households.flatMap{ it.deviceList }
                if (deviceList.any{it.type == DeviceType.P1}) {
                    checkEnableBluetooth()
                }

                if (IdentityManager.getDefaultIdentityManager() != null) {
                    CacheUtil.getUserConfig(service, userConfigInfo.userInfo,
                        object: AWSDynamoDBUserConfigInfoCallback {
                            // Every child in the fetched config gets firstTime cleared before it
                            // is stored in the singleton and the service and handed to the bound
                            // screen.
                            override fun onCompleted(_userConfigInfo: UserConfigInfo) {
                                for (child in _userConfigInfo.households.flatMap{it.childList}) {
                                    child.firstTime = false
                                }
                                MySingleton.usrConfigInfo = _userConfigInfo
                                setUserConfigInfo(_userConfigInfo)
                                if (sleepSessionServiceHelper.service.activityRef != null) {
                                    sleepSessionServiceHelper.service.activityRef!!.onUserConfigExternallyUpdated(_userConfigInfo)
                                }
                            }

                            // On failure only a log entry is written; the service keeps the config
                            // it was started with.
                            override fun onFailure(e: java.lang.Exception) {
                                Log.e(tag,"Could not fetch latest household and userConfigInfo, exception:"+ e.message ,e)
                            }
                        })
                }
            }

            // The Volley queue is created lazily on the first call and reused; the local audio
            // ping in sendAudioStartStopCommand depends on it existing.
            override fun setUserConfigInfo(userConfigInfo: UserConfigInfo) {
                if (httpQueue == null) {
                    httpQueue = Volley.newRequestQueue(this@SleepSessionService)
                }
                latestUserConfigInfo = userConfigInfo
            }

            // Recomputed on every read from the monitors currently flagged as connected, so the
            // result is a snapshot, not a live list.
            override val onlineDevices: List<Device>
                get() = sleepSessionServiceHelper.deviceMonitors.filter { it.isConnectedToDevice }
                    .map { it.device }

            override fun clearFoundDevices() {
                if (deviceSearcher != null) {
                    deviceSearcher!!.clearFoundDevices()
                }
            }

            override fun stopDeviceSearch() {
                if (deviceSearcher != null) {
                    deviceSearcher!!.stopScan()
                }
            }

            // Reads the singleton's config rather than latestUserConfigInfo, so on the first bind
            // the Bluetooth check happens only if the singleton was already filled; passing null
            // simply detaches the screen.
            override fun setActivityCallback(activityCallback: ActivityCallback?) {
                activityRef = activityCallback
                if (MySingleton.usrConfigInfo != null) {
                    val deviceList = MySingleton.usrConfigInfo!!.households.flatMap{ it.deviceList }.filter {it.type == DeviceType.P1}
                    if (deviceList.isNotEmpty()) {
                        checkEnableBluetooth()
                    }
                }
            }

            // Does nothing without an Ably client; it assumes latestUserConfigInfo is already set.
            override fun sendGPSPing() {
                if (ablyClient != null) {
                    AWSAppSyncUtil.sendAppsyncDeviceGPSPing(
                        service,
                        ablyClient!!,
                        latestUserConfigInfo!!.households.first()
                    )
                }
            }

            // Each active session's discover round is reset before the scan begins; the search
            // runs on a new background thread, not the binder thread.
            override fun startDeviceSearch() {
                if (searchDeviceThread == null || !searchDeviceThread!!.isAlive) {
                    for (ss in sleepSessionServiceHelper.activeSleepSessions) {
                        ss.resetDiscoverRound()
                    }

                    searchDeviceThread = thread { startSearchingForDevices() }
                }
            }

            override fun startSleepSessionForChild(child: Child) {
                sleepSessionServiceHelper.startSleepSessionForChild(child)
            }

            override fun getActiveSleepSessions(userConfigInfo: UserConfigInfo): List<SleepSession> {
                return sleepSessionServiceHelper.activeSleepSessions
            }

            override fun stopSleepSessionForChild(child: Child) {
                Log.v(tag, "Stopping sleep session for " + child.name)
                sleepSessionServiceHelper.stopSleepSessionForChild(child)
                Log.v(tag, "Sleep session stopped for " + child.name)
            }

            override fun pauseSleepSession(sleepSession: SleepSession) {
                Log.v(tag, "Pausing sleep session for childId " + sleepSession.childId)
                sleepSessionServiceHelper.pauseSleepSessionForChild(sleepSession)
                Log.v(tag, "Sleep session paused for childId " + sleepSession.childId)
            }

            override fun resumeSleepSession(sleepSession: SleepSession) {
                Log.v(tag, "Resuming sleep session for childId " + sleepSession.childId)
                sleepSessionServiceHelper.resumeSleepSessionForChild(sleepSession)
                Log.v(tag, "Sleep session resumed for childId " + sleepSession.childId)
            }

            // The first call registers a Bluetooth state receiver through BLEUtils and keeps it,
            // so later calls skip registration and only report the last known state to the screen.
            private fun checkEnableBluetooth() {
                if (bluetoothReceiver == null) {
                    BLEUtils.checkEnableBLE(
                        service,
                        object : BLEAdapterStateChangeCallback {
                            override fun onBluetoothReceiverRegistered(bluetoothAdapterStateChangeReceiver: BroadcastReceiver) {
                                bluetoothReceiver = bluetoothAdapterStateChangeReceiver
                                QoSLogger.checkSizeAndUploadQoSLog(service)
                            }

                            // Only STATE_OFF and STATE_ON are handled; transitional states are
                            // ignored. A scan starts only when the flag was false, so a change
                            // from off to on triggers exactly one search, while a repeated on
                            // event does not.
                            override fun onStateChanged(state: Int) {
                                when (state) {
                                    BluetoothAdapter.STATE_OFF -> {
                                        bluetoothEnabled = false
                                        if (activityRef != null) {
                                            activityRef!!.onBluetoothDisabled()
                                        }
                                    }

                                    BluetoothAdapter.STATE_ON -> {
                                        if (!bluetoothEnabled) {
                                            startSearchingForDevices()
                                        }
                                        bluetoothEnabled = true

                                        if (activityRef != null) {
                                            activityRef!!.onBluetoothEnabled()
                                        }
                                    }
                                }
                            }
                        })
                } else {
                    // With no screen attached neither branch fires, so the cached state is not
                    // reported anywhere.
                    if (bluetoothEnabled && activityRef != null) {
                        activityRef!!.onBluetoothEnabled()
                    } else if (activityRef != null) {
                        activityRef!!.onBluetoothDisabled()
                    }
                }
            }

            // singleOrNull yields null both when the child has no stopped session and when it has
            // more than one.
            override fun getStoppedSleepSession(child: Child): SleepSession? {
                return sleepSessionServiceHelper.stoppedSleepSessions
                    .filter {it.childId == child.id}.singleOrNull()

            }

            // The reply callback is stored in the helper before the request goes out, so the
            // media-capture reply can be routed back; without an Ably client or config the call
            // does nothing and the callback is not stored.
            override fun sendWebRTCRequest(
                device: Device,
                useLocalStreaming: Boolean,
                streamVideo: Boolean,
                replyCallback: ActivityVideoPlayerCallback
            ) {
                if (ablyClient != null && latestUserConfigInfo != null) {
                    sleepSessionServiceHelper.activityAntVideoPlayerCallback = replyCallback
                    val mediaCaptureRequest = MediaCaptureRequest(device, useLocalStreaming, streamVideo)
                    AWSAppSyncUtil.sendAppsyncAntMediaCaptureRequest(
                        service,
                        ablyClient!!,
                        mediaCaptureRequest,
                        latestUserConfigInfo!!.households.first()
                    )
                }
            }

            override fun clearVideoPlayerCallback() {
                sleepSessionServiceHelper.activityVideoPlayerCallback = null
            }

            override fun synchronizeSleepSession(sleepSession: SleepSession) {
                sleepSessionServiceHelper.synchronizeSleepSessionUpdated(sleepSession)
            }

            // The maps callback is stored before sending so the location reply can reach the maps
            // screen; like the other sends, it silently skips when Ably or the config is missing.
            override fun sendGPSLocationRequest(
                device: Device,
                replyCallback: MapsActivityCallback
            ) {
                Log.d(tag, "send gps location request")
                if (ablyClient != null && latestUserConfigInfo != null) {
                    Log.d("MAPS", "send gps location request not null")
                    sleepSessionServiceHelper.mapsActivityCallback = replyCallback
                    AWSAppSyncUtil.sendAppsyncGpsLocationRequest(
                        service,
                        ablyClient!!,
                        device,
                        latestUserConfigInfo!!.households.first()
                    )
                }
            }

            override fun sendWebRTCVideoStreamingPing(device: Device) {
                if (ablyClient != null) {
                    AWSAppSyncUtil.sendAppsyncMediaCapturePing(
                        service, ablyClient!!,
                        latestUserConfigInfo!!.households.first(),
                        device,true
                    )
                }
            }

            override val isSoundStreamingRunning: Boolean get() {
                return isStreamingSound
            }

            override fun sendWebRTCToggleCamera(device: Device) {
                if (ablyClient != null && latestUserConfigInfo != null) {
                    AWSAppSyncUtil.sendAppsyncAntToggleCameraRequest(service, ablyClient!!, device, latestUserConfigInfo!!.households.first())
                }
            }

            // Acts as a toggle. Stopping clears the flag, refreshes the notification and tells
            // both the UDP and WebRTC listeners to stop. Starting sets the flag and, for devices
            // with a deviceVersion, first probes the device over local HTTP: success leads to the
            // UDP path, any error leads to WebRTC; devices without a version go straight to
            // WebRTC.
            override fun sendAudioStartStopCommand( device: Device) {
                if (ablyClient != null && latestUserConfigInfo != null) {
                    if (isStreamingSound) {
                        isStreamingSound = false
                        NotificationUtil.growStatusChangedUpdateBackgroundNotification(device, this@SleepSessionService)
                        if (udpListener != null) {
                            udpListener!!.continuePlaying = false
                        }
                        if (webRTCListener != null) {
                            webRTCListener!!.continuePlaying = false
                        }
                    } else {
                        isStreamingSound = true
                        NotificationUtil.growStatusChangedUpdateBackgroundNotification(device, this@SleepSessionService)

                        // ping the device locally first, fall back to WebRTC streaming on error
                        if (device.deviceVersion != null) {
                            // The probe targets the device's own IP address on the configured HTTP
                            // port, so it succeeds only when the phone can reach the device
                            // directly on the local network.
                            val getRequest = StringRequest(
                                Request.Method.GET,
                                "http://" + device.ipAddress + ":" + Config.P2_HTTP_SERVER_PORT + "/currentSysInfo"
                                , object: Response.Listener<String> {
                                    override fun onResponse(response: String?) {
                                        Log.v(VideoPlayerUtil.tag, "P2 device " + device.ipAddress + " wifi ping successful, response:" + response)
                                        // The reply can arrive after the user has already stopped
                                        // streaming; in that case the start request is not sent.
                                        if (isStreamingSound) {
                                            Log.d(tag, "Sending audio start command.")
                                            val household = latestUserConfigInfo!!.households.first()
                                            // A still-playing listener from an earlier start is
                                            // told to stop before a new UDPListener replaces it,
                                            // so only one local listener plays at a time.
                                            if (udpListener != null && udpListener!!.isPlaying()) {
                                                udpListener!!.continuePlaying = false // kill listener
                                            }
                                            AWSAppSyncUtil.sendAudioStartRequest(
                                                service,
                                                ablyClient!!,
                                                device,
                                                household
                                            )
                                            udpListener = UDPListener(device, service, household)
                                            udpListener!!.startUDPListener(activityRef)
                                        } else {
                                            Log.v(tag, "HTTP Ping response received, but streaming is stopped, ingoring sending audio request..")
                                        }
                                    }
                                }, object: Response.ErrorListener {
                                    // Any Volley error, such as a timeout or an unreachable host,
                                    // falls back to WebRTC, again only if streaming is still
                                    // wanted.
                                    override fun onErrorResponse(error: VolleyError?) {
                                        if (isStreamingSound) {
                                            sendStartANTAudioStreamCommand(device)
                                        } else {
                                            Log.v(tag, "HTTP Ping response received, but streaming is stopped, ingoring sending audio request..")
                                        }
                                    }
                                }
                            )
                            // Needs the queue created in setUserConfigInfo; the request runs
                            // asynchronously and Volley delivers both callbacks on the main
                            // thread.
                            httpQueue!!.add(getRequest)
                        } else {
                            sendStartANTAudioStreamCommand(device)
                        }
                    }
                }
            }
            // The WebRTC streamer is created once and reused across starts; its connection timeout
            // timer starts before the request is sent, and the request asks for local streaming
            // without video. The stream starts only if streaming is still wanted when the reply
            // comes back.
            fun sendStartANTAudioStreamCommand(device: Device) {
                Log.d(tag, "Sending WebRTC audio start command.")
                if (webRTCListener == null) {
                    webRTCListener = WebRTCSoundStreamer(service, device)
                }
                webRTCListener!!.startVideoConnectionTimeoutTimer()
                sendWebRTCRequest(device, true, false,
                    object : ActivityVideoPlayerCallback {
                        override fun onVideoRequestReply(remoteMediaCaptureStarted: MediaCaptureStarted) {
                            if (isStreamingSound) {
                                webRTCListener!!.startStream(service, remoteMediaCaptureStarted, activityRef)
                            }
                        }
                    }
                )
            }
        }

    /**
     * The SNS client is created asynchronously and only when a cloud identity exists, so snsClient
     * can stay null; the notification channel is created before any notification can be posted.
     */
    override fun onCreate() {
        if (IdentityManager.getDefaultIdentityManager() != null) {
            AWSSNSUtil.createClient(service, object : AWSDynamoDBAsyncFetchCallback<AmazonSNSClient> {
                override fun onSuccessful(client: AmazonSNSClient?) {
                    snsClient = client
                }
                override fun onFailure(e: java.lang.Exception) {
                    Log.e(tag,"Could not create SNSClient, exception:"+ e.message ,e)
                }
            })
        }
        NotificationUtil.createNotificationChannel(this)

        // Action names are the enum name plus "_SRVC", for example STOP_SLEEP becomes
        // STOP_SLEEP_SRVC; the receiver below compares against the same concatenations.
        val sleepSessionServiceFilter = IntentFilter(SleepSessionBroadcastReceiver.Events.STOP_SLEEP.name + "_SRVC")
        sleepSessionServiceFilter.addAction(SleepSessionBroadcastReceiver.Events.DISCONNECT.name + "_SRVC")
        sleepSessionServiceFilter.addAction(SleepSessionBroadcastReceiver.Events.START_AUDIO.name + "_SRVC")
        sleepSessionServiceFilter.addAction(SleepSessionBroadcastReceiver.Events.STOP_AUDIO.name + "_SRVC")
        // The flag overload exists from API 33. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app; before it, the app's own signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(sleepSessionReceiver, sleepSessionServiceFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            service.registerReceiver(sleepSessionReceiver, sleepSessionServiceFilter, packageName + ".permission.SLEEP_SESSION", null)
        }
    }

    /**
     * Measure sessions arrive as a parcelable array under "MeasureSessions" inside the "Bundle"
     * extra; each element is cast and the list is held until startupConfigureService replays it.
     * The return value is whatever Service's default gives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.hasExtra("Bundle")) {
            val b = intent.getBundleExtra("Bundle")
            val mbundle = b!!.getParcelableArray("MeasureSessions")
            measureSessionsFromLogin = mbundle?.map{it as MeasureSession}
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private val CONFIG_ABLY_TOKEN_KEY_NAME = "AblyToken"
    /**
     * Creates the client and attaches four connection listeners: connected, suspended, failed and
     * disconnected. Together they keep ablyDisconnected and ablyFailed in step with the connection
     * and mark devices as searching or unavailable.
     */
    fun createAblyClient(household: Household) {
        // Defaults is a static holder, so this 1000 ms value applies to every Ably client in the
        // process, not just this one.
        Defaults.TIMEOUT_DISCONNECT = 1000// disconnect timeout of 1 second
        val rootConfig = AWSConfigUtil.getJSONConfig(this)
        val key = rootConfig.getString(CONFIG_ABLY_TOKEN_KEY_NAME)
        val options = ClientOptions(key)
        // Host, port and TLS come from the config when it names them (the local stand-in); else the client's defaults.
        options.realtimeHost = rootConfig.optString("AblyHost", null); options.restHost = options.realtimeHost
        // optBoolean falls back to true and optInt falls back to 0 when the key is absent; tlsPort
        // is given the same value as port.
        options.tls = rootConfig.optBoolean("AblyTls", true); options.port = rootConfig.optInt("AblyPort"); options.tlsPort = options.port
        options.logLevel = Log.VERBOSE
        // Stored in the helper; the service's ablyClient property reads it back from there, which
        // is how the listeners below reach it.
        sleepSessionServiceHelper.ablyClient = AblyRealtime(options)
        val listener: ConnectionStateListener

        listener = object : ConnectionStateListener {
            // On every connected event, this household's P2 and HUB devices are first shown as
            // searching. The remaining work runs only on a change from disconnected. For example,
            // on the first connect both flags are true, so it subscribes, skips the re-query and
            // then sets startUpFinished to true and ablyFailed to false. After a later plain
            // disconnect it neither subscribes again nor skips the re-query.
            override fun onConnectionStateChanged(stateChange: ConnectionStateListener.ConnectionStateChange) {
                val deviceList =
                    household.deviceList
                for (device in deviceList.filter{ (it.type == garlatec.parvel2app.dataobjects.DeviceType.P2)||(it.type == garlatec.parvel2app.dataobjects.DeviceType.HUB)}) {
                    service.sleepSessionServiceHelper.updateMySingletonSetDeviceSearching(device)
                    service.activityRef?.showDeviceSearching(device)
                }

                if (ablyDisconnected) {
                    ablyDisconnected = false
                    if (ablyFailed) {
                        AWSAppSyncUtil.createParvelEventSubscriptionAbly(
                            service,
                            (ablyClient)!!,
                            household,
                            sleepSessionServiceHelper.messageListener
                        )
                    }

                    if (startUpFinished) {
                        // this means we were disconnected as well
                        // so we have to query all children for any active sleep session
                        // and start if any
                        for (child in household.activeChildList) {
                            // The fetched session may be null; it is passed on unchanged to
                            // SleepSessionUtil, which decides whether to start or stop.
                            AWSDynamoUtils.getExistingMeasureSessionSynchronously(
                                child,
                                object : AWSDynamoDBAsyncFetchCallback<MeasureSession> {
                                    override fun onSuccessful(item: MeasureSession?) {
                                        SleepSessionUtil.startStopSleepSessionFromMeasureSession(
                                            item,
                                            sleepSessionServiceHelper
                                        )
                                    }

                                    override fun onFailure(e: Exception) {
                                        Log.e(tag, "Could not fetch active measure session for " + child.name + ", exception:" + e.message, e)
                                    }
                                })
                        }

                        // Posted to the main looper with a 5000 ms delay, so the online request is
                        // sent after the re-query has had time to run.
                        Handler(Looper.getMainLooper())
                            .postDelayed(Runnable {
                                // send devices online to check if any device of user is online
                                AWSAppSyncUtil.sendAppsyncDeviceOnlineRequest(
                                    service,
                                    (ablyClient)!!,
                                    household
                                )
                            },
                                (5 * 1000).toLong()
                            )
                    }

                    startUpFinished = true
                    ablyFailed = false
                }
                Log.d(tag, "Connected Ably, " + stateChange.current)
            }
        }

        ablyClient!!.connection.on(ConnectionEvent.connected, listener)

        // The connection was suspended, so cloud devices are shown as unavailable. The
        // missing-internet notification is posted only when an active session has a P2 or HUB
        // device attached and the service is in the foreground; the fixed id 123423 means repeated
        // suspensions replace one notification rather than stacking new ones.
        val suspendedListener: ConnectionStateListener = object : ConnectionStateListener {
            override fun onConnectionStateChanged(stateChange: ConnectionStateListener.ConnectionStateChange) {
                showDevicesUnavailable()
                Log.d(
                    tag, "Ably suspended " + stateChange.reason + ", Reason: " +
                            stateChange.reason.message + ", trying to reconnect automatically.."
                )

                val activeSessions = sleepSessionServiceHelper.activeSleepSessions
                val anyPlugged = activeSessions.any{ session->
                    session.getAttachedDevices().filter { (it.type == garlatec.parvel2app.dataobjects.DeviceType.P2)||(it.type == garlatec.parvel2app.dataobjects.DeviceType.HUB) }.any() }

                if (anyPlugged) {
                    if (service.isRunningForeground) {
                        val notManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        notManager.notify(
                            123423,
                            NotificationUtil.createInternetConnectionMissingNotification(service)
                        )
                    }
                }

                ablyDisconnected = true
            }
        }
        ablyClient!!.connection.on(
            ConnectionEvent.suspended,
            suspendedListener
        )

        // Sets both flags so the next connected event creates the subscription again, then calls
        // connect() to retry right away.
        val failedListener: ConnectionStateListener = object : ConnectionStateListener {
            override fun onConnectionStateChanged(stateChange: ConnectionStateListener.ConnectionStateChange) {
                showDevicesUnavailable()

                ablyDisconnected = true
                ablyFailed = true

                Log.d(
                    tag, "Failed connection ably, " +
                            stateChange.reason + " Reason: " + stateChange.reason.message +
                            ", trying to reconnect.."
                )
                ablyClient!!.connect()
            }
        }
        ablyClient!!.connection.on(
            ConnectionEvent.failed,
            failedListener
        )

        // Only marks the connection as down and shows devices as unavailable; no reconnect is
        // requested here.
        val disconnectedListener: ConnectionStateListener = object : ConnectionStateListener {
            override fun onConnectionStateChanged(stateChange: ConnectionStateListener.ConnectionStateChange) {
                ablyDisconnected = true

                Log.d(tag, "Disconnected ably, " + stateChange.reason)
                showDevicesUnavailable()
            }
        }
        ablyClient!!.connection.on(
            ConnectionEvent.disconnected,
            disconnectedListener
        )
    }

    /**
     * Only monitors that are connected and are CloudMonitor instances are disconnected, so local
     * P1 monitors keep running. Every P2 and HUB device in every household is then marked
     * unavailable, which requires latestUserConfigInfo to be set.
     */
    fun showDevicesUnavailable() {
        // cloud is offline, so disconnect all connected cloud monitors
        val deviceMonitors = sleepSessionServiceHelper.deviceMonitors
        for (m in deviceMonitors.filter {(it.isConnectedToDevice) }) {
            if (m is CloudMonitor) {
                m.disconnectFromDevice()
            }
        }

        val deviceList = latestUserConfigInfo!!.households.flatMap{ it.deviceList }
        for (device in deviceList.filter{ (it.type == garlatec.parvel2app.dataobjects.DeviceType.P2)||(it.type == garlatec.parvel2app.dataobjects.DeviceType.HUB)}) {
            sleepSessionServiceHelper.updateMySingletonSetDeviceUnavailable(device)
            service.activityRef?.showDeviceUnavailable(device)
        }
    }

    /**
     * Only P1Monitor instances count as a local connection, and the device is matched by id.
     */
    fun isLocallyConnectedToDevice(device: Device): Boolean {
        return sleepSessionServiceHelper.deviceMonitors.filterIsInstance<P1Monitor>().any { it.device.id == device.id && it.isConnectedToDevice }
    }

    /**
     * Called from the search thread and from the Bluetooth state callback. It scans only when
     * Bluetooth is on and devices are configured, creating the searcher once and reusing it. It
     * then updates how unmonitored devices are shown, prunes monitors that are not connected and
     * schedules the reachability check.
     */
    fun startSearchingForDevices() {
        val _userConfigInfo = service.latestUserConfigInfo

        // With no config there is nothing to scan for and no device to mark, so the method returns
        // early.
        _userConfigInfo ?: return // might be possible that we do not have a userloggedin active

        val deviceList = _userConfigInfo.households.flatMap { hh -> hh.deviceList }

        if (bluetoothEnabled && deviceList.isNotEmpty()) {
            if (deviceSearcher == null) {
                deviceSearcher = DeviceSearchUtil.getDeviceSearcher(
                    service,
                    _userConfigInfo,
                    object : DeviceSearchCallback {
                        override fun onDeviceFound(foundDevice: FoundDevice) {
                            sleepSessionServiceHelper.dumpDeviceInfoIfNotUploaded(foundDevice)
                        }
                    }
                )
            }

            deviceSearcher!!.startScan()
        }

        // devices in CONNECTED status that are not monitored yet are shown as searching or offline
        val connectedDevices =
            deviceList.filter { d -> d.deviceStatus == DeviceStatus.CONNECTED }
        // Only devices whose status is CONNECTED and that have no connected monitor are updated;
        // non-P1 devices are shown as offline without a cloud identity and as searching with one,
        // while P1 devices are always shown as searching.
        for (device in connectedDevices) {
            val isMonitored = sleepSessionServiceHelper.deviceMonitors
                .any { dm -> dm.device.id == device.id && dm.isConnectedToDevice }

            if (isMonitored) {
                // device is already connected, just continue
            } else {
                // without a cloud identity a non local device can never be reached
                if (device.type != garlatec.parvel2app.dataobjects.DeviceType.P1) { // if p1 just allow to search usually even if not connected to cloud
                    val identityManager = IdentityManager.getDefaultIdentityManager()
                    if (identityManager == null) { // not connected to a cloud so device will never be reachable
                        sleepSessionServiceHelper.updateMySingletonSetDeviceOffline(device)
                        service.activityRef?.showDeviceOffline(device)
                    } else {
                        sleepSessionServiceHelper.updateMySingletonSetDeviceSearching(device)
                        service.activityRef?.showDeviceSearching(device)
                    }
                } else {
                    // if P1 device then we can always sync with BLE so set to searching
                    sleepSessionServiceHelper.updateMySingletonSetDeviceSearching(device)
                    service.activityRef?.showDeviceSearching(device)
                }
            }
        }

        // destroy and remove monitors that are not connected
        val deviceMonitors = sleepSessionServiceHelper.deviceMonitors
        // A separate list is taken first so that destroy and removeAll act on the same set. For
        // example, with monitor A connected and B not, only B is destroyed and removed.
        val disconnectedMonitors = deviceMonitors.filter{ m -> !m.isConnectedToDevice }
        for (m in disconnectedMonitors) {
            m.destroy()
        }
        sleepSessionServiceHelper.deviceMonitors.removeAll(disconnectedMonitors)

        sleepSessionServiceHelper.scheduleCheckDeviceReachable()
    }


    /**
     * Every client that binds receives the same binder object.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Can also be called directly by the broadcast receiver. It disconnects and destroys every
     * monitor, closes Ably, stops the Volley queue and leaves foreground mode.
     */
    override fun onDestroy() {
        super.onDestroy()

        Log.v(tag, "Destroying sleepsession service...")

        // Device monitors are disconnected here. The Bluetooth receiver is unregistered only when it was registered.
        for (dm in sleepSessionServiceHelper.deviceMonitors) {
            dm.disconnectFromDevice()
            dm.destroy()
        }
        if (sleepSessionServiceHelper.ablyClient != null) {
            sleepSessionServiceHelper.ablyClient!!.close()
        }
        httpQueue?.stop()
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver)
            bluetoothReceiver = null
        }

        // Setting the field to null after unregistering prevents a second call from unregistering
        // again, which would throw IllegalArgumentException.
        if (sleepSessionReceiver != null) {
            unregisterReceiver(sleepSessionReceiver)
            sleepSessionReceiver = null
        }

        if (sleepSessionServiceHelper!!.isRunningForeground) {
            sleepSessionServiceHelper.isRunningForeground = false
            stopForeground(true)
        }

        stopSelf()
    }

    /**
     * Property initializers run during construction, before onCreate, so this receiver already
     * exists when onCreate registers it.
     */
    private var sleepSessionReceiver: BroadcastReceiver? = object :
        android.content.BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null) {
                Log.d(tag, "Received intent, sleepSessionService:" + context.toString() + ", intent:" + intent.toString())
                val intentName = intent.action
                // The child arrives as a serializable extra. If audio is streaming, the first
                // device's call flips isStreamingSound to false, so later devices get only the UI
                // callback. For example, with two P2 devices only the first receives a stop
                // command, but both screens are told that streaming stopped.
                if (intentName == SleepSessionBroadcastReceiver.Events.STOP_SLEEP.name + "_SRVC") {
                    val child = intent.getSerializableExtra("Child") as Child
                    Log.d(service.tag, "Received stop sleep session.")
                    sleepSessionServiceHelper.stopSleepSessionForChild(child)
                    if (service.activityRef != null) {
                        service.activityRef!!.stopSleepSessionUI(child)
                    }
                    if (isStreamingSound) {
                        val deviceList = latestUserConfigInfo!!.households.flatMap{ it.deviceList }.filter{ (it.type ==   DeviceType.P2)||(it.type ==   DeviceType.HUB) }
                        for (device in deviceList) {
                            if (isStreamingSound) {
                                binder.sendAudioStartStopCommand(device)
                            }
                            service.activityRef?.onSoundStreamingStopped(device)
                        }
                    }
                } else if (intentName == SleepSessionBroadcastReceiver.Events.DISCONNECT.name + "_SRVC") {
                    // Clears the background notification and foreground flag, then stops any
                    // running audio in the same way as STOP_SLEEP.
                    Log.d(service.tag, "Received disconnect sleep session.")
                    NotificationUtil.stopBackgroundServiceAndClearNotification(service)
                    sleepSessionServiceHelper.isRunningForeground = false
                    if (isStreamingSound) {
                        val deviceList = latestUserConfigInfo!!.households.flatMap{ it.deviceList }.filter{ (it.type ==   DeviceType.P2)||(it.type ==   DeviceType.HUB) }
                        for (device in deviceList) {
                            if (isStreamingSound) {
                                binder.sendAudioStartStopCommand(device)
                            }
                            service.activityRef?.onSoundStreamingStopped(device)
                        }
                    }
                } else if (intentName == SleepSessionBroadcastReceiver.Events.START_AUDIO.name + "_SRVC") {
                    // The DeviceId extra is matched against P2 and HUB ids; when no id matches or
                    // more than one does, singleOrNull gives null and nothing happens. Because
                    // sendAudioStartStopCommand is a toggle, this stops the audio if it is already
                    // streaming.
                    val udid = intent.getStringExtra("DeviceId")
                    val deviceList = latestUserConfigInfo!!.households.flatMap{ it.deviceList }.filter{ (it.type ==   DeviceType.P2)||(it.type ==   DeviceType.HUB) }
                    val device = deviceList.singleOrNull{it.id == udid}
                    if (device != null) {
                        binder.sendAudioStartStopCommand(device)
                        service.activityRef?.onSoundStreamingStartedFromNotification(device)
                    }
                } else if (intentName == SleepSessionBroadcastReceiver.Events.STOP_AUDIO.name + "_SRVC") {
                    if (latestUserConfigInfo != null) {
                        val deviceList = latestUserConfigInfo!!.households.flatMap{ it.deviceList }.filter{ (it.type ==   DeviceType.P2)||(it.type ==   DeviceType.HUB) }
                        if (deviceList.isNotEmpty()) {
                            // Uses the first P2 or HUB device in the config rather than an id
                            // taken from the intent.
                            val device = deviceList.first()
                            if (isStreamingSound) {
                                binder.sendAudioStartStopCommand(device)
                            }
                            service.activityRef?.onSoundStreamingStopped(device)
                        }
                    }
                } else {
                    Log.e(service.tag, "Received unknown intent.")
                }
            }

            // Runs after every broadcast, including an unknown action or a null context. With no
            // active session and no screen attached, the whole service is torn down; with a screen
            // attached, it only leaves foreground mode.
            if (sleepSessionServiceHelper.activeSleepSessions.size == 0) {
                if (service.activityRef == null) {
                    service.onDestroy()
                } else {
                    // activity is visible, so leave foreground mode
                    if (service.sleepSessionServiceHelper!!.isRunningForeground) {
                        service.sleepSessionServiceHelper!!.isRunningForeground = false
                        NotificationUtil.stopBackgroundServiceAndClearNotification(service)
                    }
                }
            }
        }
    }
}

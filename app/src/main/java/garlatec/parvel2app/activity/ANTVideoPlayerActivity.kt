/*
 * Plays a live WebRTC video stream from a connected device assigned to a chosen child, switching
 * between loading, playing and disconnected layouts. onCreate picks the device, wires the control
 * buttons and binds to SleepSessionService; once bound, VideoPlayerUtil asks the device to start
 * streaming, and the reply arrives in onVideoRequestReply, which builds a WebRTCClient and starts
 * playback. WebRTC listener callbacks then drive the layouts, while two CountDownTimers share the
 * flow: one pings the device repeatedly during playback, the other shows the disconnected view if
 * no connection arrives in time. releaseResources tears the client down and, unless the activity
 * is ending, swaps in fresh renderer views so a later stream can render.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import appsync.objects.MediaCaptureStarted

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import de.tavendo.autobahn.WebSocket

import io.antmedia.webrtcandroidframework.IWebRTCListener
import io.antmedia.webrtcandroidframework.WebRTCClient
import io.antmedia.webrtcandroidframework.apprtc.CallActivity

import java.util.Locale

import org.webrtc.SurfaceViewRenderer

import garlatec.parvel2app.Config
import garlatec.parvel2app.ActivityVideoPlayerCallback
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.CustomEglRenderer
import garlatec.parvel2app.CustomSurfaceViewRenderer
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.BitmapUtil
import garlatec.parvel2app.utils.VideoPlayerUtil
import garlatec.parvel2app.utils.ViewGroupUtils

/**
 * Acts as the video-request callback passed to VideoPlayerUtil and as the WebRTC listener given to
 * WebRTCClient, so stream replies and connection events both land here.
 */
class ANTVideoPlayerActivity : AppCompatActivity(), ActivityVideoPlayerCallback, IWebRTCListener {

    val tag = "AntVideoPlayerActivity"
    /**
     * Lets anonymous listeners and the service connection pass the activity itself, since `this`
     * inside those objects refers to the object.
     */
    private val activity: ANTVideoPlayerActivity = this

    private var webRTCClient: WebRTCClient? = null

    private var player_container: RelativeLayout? = null
    private var disconnected_layout: RelativeLayout? = null
    private lateinit var cameraViewRenderer: CustomSurfaceViewRenderer
    private lateinit var pipViewRenderer: SurfaceViewRenderer
    private var loading_layout: RelativeLayout? = null
    private var mediaStreamPingCountdownTimer: CountDownTimer
    private var connectTimeoutCountdownTimer: CountDownTimer
    /**
     * Reset to zero by the retry button; nothing else in this class reads or changes it.
     */
    var streamAttempt = 0
    private var latestMediaCaptureStartedInfo: MediaCaptureStarted? = null
    private var httpQueue: RequestQueue? = null
    private var isLocalStream: Boolean = false
    /**
     * Index into the flattened list of active children across all households; stays null when the
     * intent has no such extra.
     */
    private var pos : Int? = null
    private var audioMgr: AudioManager? = null
    private var soundMutedActive: Boolean = false
    private var nightModeActive: Boolean = false
    private lateinit var changeNightModeActiveView: RelativeLayout
    private lateinit var changeSoundMuteModeView: RelativeLayout
    private lateinit var changeFrontBackCameraView: RelativeLayout
    /**
     * Set just before a camera toggle so the disconnect that the toggle causes does not show the
     * disconnected view; onDisconnected clears it again.
     */
    private var switchCameraActionStarted: Boolean = false

    private lateinit var bufferingTextView: TextView

    private lateinit var audioManager: AudioManager
    /**
     * Guards onVideoRequestReply against a second reply starting another stream, and gates the
     * night-mode and mute buttons, which act only while a stream runs.
     */
    private var isPlaying: Boolean = false

    private lateinit var device: Device
    /**
     * Once set by a back press, showPlayerDisconnected does nothing, so late failure callbacks do
     * not redraw a closing screen.
     */
    private var backpressed = false

    private lateinit var retryConnectBtn: Button

    private var mBoundService: SleepSessionServiceCallback? = null

    /**
     * Applied to each decoded frame only while night mode is on; a null frame passes through as
     * null, any other is replaced by BitmapUtil's result for arguments 5f and 15f.
     */
    private val videoFrameNightVisionListener: CustomEglRenderer.FrameChangeInterceptor =  object: CustomEglRenderer.FrameChangeInterceptor {
        override fun onFrame(bitmapToChange: Bitmap?): Bitmap? {
            if(bitmapToChange == null) {
                return null
            }
            Log.v(tag, "received bitmap, h:" + bitmapToChange.height + ",w" + bitmapToChange.width)
            return BitmapUtil.changeBitmapContrastBrightness(bitmapToChange, 5f, 15f)
        }
    }

    init {
        // Ticks are ignored; on finish it sends a ping through the bound service, skipped while
        // unbound, and restarts itself, so it repeats every Config.VIDEO_PING_INTERVALL until
        // releaseResources cancels it.
        mediaStreamPingCountdownTimer = object : CountDownTimer(Config.VIDEO_PING_INTERVALL, 10000L) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                if(mBoundService != null) {
                    mBoundService!!.sendWebRTCVideoStreamingPing(device)
                }
                this.start()
            }
        }

        // Started when the service binds and on retry; onConnected and the failure callbacks
        // cancel it. If it expires first, pinging stops and the disconnected view is shown.
        connectTimeoutCountdownTimer = object : CountDownTimer(Config.VIDEO_CONNECT_TIMEOUT, 10000L) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                mediaStreamPingCountdownTimer.cancel()
                showPlayerDisconnected()
            }
        }
    }


    /**
     * Class for interacting with the sleepSessionService interface
     */
    private val mConnection = object : ServiceConnection {

        @SuppressLint("SetTextI18n")
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the service's binder implements SleepSessionServiceCallback; any
            // other binder throws ClassCastException here.
            mBoundService = service as SleepSessionServiceCallback

            if(mBoundService != null) {
                // Sends the start request with this activity as callback; the timeout started next
                // shows the disconnected view unless onConnected cancels it within
                // Config.VIDEO_CONNECT_TIMEOUT.
                VideoPlayerUtil.pingAndSendStartAntMediaStreamCommand(device, mBoundService!!, activity, httpQueue!!)
            }
            connectTimeoutCountdownTimer.start()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.e(tag, "MainService disconnected!")
            // With the reference cleared, the camera, night-mode, mute and retry handlers and the
            // ping timer skip their service calls.
            mBoundService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        if(intent.hasExtra(ConstantValue.POSIOTION))
        {
            pos = intent.getIntExtra(ConstantValue.POSIOTION,-1)
        }
        // Without user configuration nothing can be looked up, so the user is sent to login and
        // this activity finishes before any view or service setup.
        if(MySingleton.usrConfigInfo == null) {
            Log.v(tag, "UserConfigInfo null, starting login activity!")
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else {

            // Window features must be requested before setContentView; requesting them afterwards
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            this.window.requestFeature(Window.FEATURE_PROGRESS)
            this.window.setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON)
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

            setContentView(R.layout.view_webrtc_player)

            // Children are flattened in household order, so with households of 2 and 3 active
            // children, pos 3 picks the second child of the second household; an index outside the
            // list throws.
            val child = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }.get(pos!!)

            // Takes the first device, in household then device-list order, that is connected, is a
            // P2 or HUB, and is assigned to the chosen child.
            val pDevice = MySingleton.usrConfigInfo!!.households
                .flatMap {
                it.deviceList
            }.filter {
                it.deviceStatus == DeviceStatus.CONNECTED && (it.type == DeviceType.P2 || it.type == DeviceType.HUB) && child.devicesAssigned.contains(it.id)
            }.firstOrNull()

            // Without a suitable device the screen is locked to portrait, an error dialog is shown
            // and onCreate returns before binding, so no stream is requested.
            if(pDevice == null) {
                //non rotable screen
                this@ANTVideoPlayerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                var cd = CustomDialog()
                cd.setErrorTitle(getString(R.string.video_device_missing).toUpperCase(Locale.ROOT))
                cd.setErrorMessage(getString(R.string.no_video_device_registered))
                cd.show(supportFragmentManager,"noVideoDevice")
                return
            }

            device = pDevice

            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Create a queue for executing HTTP network requests
            httpQueue = Volley.newRequestQueue(this)
            this.audioMgr = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Speakerphone is switched on so the stream's audio plays aloud; back press switches
            // it off again.
            this.audioMgr!!.isSpeakerphoneOn = true

            loading_layout = findViewById(R.id.loadingLayout)
            player_container = findViewById(R.id.player_container)
            disconnected_layout = findViewById(R.id.disconnectedLayout)
            cameraViewRenderer = findViewById(R.id.camera_view_renderer)
            pipViewRenderer = findViewById(R.id.pip_view_renderer)

            changeFrontBackCameraView = findViewById(R.id.imageChangeCameraFrontBack)

            // A camera switch tears down the current client but keeps the activity, clears
            // isPlaying so the device's next reply starts a fresh stream, and shows buffering
            // until playback resumes; the button reappears only for HUB devices once play starts.
            changeFrontBackCameraView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    if (mBoundService != null) {
                        changeFrontBackCameraView.visibility = View.GONE
                        switchCameraActionStarted = true
                        releaseResources(false)
                        this@ANTVideoPlayerActivity.isPlaying = false
                        mBoundService!!.sendWebRTCToggleCamera(device)
                        showPlayer()
                        bufferingTextView.visibility = View.VISIBLE
                    }
                }
            })

            changeNightModeActiveView = findViewById(R.id.imageChangeNightMode)

            changeNightModeActiveView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    if (mBoundService != null && isPlaying == true) {
                        if (nightModeActive) {
                            // The button tint marks the current mode; removing the interceptor
                            // makes frames render unmodified again.
                            changeNightModeActiveView.backgroundTintList = ColorStateList.valueOf(getColor(R.color.cardview_shadow_start_color))
                            cameraViewRenderer.setFrameChangeInterceptor(null)
                        } else {
                            changeNightModeActiveView.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorGrey))
                            cameraViewRenderer.setFrameChangeInterceptor(videoFrameNightVisionListener)
                        }
                        nightModeActive = !nightModeActive
                    }
                }
            })

            changeSoundMuteModeView = findViewById(R.id.imageChangeMuteMode)

            changeSoundMuteModeView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    // Muting turns the speakerphone off and calls disableAudio on the client.
                    // Unmuting turns it back on and also calls enableAudio on the client.
                    if (mBoundService != null && isPlaying == true) {
                        if (soundMutedActive) {
                            changeSoundMuteModeView.backgroundTintList = ColorStateList.valueOf(getColor(R.color.cardview_shadow_start_color))
                            audioManager.isSpeakerphoneOn = true
                            webRTCClient!!.enableAudio()

                        } else {
                            changeSoundMuteModeView.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorGrey))
                            audioManager.isSpeakerphoneOn = false
                            webRTCClient!!.disableAudio()
                        }
                        soundMutedActive = !soundMutedActive
                    }
                }
            })


            retryConnectBtn = findViewById(R.id.retryButton)

            retryConnectBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Cancel then start restarts the timeout for its full duration, giving the new
                    // attempt a whole window before the disconnected view returns.
                    streamAttempt = 0
                    connectTimeoutCountdownTimer.cancel()
                    connectTimeoutCountdownTimer.start()

                    loading_layout!!.visibility = View.VISIBLE
                    player_container!!.visibility = View.GONE
                    disconnected_layout!!.visibility = View.GONE

                    if (mBoundService != null) {
                        // Repeats the same start request as onServiceConnected; if the service is
                        // not bound, only the loading view and timeout are reset.
                        VideoPlayerUtil.pingAndSendStartAntMediaStreamCommand(device, mBoundService!!, activity, httpQueue!!)
                    }

                }
            })


            bufferingTextView = findViewById(R.id.bufferingTxt)

            // Starts the ping timer even before the service is bound; its onFinish skips the ping
            // while mBoundService is null.
            showPlayer()
            //we bind to service before allowing user to watch media stream!
            val main_view = findViewById(R.id.main_view) as RelativeLayout


            // Touches anywhere on the main view hide the soft keyboard when a view has focus;
            // returning true consumes every touch event.
            main_view.setOnTouchListener(object : View.OnTouchListener {


                override fun onTouch(view: View?, arg1: MotionEvent): Boolean {
                    Log.v(tag,"Received touch event")
                    var inputMgr =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    var currentWindow = window
                    if (currentWindow != null && currentWindow!!.currentFocus != null && currentWindow!!.currentFocus!!.windowToken != null) {
                        Log.v(tag, "Hiding soft input!")
                        inputMgr.hideSoftInputFromWindow(currentWindow!!.currentFocus!!.windowToken, 0)
                    }
                    return true
                }
            })

            // Binding happens last; BIND_AUTO_CREATE creates the service if needed, and
            // onServiceConnected arrives asynchronously to start the stream.
            doBindService()
        }
    }

    /**
     * WebRTC callbacks and timers may call this off the main thread, so view changes are posted
     * with runOnUiThread while releaseResources runs on the caller's thread. A null container,
     * meaning onCreate stopped before finding views, or a prior back press makes it a no-op.
     */
    fun  showPlayerDisconnected() {
        if(this.player_container != null && !backpressed) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    loading_layout!!.visibility = View.GONE
                    player_container!!.visibility = View.GONE
                    disconnected_layout!!.visibility = View.VISIBLE
                    changeNightModeActiveView.visibility = View.GONE
                    changeSoundMuteModeView.visibility = View.GONE
                }
            })
            releaseResources(false)
        }
    }

    /**
     * Starts the ping timer and shows the player container; the null check makes it a no-op when
     * onCreate returned before finding the views.
     */
    fun showPlayer() {
        if(this.loading_layout != null) {
            mediaStreamPingCountdownTimer.start()
            disconnected_layout!!.visibility = View.GONE
            loading_layout!!.visibility = View.GONE
            player_container!!.visibility = View.VISIBLE
        }
    }

    /**
     * Releases with activityIsBeingDestroyed true so no replacement views are built. unbindService
     * throws IllegalArgumentException when binding never happened, as on the login and
     * missing-device paths, which is why that exception is caught.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.v(tag,"Destroying activity!")
        connectTimeoutCountdownTimer.cancel()
        releaseResources(true)
        httpQueue?.stop()
        try {
            unbindService(mConnection)
        } catch (e: IllegalArgumentException) {
            Log.e(tag,"Could not unbind from SleepSessionService! This should not occur!")
        }
    }

    /**
     * Cancels pinging, stops the stream if one is playing, then releases the client and both
     * renderers. Unless the activity is ending, new renderer instances take the old views' places
     * for the next client; webRTCClient is then nulled so onVideoRequestReply builds a new one.
     * Any exception is logged and swallowed, leaving webRTCClient set.
     */
    private fun releaseResources(activityIsBeingDestroyed: Boolean) {
        Log.v(tag, "Releasing resources")

            mediaStreamPingCountdownTimer.cancel()
            if(webRTCClient != null) {
                try {
                    if(isPlaying == true) {
                        webRTCClient!!.stopStream()
                        isPlaying = false
                    }
                    webRTCClient!!.releaseResources()
                    pipViewRenderer.release()
                    cameraViewRenderer.release()

                    if(!activityIsBeingDestroyed) {
                        // The old renderers are kept only so ViewGroupUtils.replaceView can find
                        // their place in the layout for the new ones.
                        var tmp = pipViewRenderer
                        pipViewRenderer = SurfaceViewRenderer(this)
                        var tmp2 = cameraViewRenderer
                        cameraViewRenderer = CustomSurfaceViewRenderer(this)
                        ViewGroupUtils.replaceView(tmp, pipViewRenderer)
                        ViewGroupUtils.replaceView(tmp2, cameraViewRenderer)
                    }


                    webRTCClient = null
                } catch(e: Exception) {
                    Log.e(tag, "Error occured when cleaning ANT media player resources, message:" + e.message,e)
                }
            }
    }


    /**
     * Marks the back press so later failure callbacks leave the screen alone; onDestroy releases
     * again afterwards, but by then webRTCClient is null, so only the ping timer is cancelled.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Log.v(tag,"Activity intercepted backPress")
        audioMgr?.isSpeakerphoneOn = false
        backpressed = true
        connectTimeoutCountdownTimer.cancel()
        releaseResources(false)
    }


    /**
     * The single disconnect that follows a camera toggle is swallowed; any other disconnect stops
     * the timeout and shows the disconnected view. The flag is cleared in both cases.
     */
    override fun onDisconnected() {
        if(!switchCameraActionStarted) {
            connectTimeoutCountdownTimer.cancel()
            showPlayerDisconnected()
        }
        switchCameraActionStarted = false
    }

    override fun onPublishFinished() {
        Log.v(tag, "Received publish finished.")
    }

    override fun onPlayFinished() {
        Log.v(tag, "Received play finished.")
    }

    override fun onPublishStarted() {
        Log.v(tag, "Received publish started.")
    }

    /**
     * Shows the same controls as onConnected but leaves the connect timeout running.
     */
    override fun onPlayStarted() {
        showPlayer()
        bufferingTextView.visibility = View.GONE
        if(device.type == DeviceType.HUB) {
            changeFrontBackCameraView.visibility = View.VISIBLE
        }
        changeNightModeActiveView.visibility = View.VISIBLE
        changeSoundMuteModeView.visibility = View.VISIBLE
        Log.v(tag, "Received play started.")
    }

    /**
     * No stream to play ends the attempt at once rather than waiting for the timeout.
     */
    override fun noStreamExistsToPlay() {
        connectTimeoutCountdownTimer.cancel()
        showPlayerDisconnected()
        Log.v(tag, "Received no stream exists.")
    }

    /**
     * Errors end the attempt the same way; only the log differs.
     */
    override fun onError(description: String?) {
        connectTimeoutCountdownTimer.cancel()
        showPlayerDisconnected()
        Log.e(tag, "Received error: " + description)
    }

    override fun onSignalChannelClosed(code: WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification?) {
        connectTimeoutCountdownTimer.cancel()
        showPlayerDisconnected()
        Log.v(tag, "Received signal channel closed, code:" + code)
    }

    /**
     * A connection is the success signal that stops the connect timeout; the camera-switch button
     * is offered only for HUB devices.
     */
    override fun onConnected() {
        showPlayer()
        bufferingTextView.visibility = View.GONE
        if(device.type == DeviceType.HUB) {
            changeFrontBackCameraView.visibility = View.VISIBLE
        }
        changeNightModeActiveView.visibility = View.VISIBLE
        changeSoundMuteModeView.visibility = View.VISIBLE
        connectTimeoutCountdownTimer.cancel()
        Log.v(tag, "Received connected")
    }

    override fun onSurfaceInitialized() {
        Log.v(tag, "Received surface initialized.")
    }

    /**
     * Ignores replies while a stream is already playing. Otherwise it creates a client when none
     * exists, attaches both renderers, chooses the mode, reapplies night mode to the new renderer,
     * and starts the stream with the buffering text shown until play starts or the connection
     * comes up.
     */
    override fun onVideoRequestReply(mediaCaptureStartedInfo: MediaCaptureStarted) {
        Log.v(tag, "Received access string " + mediaCaptureStartedInfo.accessString + " with localStreaming:" + mediaCaptureStartedInfo.isLocalStreaming)

        if(this.isPlaying == true) {
            return
        }

        this.isPlaying = true
        // The `!!` throws NullPointerException when the reply carries no local-streaming flag.
        this.isLocalStream = mediaCaptureStartedInfo.isLocalStreaming!!

        if(webRTCClient == null) {
            webRTCClient = WebRTCClient(this,this)
            webRTCClient!!.setVideoRenderers(pipViewRenderer, cameraViewRenderer)
            val intent = Intent(this, CallActivity::class.java)

            // Local streams use the "join" mode and remote ones "play"; in both, the access string
            // is passed as both the stream id and the token argument.
            if(isLocalStream) {
                webRTCClient!!.init("wss://signal.example:5443/WebRTCAppEE/websocket",mediaCaptureStartedInfo.accessString,"join",mediaCaptureStartedInfo.accessString,intent)
            } else {
                webRTCClient!!.init("wss://signal.example:5443/WebRTCAppEE/websocket",mediaCaptureStartedInfo.accessString,"play",mediaCaptureStartedInfo.accessString,intent)
            }
            if(nightModeActive) {
                cameraViewRenderer.setFrameChangeInterceptor(videoFrameNightVisionListener)
            }
        }

        latestMediaCaptureStartedInfo = mediaCaptureStartedInfo

        showPlayer()
        bufferingTextView.visibility = View.VISIBLE

        webRTCClient!!.startStream()

        //device iOS while activity is not in foreground, prevents video to activate.
        if(mediaCaptureStartedInfo.iosRunningInBackground == true) {
            var cd: CustomDialog = CustomDialog()
            cd.setErrorTitle((getString(R.string.video_unavailable)))
            cd.setErrorMessage(getString(R.string.video_unavailable_app_running_in_background))
            cd.setConfirmButtonText(getString(R.string.ok_label))
            // Pending transactions are flushed first, and commitAllowingStateLoss avoids an
            // exception if the reply arrives after the activity state was saved.
            supportFragmentManager.executePendingTransactions()
            supportFragmentManager.beginTransaction().add(cd,"newFWAvailable").commitAllowingStateLoss()
        }
    }


    /**
     * Called once at the end of onCreate; the same mConnection is later handed to unbindService in
     * onDestroy.
     */
    private fun doBindService() {
        val serviceIntent = Intent(this, SleepSessionService::class.java)
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)
    }

}

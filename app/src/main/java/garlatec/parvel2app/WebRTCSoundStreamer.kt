/*
 * Plays a device's sound through a WebRTCClient that startStream sets up from a
 * MediaCaptureStarted reply, and reports the start and stop to the service's notification and an
 * optional ActivityCallback. A watchdog started through startVideoConnectionTimeoutTimer ends the
 * attempt if nothing plays within 15 s. A ping timer resends a media capture ping every 15 s while
 * continuePlaying holds. Client callbacks lead into streamStarted, which sets playing once, or
 * into streamStopped, which cancels both timers, releases the client, restores the audio mode and
 * clears the service's isStreamingSound flag.
 */
package garlatec.parvel2app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.CountDownTimer
import android.util.Log

import appsync.objects.MediaCaptureStarted

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils

import de.tavendo.autobahn.WebSocket

import io.antmedia.webrtcandroidframework.IWebRTCListener
import io.antmedia.webrtcandroidframework.WebRTCClient
import io.antmedia.webrtcandroidframework.apprtc.CallActivity

import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil

/**
 * Plays the sound of a GROW/HOME device through Ant Media WebRTC when the device cannot be reached
 * on the local network (the remote counterpart of UDPListener). Only audio is played; no video
 * renderers are attached.
 */
class WebRTCSoundStreamer(private val service: SleepSessionService, private val device: Device) : IWebRTCListener {
    val tag = "WebRTCSoundStrm"

    /**
     * Non-null only between startStream and streamStopped, so while it is set, repeated
     * startStream calls do nothing.
     */
    private var webRTCClient: WebRTCClient? = null
    private var activityCallback: ActivityCallback? = null
    /**
     * True from the first start callback until streamStopped; it decides whether stopStream is
     * called before release.
     */
    private var playing: Boolean = false
    private var continuePlay: Boolean = false
    private val audioMgr = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Keeps the device streaming: a ping every 15 s while playing is wanted.
     */
    private val mediaStreamPingCountdownTimer = object : CountDownTimer(15000L, 15000L) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            val ablyClient = service.ablyClient
            val userConfigInfo = service.latestUserConfigInfo
            // Restarting the timer after each ping makes it repeat every 15 s. It stops re-arming
            // once continuePlaying is false or the service lacks its Ably client or user config.
            if (continuePlaying && ablyClient != null && userConfigInfo != null) {
                AWSAppSyncUtil.sendAppsyncMediaCapturePing(service, ablyClient, userConfigInfo.households.first(), device, true)
                start()
            }
        }
    }

    /**
     * One-shot watchdog: the stream must have started within 15 s of the request.
     */
    private val connectionTimeoutCountdownTimer = object : CountDownTimer(15000L, 15000L) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            // A late expiry after a successful start or a stop is ignored.
            if (!playing && service.isStreamingSound) {
                Log.e(tag, "WebRTC sound stream did not start in time for device " + device.id)
                NotificationUtil.createAndShowAudioStreamTimeoutNotification(service)
                streamStopped()
            }
        }
    }

    fun startVideoConnectionTimeoutTimer() {
        // Cancelling first gives a fresh full 15 s window rather than keeping an earlier
        // countdown.
        connectionTimeoutCountdownTimer.cancel()
        connectionTimeoutCountdownTimer.start()
    }

    fun startStream(service: SleepSessionService, mediaCaptureStarted: MediaCaptureStarted, activityCallback: ActivityCallback?) {
        // Stored before the guard, so a repeated call still replaces the receiver of start and
        // stop events.
        this.activityCallback = activityCallback
        if (webRTCClient != null) {
            // A stream is already set up; a repeated reply is ignored.
            return
        }
        continuePlay = true

        // Routes the call audio to the loudspeaker; streamStopped undoes both settings.
        audioMgr.mode = AudioManager.MODE_IN_COMMUNICATION
        audioMgr.isSpeakerphoneOn = true

        webRTCClient = WebRTCClient(this, service)
        val intent = Intent(service, CallActivity::class.java)
        // isLocalStreaming true gives join, false or null gives play.
        val mode = if (mediaCaptureStarted.isLocalStreaming == true) "join" else "play"
        webRTCClient!!.init(Config.WEB_RTC_SERVER_URL, mediaCaptureStarted.accessString, mode, mediaCaptureStarted.accessString, intent)
        webRTCClient!!.startStream()
        mediaStreamPingCountdownTimer.start()
    }

    fun isPlaying(): Boolean {
        return playing
    }

    /**
     * Setting it to false ends the stream and releases the client.
     */
    var continuePlaying: Boolean
        get() = continuePlay
        set(cont) {
            continuePlay = cont
            if (!cont) {
                streamStopped()
            }
        }

    private fun streamStopped() {
        continuePlay = false
        connectionTimeoutCountdownTimer.cancel()
        mediaStreamPingCountdownTimer.cancel()
        // Cleared before release, so a new startStream can begin and a second streamStopped finds
        // nothing to release.
        val client = webRTCClient
        webRTCClient = null
        if (client != null) {
            try {
                if (playing) {
                    client.stopStream()
                }
                client.releaseResources()
            } catch (e: Exception) {
                Log.e(tag, "Error when releasing WebRTC sound stream, message:" + e.message, e)
            }
        }
        // Read before playing is reset, so listeners hear of the stop only if a stream had started
        // or the service still counted one as active; repeated calls stay silent.
        val wasStreaming = playing || service.isStreamingSound
        playing = false
        audioMgr.isSpeakerphoneOn = false
        audioMgr.mode = AudioManager.MODE_NORMAL
        if (wasStreaming) {
            service.isStreamingSound = false
            ThreadUtils.runOnUiThread {
                NotificationUtil.growStatusChangedUpdateBackgroundNotification(device, service)
                activityCallback?.onSoundStreamingStopped(device)
            }
        }
    }

    private fun streamStarted() {
        connectionTimeoutCountdownTimer.cancel()
        // onConnected and onPlayStarted can both arrive, and the flag keeps the UI update to one.
        if (!playing) {
            playing = true
            ThreadUtils.runOnUiThread {
                NotificationUtil.growStatusChangedUpdateBackgroundNotification(device, service)
                activityCallback?.onSoundStreamingStarted(device)
            }
        }
    }

    override fun onPlayStarted() {
        Log.v(tag, "Received play started.")
        streamStarted()
    }

    override fun onConnected() {
        Log.v(tag, "Received connected.")
        streamStarted()
    }

    override fun onDisconnected() {
        Log.v(tag, "Received disconnected.")
        // Every ending callback, whatever its cause, goes through the same streamStopped cleanup
        // on the UI thread.
        ThreadUtils.runOnUiThread { streamStopped() }
    }

    override fun onPlayFinished() {
        Log.v(tag, "Received play finished.")
        ThreadUtils.runOnUiThread { streamStopped() }
    }

    override fun noStreamExistsToPlay() {
        Log.v(tag, "Received no stream exists.")
        ThreadUtils.runOnUiThread { streamStopped() }
    }

    override fun onError(description: String?) {
        Log.e(tag, "Received error: " + description)
        ThreadUtils.runOnUiThread { streamStopped() }
    }

    override fun onSignalChannelClosed(code: WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification?) {
        Log.v(tag, "Received signal channel closed, code:" + code)
        ThreadUtils.runOnUiThread { streamStopped() }
    }

    /**
     * Publishing and surface events are ignored, since only audio is played.
     */
    override fun onPublishFinished() {
    }

    override fun onPublishStarted() {
    }

    override fun onSurfaceInitialized() {
    }
}

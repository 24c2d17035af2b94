// Stand-in for io.antmedia.webrtcandroidframework.WebRTCClient (Ant Media WebRTC Android SDK). No Ant Media
// signalling server can be reached here and this build has no WebRTC media engine, so a started stream reports,
// on the main thread as the SDK does, that its signalling channel could not connect; a stopped one reports the
// disconnect.
package io.antmedia.webrtcandroidframework

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification
import org.webrtc.SurfaceViewRenderer

class WebRTCClient(private val listener: IWebRTCListener, context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var url: String? = null

    fun setVideoRenderers(pipRenderer: SurfaceViewRenderer?, fullscreenRenderer: SurfaceViewRenderer?) {
    }

    /** mode: "play" or "join"; token may be null. */
    fun init(url: String, streamId: String?, mode: String, token: String?, intent: Intent?) {
        this.url = url
    }

    fun enableAudio() {
    }

    fun disableAudio() {
    }

    fun startStream() {
        if (url == null) throw IllegalStateException("init() was not called")
        mainHandler.post { listener.onSignalChannelClosed(WebSocketCloseNotification.CANNOT_CONNECT) }
    }

    fun stopStream() {
        mainHandler.post { listener.onDisconnected() }
    }

    fun releaseResources() {
    }
}

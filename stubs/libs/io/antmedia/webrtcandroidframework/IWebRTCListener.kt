// Stand-in for io.antmedia.webrtcandroidframework.IWebRTCListener (Ant Media WebRTC Android SDK): the events a
// WebRTCClient reports, on the main thread.
package io.antmedia.webrtcandroidframework

import de.tavendo.autobahn.WebSocket

interface IWebRTCListener {
    fun onDisconnected()
    fun onPublishFinished()
    fun onPlayFinished()
    fun onPublishStarted()
    fun onPlayStarted()
    fun noStreamExistsToPlay()
    fun onError(description: String?)
    fun onSignalChannelClosed(code: WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification?)
    fun onConnected()
    fun onSurfaceInitialized()
}

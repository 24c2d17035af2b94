// Stand-in for de.tavendo.autobahn.WebSocket (Autobahn|Android): only the close-reason type that signalling
// listeners receive.
package de.tavendo.autobahn

interface WebSocket {
    interface WebSocketConnectionObserver {
        enum class WebSocketCloseNotification { CANNOT_CONNECT }
    }
}

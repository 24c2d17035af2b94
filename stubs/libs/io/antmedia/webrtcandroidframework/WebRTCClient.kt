// Stand-in for io.antmedia.webrtcandroidframework.WebRTCClient (Ant Media WebRTC Android SDK). It keeps the
// listener, renderers and stream settings and runs the signalling part for real: startStream() opens the
// WebSocket (ws/wss) given to init(), sends the play/join command and reports the server's answers. There is no
// WebRTC media engine in this build, so when the server offers a media session the client reports onError.
package io.antmedia.webrtcandroidframework

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class WebRTCClient(private val listener: IWebRTCListener, private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pipRenderer: SurfaceViewRenderer? = null
    private var fullscreenRenderer: SurfaceViewRenderer? = null
    private var url: String? = null
    private var streamId: String? = null
    private var mode: String? = null
    private var token: String? = null
    private var intent: Intent? = null
    private var audioEnabled = true
    @Volatile private var socket: Socket? = null
    @Volatile private var session = 0 // bumped by stop/release: events of older sessions are dropped

    fun setVideoRenderers(pipRenderer: SurfaceViewRenderer?, fullscreenRenderer: SurfaceViewRenderer?) {
        this.pipRenderer = pipRenderer
        this.fullscreenRenderer = fullscreenRenderer
    }

    /** mode: "play" or "join"; token may be null. */
    fun init(url: String, streamId: String?, mode: String, token: String?, intent: Intent?) {
        this.url = url
        this.streamId = streamId
        this.mode = mode
        this.token = token
        this.intent = intent
    }

    fun enableAudio() {
        audioEnabled = true
    }

    fun startStream() {
        val target = url ?: throw IllegalStateException("init() was not called")
        val current = ++session
        Thread({ runSignalling(target, current) }, "WebRTCClient-signalling").start()
    }

    /** Closes the signalling channel; the listener then gets onDisconnected. */
    fun stopStream() {
        session++
        closeSocket()
        mainHandler.post { listener.onDisconnected() }
    }

    fun releaseResources() {
        session++
        closeSocket()
        pipRenderer = null
        fullscreenRenderer = null
    }

    private fun closeSocket() {
        try { socket?.close() } catch (e: IOException) { }
        socket = null
    }

    private fun report(current: Int, event: IWebRTCListener.() -> Unit) {
        mainHandler.post { if (current == session) listener.event() }
    }

    private fun runSignalling(target: String, current: Int) {
        val s: Socket
        val input: DataInputStream
        try {
            val uri = URI(target)
            val tls = uri.scheme.equals("wss", true)
            val port = if (uri.port != -1) uri.port else if (tls) 443 else 80
            val plain = Socket().apply { connect(InetSocketAddress(uri.host, port), CONNECT_TIMEOUT_MS) }
            s = if (tls) ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, uri.host, port, true) as SSLSocket).apply {
                sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                startHandshake()
            } else plain
            socket = s
            if (current != session) { s.close(); return }
            input = DataInputStream(s.getInputStream())
            if (!handshake(uri, port, s.getOutputStream(), input)) {
                s.close()
                report(current) { onSignalChannelClosed(WebSocketCloseNotification.PROTOCOL_ERROR) }
                return
            }
        } catch (e: Exception) {
            report(current) { onSignalChannelClosed(WebSocketCloseNotification.CANNOT_CONNECT) }
            return
        }
        try {
            val command = JSONObject().put("command", mode).put("streamId", streamId)
            if (token != null) command.put("token", token)
            sendFrame(s.getOutputStream(), OP_TEXT, command.toString().toByteArray())
            while (current == session) {
                val (opcode, payload) = readMessage(input)
                when (opcode) {
                    OP_CLOSE -> {
                        report(current) { onSignalChannelClosed(WebSocketCloseNotification.NORMAL) }
                        s.close()
                        return
                    }
                    OP_PING -> sendFrame(s.getOutputStream(), OP_PONG, payload)
                    OP_TEXT -> if (!onMessage(JSONObject(String(payload)), current)) { s.close(); return }
                }
            }
        } catch (e: Exception) {
            report(current) { onSignalChannelClosed(WebSocketCloseNotification.CONNECTION_LOST) }
            try { s.close() } catch (ignored: IOException) { }
        }
    }

    /** Returns false when the session is over. */
    private fun onMessage(message: JSONObject, current: Int): Boolean {
        val definition = message.optString("definition")
        return when (message.optString("command")) {
            "error" -> {
                if (definition == "no_stream_exist") report(current) { noStreamExistsToPlay() }
                else report(current) { onError(definition) }
                false
            }
            "notification" -> {
                if (definition == "play_finished") { report(current) { onPlayFinished() }; false } else true
            }
            "takeConfiguration", "start" -> {
                report(current) { onError("The server offers a WebRTC media session, but this build has no WebRTC media engine") }
                false
            }
            else -> true
        }
    }

    private fun handshake(uri: URI, port: Int, out: OutputStream, input: DataInputStream): Boolean {
        val key = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        val path = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
        out.write(("GET $path HTTP/1.1\r\nHost: ${uri.host}:$port\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        out.flush()
        val status = readLine(input)
        var accept: String? = null
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0 && line.substring(0, colon).trim().equals("Sec-WebSocket-Accept", true)) accept = line.substring(colon + 1).trim()
        }
        val expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()), Base64.NO_WRAP)
        return status.split(' ').getOrNull(1) == "101" && accept == expected
    }

    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) throw IOException("Connection closed during the WebSocket handshake")
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun sendFrame(out: OutputStream, opcode: Int, payload: ByteArray) {
        val frame = ByteArrayOutputStream()
        frame.write(0x80 or opcode)
        when {
            payload.size < 126 -> frame.write(0x80 or payload.size)
            payload.size < 65536 -> { frame.write(0x80 or 126); frame.write(payload.size shr 8); frame.write(payload.size and 0xff) }
            else -> { frame.write(0x80 or 127); for (i in 7 downTo 0) frame.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
        frame.write(mask)
        frame.write(ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
        synchronized(out) { out.write(frame.toByteArray()); out.flush() }
    }

    /** Reads one message (joining continuation frames); returns its opcode and payload. */
    private fun readMessage(input: DataInputStream): Pair<Int, ByteArray> {
        val message = ByteArrayOutputStream()
        var opcode = -1
        while (true) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            var length = (b1 and 0x7f).toLong()
            if (length == 126L) length = input.readUnsignedShort().toLong() else if (length == 127L) length = input.readLong()
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            if (length > MAX_MESSAGE) throw IOException("Signalling message too large")
            val payload = ByteArray(length.toInt()).also { input.readFully(it) }
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            val frameOpcode = b0 and 0x0f
            if (frameOpcode >= 8) return frameOpcode to payload // control frames are never fragmented
            if (frameOpcode != 0) opcode = frameOpcode
            message.write(payload)
            if (b0 and 0x80 != 0) return opcode to message.toByteArray()
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        const val MAX_MESSAGE = 1L shl 20
        const val OP_TEXT = 1
        const val OP_CLOSE = 8
        const val OP_PING = 9
        const val OP_PONG = 10
    }
}

// Stand-in for com.instacart.library.truetime.TrueTime (instacart truetime-android): a small SNTP client (RFC 4330)
// that asks the given host once over UDP, keeps the clock offset and serves now() = system time + offset.
package com.instacart.library.truetime

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date

class TrueTime private constructor() {

    companion object {
        private const val NTP_PORT = 123
        private const val TIMEOUT_MS = 30_000
        // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
        private const val NTP_TO_UNIX_SECONDS = 2_208_988_800L

        @Volatile
        private var offsetMs: Long? = null

        @JvmStatic
        fun build(): TrueTime = TrueTime()

        @JvmStatic
        fun isInitialized(): Boolean = offsetMs != null

        /** Throws IllegalStateException until initialize() has succeeded once. */
        @JvmStatic
        fun now(): Date = Date(System.currentTimeMillis() + (offsetMs ?: throw IllegalStateException("TrueTime was not initialized successfully yet")))

        private fun readTimestamp(b: ByteArray, at: Int): Long {
            var seconds = 0L
            var fraction = 0L
            for (i in 0 until 4) seconds = (seconds shl 8) or (b[at + i].toLong() and 0xff)
            for (i in 4 until 8) fraction = (fraction shl 8) or (b[at + i].toLong() and 0xff)
            return (seconds - NTP_TO_UNIX_SECONDS) * 1000 + fraction * 1000 / 0x1_0000_0000L
        }

        private fun writeTimestamp(b: ByteArray, at: Int, unixMs: Long) {
            val seconds = unixMs / 1000 + NTP_TO_UNIX_SECONDS
            val fraction = (unixMs % 1000) * 0x1_0000_0000L / 1000
            for (i in 0 until 4) b[at + i] = (seconds shr (24 - 8 * i)).toByte()
            for (i in 0 until 4) b[at + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    /** Blocking (network): one SNTP request to [ntpHost]; throws IOException when there is no valid answer. */
    @Throws(IOException::class)
    fun initialize(ntpHost: String) {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            val request = ByteArray(48)
            request[0] = 0x23 // LI 0, version 4, mode 3 (client)
            val t1 = System.currentTimeMillis()
            writeTimestamp(request, 40, t1)
            socket.connect(InetAddress.getByName(ntpHost), NTP_PORT) // an unreachable port then fails at once
            socket.send(DatagramPacket(request, request.size))
            val response = ByteArray(48)
            val packet = DatagramPacket(response, response.size)
            socket.receive(packet)
            val t4 = System.currentTimeMillis()

            if (packet.length < 48) throw IOException("Short SNTP answer from $ntpHost")
            val t2 = readTimestamp(response, 32)
            val t3 = readTimestamp(response, 40)
            offsetMs = ((t2 - t1) + (t3 - t4)) / 2
        }
    }
}

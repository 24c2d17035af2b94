package garlatec.parvel2app.utils.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import java.util.UUID

class BLEUtils {
    companion object {
        private const val tag = "BLEUtils"

        /**
         * Places a 16-bit UUID in the Bluetooth base UUID: 0xADA1 gives 0000ada1-0000-1000-8000-00805f9b34fb.
         */
        fun convertFromInteger(i: Int): UUID {
            return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", i and 0xFFFF))
        }

        fun stringToUTFBytes(string: String): ByteArray {
            return string.toByteArray(Charsets.UTF_8)
        }

        fun utf8BytesToString(bytes: ByteArray): String {
            return String(bytes, Charsets.UTF_8)
        }

        /**
         * Upper-case hex, two digits per byte, no separator.
         */
        fun bytesToHex(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                sb.append(String.format("%02X", b))
            }
            return sb.toString()
        }

        /**
         * Returns a new buffer with the chunk appended after the earlier data.
         */
        fun addDataToBufferGetBuffer(newChunk: ByteArray, buffer: ByteArray): ByteArray {
            return buffer + newChunk
        }

        /**
         * The device answers with one JSON object read in chunks. The buffer is complete once the
         * braces of that object balance (braces inside string values do not count). Data that does
         * not start with '{' can never become the object, so it counts as complete and the parser
         * reports the failure. Scanning bytes is safe for UTF-8, as multi-byte sequences never
         * contain ASCII values.
         */
        fun bufferDataIsComplete(buffer: ByteArray): Boolean {
            var depth = 0
            var started = false
            var inString = false
            var escaped = false
            for (b in buffer) {
                val c = b.toInt().toChar()
                if (!started) {
                    if (c.isWhitespace()) continue
                    if (c != '{') return true
                    started = true
                }
                if (inString) {
                    when {
                        escaped -> escaped = false
                        c == '\\' -> escaped = true
                        c == '"' -> inString = false
                    }
                } else {
                    when (c) {
                        '"' -> inString = true
                        '{' -> depth++
                        '}' -> {
                            depth--
                            if (depth == 0) return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Registers a receiver for adapter state changes and hands it to the callback (the caller
         * unregisters it), then reports the current state. Later changes arrive through the same
         * onStateChanged. When Bluetooth is off and the context is an Activity, the user is asked to
         * turn it on; a Service leaves that to its UI. Without a Bluetooth adapter STATE_OFF is
         * reported.
         */
        fun checkEnableBLE(context: Context, callback: BLEAdapterStateChangeCallback) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                        callback.onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
                    }
                }
            }
            context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            callback.onBluetoothReceiverRegistered(receiver)

            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
            if (adapter == null) {
                Log.e(tag, "No Bluetooth adapter on this device")
                callback.onStateChanged(BluetoothAdapter.STATE_OFF)
                return
            }
            val state = adapter.state
            callback.onStateChanged(state)
            if (state == BluetoothAdapter.STATE_OFF && context is Activity) {
                try {
                    context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } catch (e: Exception) {
                    // SecurityException without BLUETOOTH_CONNECT, or no activity handles the request
                    Log.e(tag, "Could not ask to enable Bluetooth: " + e.message)
                }
            }
        }
    }
}
